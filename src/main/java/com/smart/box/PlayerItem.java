/*
 * Plain holder for a player choice: a numeric id, a display name and a drawable resource id for
 * its icon.
 */
package com.smart.box;

public class PlayerItem {
    private int id;
    private String name;
    private int iconRes;

    /**
     * The id-only form has an empty name and -1 as its icon; the selector dialog builds it with id
     * -1 to report that no player was chosen.
     */
    public PlayerItem(int id) {
        this.id = id;
        this.name = "";
        this.iconRes = -1;
    }

    public PlayerItem(int id, String name, int iconRes) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
