package com.belrorio.mailtemplates.model;

/**
 * A date code such as "#DFS1" with either a fixed SimpleDateFormat pattern or a DateFormat style.
 */
public class DateType {

    private final String placeholder;
    private final String pattern;
    private final int dateFormat;

    public DateType(String placeholder, String pattern) {
        this.placeholder = placeholder;
        this.pattern = pattern;
        this.dateFormat = -1;
    }

    public DateType(String placeholder, int dateFormat) {
        this.placeholder = placeholder;
        this.pattern = null;
        this.dateFormat = dateFormat;
    }

    /**
     * The codes are unique, so the code's hash serves as the row id.
     */
    public long getId() {
        return placeholder.hashCode();
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getPattern() {
        return pattern;
    }

    public int getDateFormat() {
        return dateFormat;
    }
}
