/*
 * Holds one recipient group as a plain bean; it is Serializable so it can travel inside Template
 * and User objects that are serialized.
 */
package com.belrorio.mailtemplates.model;

import java.io.Serializable;

/**
 * A recipient group; usersCount is the user count the adapter read.
 */
public class Family implements Serializable {

    /**
     * A long that is 0 until setId is called.
     */
    private long id;
    private String name;
    private String description;
    /**
     * Stored as a free string, and this class does not check its value.
     */
    private String type;
    /**
     * Not a stored column; it stays 0 unless whoever loads the family sets it.
     */
    private int usersCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }
}
