/*
 * Holds one e-mail template as a plain bean. It keeps the template's body, subject and attachment
 * path, and three parallel sets of recipient fields for To, Cc and Bcc: an address string, a
 * recipient-type string and a Family object. It also holds its whole owning Group instead of only
 * the group's id. It is Serializable, so serializing a Template also serializes its Group and its
 * three Family objects, and each of those classes must stay Serializable for that to work. The
 * class does not check its values: any field can be null and the setters accept anything.
 */
package com.belrorio.mailtemplates.model;

import java.io.Serializable;

/**
 * An e-mail template of a group. index is the stored "position" column; position is the row the
 * adapter last bound it to, which the sort code reads.
 */
public class Template implements Serializable {

    private long id;
    private String name;
    private String description;
    private String color;
    private String text;
    /**
     * The raw address text for To; cc and bcc hold the same kind of text for their lines.
     */
    private String email;
    private String cc;
    private String bcc;
    private String subject;
    private String attachmentPath;
    /**
     * Each recipient line has its own type string, and the three are set separately.
     */
    private String emailRecipientType;
    private String ccRecipientType;
    private String bccRecipientType;
    /**
     * Kept as an int, not a boolean, just like the stored column.
     */
    private int favorite;
    /**
     * Stored ordering value; not the same as position, which only the adapter sets.
     */
    private long index;
    private String icon;
    private String familyType;
    /**
     * Each of the To, Cc and Bcc lines can point to a Family object, and each of these is null
     * until it is set.
     */
    private Family emailFamily;
    private Family ccFamily;
    private Family bccFamily;
    /**
     * The whole Group object, so code that reads it can use the group's name or color without
     * another query.
     */
    private Group group;
    private long position;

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public String getEmailRecipientType() {
        return emailRecipientType;
    }

    public void setEmailRecipientType(String emailRecipientType) {
        this.emailRecipientType = emailRecipientType;
    }

    public String getCcRecipientType() {
        return ccRecipientType;
    }

    public void setCcRecipientType(String ccRecipientType) {
        this.ccRecipientType = ccRecipientType;
    }

    public String getBccRecipientType() {
        return bccRecipientType;
    }

    public void setBccRecipientType(String bccRecipientType) {
        this.bccRecipientType = bccRecipientType;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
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

    public void setFamilyType(String familyType) {
        this.familyType = familyType;
    }

    public Family getEmailFamily() {
        return emailFamily;
    }

    public void setEmailFamily(Family emailFamily) {
        this.emailFamily = emailFamily;
    }

    public Family getCcFamily() {
        return ccFamily;
    }

    public void setCcFamily(Family ccFamily) {
        this.ccFamily = ccFamily;
    }

    public Family getBccFamily() {
        return bccFamily;
    }

    public void setBccFamily(Family bccFamily) {
        this.bccFamily = bccFamily;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
