/*
 * Holds one ad slot's settings: a name, a placement id string, and three integer codes for
 * provider, type and status. An object comes from the all-arguments constructor, from a JSON
 * object, or from the empty constructor followed by setters. Nothing in this class gives meaning
 * to the integer codes.
 */
package com.smart.box;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPlacement {
    private String name;
    private int provider;
    private String placementId;
    private int type;
    private int status;

    public AdPlacement(){}

    public AdPlacement(String name, String placementId, int provider, int type, int status){
        this.name=name;
        this.placementId=placementId;
        this.provider=provider;
        this.type=type;
        this.status=status;
    }

    /**
     * Reads all five fields with the strict getters. A missing key, or a provider, type or status
     * value that cannot be read as an int, throws JSONException and no object is returned.
     */
    public AdPlacement(JSONObject json) throws JSONException{
        setName(json.getString("name"));
        setPlacementId(json.getString("placement_id"));
        setProvider(json.getInt("provider"));
        setType(json.getInt("type"));
        setStatus(json.getInt("status"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
