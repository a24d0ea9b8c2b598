/*
 * Expands placeholders in template text. Date placeholders are replaced first through DateHelper,
 * and then each stored placeholder code from PlaceholderDAO is replaced by that placeholder's
 * text. A second helper maps a reference name to a template field. Failures are logged, and the
 * text is returned with whatever replacements were made before the failure.
 */
package com.belrorio.mailtemplates.util;

import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.model.Placeholder;
import com.belrorio.mailtemplates.model.Template;

import java.util.List;

public class TextHelper {

    public static String replacePlaceholders(PlaceholderDAO placeholderDAO, Template template, String text) {

        try {
            text = DateHelper.replaceAllDatePlaceholders(text, DateHelper.dateTypeList);

            List<Placeholder> placeholderList = placeholderDAO.getAllPlaceholders();

            if (placeholderList == null || placeholderList.isEmpty()) {
                return text;
            }

            for (Placeholder placeholder : placeholderList) {
                if (text.contains(placeholder.getCode())) {

                    final String replaceText = placeholder.getText();

                    // A placeholder with null or empty text is skipped, so its code stays visible
                    // in the result.
                    if (Globals.isValidValue(replaceText)) {
                        text = text.replace(placeholder.getCode(), replaceText);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String getValueFromReference(String argument, Template template) {

        String replaceArgument = "";

        try {
            // Only "name" is mapped. Any other argument, and a null argument or template that
            // makes this throw, yields "".
            switch (argument) {
                case "name":
                    replaceArgument = template.getName();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return replaceArgument;
    }
}
