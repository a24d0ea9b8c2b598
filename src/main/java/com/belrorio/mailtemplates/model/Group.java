/*
 * Holds one template group as a plain bean with getters and setters. It is Serializable, and
 * because Template holds a Group, serializing a Template also serializes its group.
 */
package com.belrorio.mailtemplates.model;

import java.io.Serializable;

/**
 * A group of templates. index is the stored "position" column; position is the row the adapter
 * last bound it to; noTemplates is the template count the adapter read.
 */
public class Group implements Serializable {

    /**
     * A long that is 0 until setId is called, so an unsaved group has id 0.
     */
    private long id;
    private String name;
    private String description;
    /**
     * Stored as a string, like the "red" the tests pass in.
     */
    private String color;
    /**
     * Keeps the stored order, while position changes whenever the adapter binds the group again.
     */
    private long index;
    private String icon;
    private long position;
    /**
     * Stays 0 unless the loading code counts the group's templates and sets it.
     */
    private int noTemplates;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getNoTemplates() {
        return noTemplates;
    }

    public void setNoTemplates(int noTemplates) {
        this.noTemplates = noTemplates;
    }
}
