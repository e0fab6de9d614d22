/*
 * Serializable value holding a category's id, display name and priority. Channel builds one per
 * channel from its JSON, and VodAdapter sorts items by the priority.
 */
package com.smart.box;

import java.io.Serializable;

public class Category implements Serializable {
    private int id;
    private String name;
    private int priority;

    /**
     * The empty constructor starts at id 1, not 0. The adapters' section builders start from id 0,
     * so such a category still opens its own section.
     */
    public Category(){
        id=1;
        name="";
        priority=0;
    }

    public Category(int id, String name, int priority){
        this.id=id;
        this.name=name;
        this.priority=priority;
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

    public int getPriority(){
        return priority;
    }

    public void setPriority(int priority){
        this.priority=priority;
    }
}
