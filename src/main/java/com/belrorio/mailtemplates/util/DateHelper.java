/*
 * Formats the current date for date tokens inside template text. Each DateType pairs a token with
 * either a fixed SimpleDateFormat pattern (#DFS1, #DFS2) or a DateFormat style (#DFL1 to #DFL4),
 * and getDate(Date, DateType) picks the formatter from the token's prefix.
 * replaceAllDatePlaceholders checks the caller's list of DateTypes against the text and replaces
 * each token found. Every method catches its exceptions and returns an empty string or the text as
 * far as it was replaced.
 */
package com.belrorio.mailtemplates.util;

import com.belrorio.mailtemplates.model.DateType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DateHelper {

    public static final String PLACEHOLDER_DATE = "#DF";
    public static final String PLACEHOLDER_DATE_FORMAT_STANDARD = "#DFS";
    public static final String PLACEHOLDER_DATE_FORMAT_LOCALE = "#DFL";
    // Fixed patterns
    public static final String PLACEHOLDER_DATE_FORMAT_STANDARD_1 = "#DFS1";
    public static final String PLACEHOLDER_DATE_FORMAT_STANDARD_2 = "#DFS2";
    // Locale formats (short, medium, long, full)
    public static final String PLACEHOLDER_DATE_FORMAT_LOCALE_1 = "#DFL1";
    public static final String PLACEHOLDER_DATE_FORMAT_LOCALE_2 = "#DFL2";
    public static final String PLACEHOLDER_DATE_FORMAT_LOCALE_3 = "#DFL3";
    public static final String PLACEHOLDER_DATE_FORMAT_LOCALE_4 = "#DFL4";

    public static final String PATTERN_DATE_FORMAT_STANDARD_1 = "yyyy-MM-dd";
    public static final String PATTERN_DATE_FORMAT_STANDARD_2 = "dd-MM-yyyy";

    /**
     * Fixed in this order, standard patterns before locale styles from SHORT to FULL; the
     * unmodifiable wrapper rejects changes.
     */
    public static final List<DateType> dateTypeList = Collections.unmodifiableList(
            new ArrayList<DateType>() {{
                add(new DateType(PLACEHOLDER_DATE_FORMAT_STANDARD_1, PATTERN_DATE_FORMAT_STANDARD_1));
                add(new DateType(PLACEHOLDER_DATE_FORMAT_STANDARD_2, PATTERN_DATE_FORMAT_STANDARD_2));
                add(new DateType(PLACEHOLDER_DATE_FORMAT_LOCALE_1, DateFormat.SHORT));
                add(new DateType(PLACEHOLDER_DATE_FORMAT_LOCALE_2, DateFormat.MEDIUM));
                add(new DateType(PLACEHOLDER_DATE_FORMAT_LOCALE_3, DateFormat.LONG));
                add(new DateType(PLACEHOLDER_DATE_FORMAT_LOCALE_4, DateFormat.FULL));
            }});

    /**
     * Uses the default locale; an invalid pattern or a null date throws inside the try and yields
     * an empty string.
     */
    public static String getDate(Date date, String pattern) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            // Invalid pattern: fall back to an empty string
        }
        return "";
    }

    /**
     * dateFormatPreset must be a DateFormat style constant such as DateFormat.MEDIUM; other values
     * throw and give an empty string.
     */
    public static String getDate(Date date, int dateFormatPreset) {
        try {
            DateFormat dateFormat = DateFormat.getDateInstance(dateFormatPreset);
            return dateFormat.format(date);
        } catch (Exception e) {
            // Invalid preset: fall back to an empty string
        }
        return "";
    }

    public static String getDate(Date date, DateType dateType) {
        try {
            // "#DFS1" contains "#DFS" and uses its pattern, "#DFL3" contains "#DFL" and uses
            // DateFormat.LONG, and a token with neither prefix falls back to yyyy-MM-dd.
            return dateType.getPlaceholder().contains(PLACEHOLDER_DATE_FORMAT_STANDARD)
                    ? getDate(date, dateType.getPattern())
                    : dateType.getPlaceholder().contains(PLACEHOLDER_DATE_FORMAT_LOCALE)
                    ? getDate(date, dateType.getDateFormat())
                    : getDate(date, PATTERN_DATE_FORMAT_STANDARD_1);
        } catch (Exception e) {
            // Fails quietly.
        }
        return "";
    }

    /**
     * Iterates through all the "DateType" entries the user has used
     * and searches for them with the "#DF" as filter.
     */
    public static String replaceAllDatePlaceholders(String text, List<DateType> datesInText) {
        try {
            if (text == null) {
                return "";
            } else if (datesInText == null || datesInText.isEmpty()) {
                return text;
            } else if (!text.contains(PLACEHOLDER_DATE)) {
                return text;
            } else {
                for (DateType dateType : datesInText) {
                    if (text.contains(dateType.getPlaceholder())) {
                        text = replaceAllDatePlaceholders(text, dateType);
                    }
                }
            }
        } catch (Exception e) {
            // Fails quietly.
        }
        return text;
    }

    public static String replaceAllDatePlaceholders(String text, DateType dateType) {
        try {
            if (text == null) {
                return "";
            } else if (dateType == null) {
                return text;
            } else {
                // Each call takes a fresh new Date(), so each DateType is formatted from its own
                // moment.
                String dateTypeString = getDate(new Date(), dateType);

                // replaceAll reads the token as a regular expression; the tokens defined here hold
                // only '#', letters and digits, so they match literally.
                text = text.replaceAll(dateType.getPlaceholder(), dateTypeString);
            }

        } catch (Exception e) {
            // Fails quietly.
        }
        return text;
    }
}
