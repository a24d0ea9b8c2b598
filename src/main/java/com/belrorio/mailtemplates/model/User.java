/*
 * Holds one recipient as a plain bean: a name, a description, a phone number, an e-mail address, a
 * type string and the Family it belongs to. It is Serializable, and because it holds its Family
 * object, that family is serialized along with it.
 */
package com.belrorio.mailtemplates.model;

import java.io.Serializable;

/**
 * A recipient that belongs to one family.
 */
public class User implements Serializable {

    /**
     * A long that is 0 until setId is called.
     */
    private long id;
    private String name;
    private String description;
    private String phoneNumber;
    /**
     * The address that is used when this user is a recipient; the class does not check its format.
     */
    private String email;
    private String type;
    /**
     * Points to the whole Family object rather than just its id, and is null until setFamily is
     * called.
     */
    private Family family;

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

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Family getFamily() {
        return family;
    }

    public void setFamily(Family family) {
        this.family = family;
    }
}
