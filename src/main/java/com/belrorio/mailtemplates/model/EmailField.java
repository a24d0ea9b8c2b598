/*
 * Holds the resolved To, Cc and Bcc address arrays of one e-mail, each set separately and null
 * until it is set.
 */
package com.belrorio.mailtemplates.model;

/**
 * The resolved To, Cc and Bcc addresses of one e-mail.
 */
public class EmailField {

    private String[] email;
    private String[] cc;
    private String[] bcc;

    public String[] getEmail() {
        return email;
    }

    public void setEmail(String[] email) {
        this.email = email;
    }

    public String[] getCc() {
        return cc;
    }

    public void setCc(String[] cc) {
        this.cc = cc;
    }

    public String[] getBcc() {
        return bcc;
    }

    public void setBcc(String[] bcc) {
        this.bcc = bcc;
    }
}
