/*
 * Turns a Template's three recipient settings (to, cc, bcc) into address arrays set on an
 * EmailField. For each field, getEmail either expands a group into its users' emails through
 * UserDAO.getUsersOfFamily or wraps the single address in a one-element array. getEmailField
 * passes id -1 and an empty name when the template has no family for a field, and getEmail never
 * returns null, falling back to {""} on failure.
 */
package com.belrorio.mailtemplates.util;

import android.content.Context;
import android.content.res.Resources;

import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.EmailField;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.model.User;

import java.util.List;

/**
 * Helper class for methods related to email fields.
 */
public class EmailHelper {

    /**
     * Resolves one recipient field to addresses. GROUP gives the email of every user in family id,
     * in query order. An empty group shows a toast and returns {""}. Other types return
     * {singleEmail}; a missing type (templates upgraded from version 2) is read as SINGLE.
     */
    public static String[] getEmail(String recipientType, long id, String familyName,
                                    String singleEmail, UserDAO userDAO, Context context) {
        // Also returned when an exception stops the method before a branch assigns, for example
        // with a null context.
        String[] email = {""};
        try {
            Resources resources = context.getResources();
            if (!Globals.isValidValue(recipientType)) {
                recipientType = Constants.SINGLE_RECIPIENT_TYPE;
            }
            switch (recipientType) {
                case Constants.GROUP_RECIPIENT_TYPE:
                    // When no users match, including for the id -1 given for a missing family, the
                    // toast quotes familyName, which getEmailField leaves empty in that case.
                    List<User> recipients = userDAO.getUsersOfFamily(id);
                    if (recipients == null || recipients.isEmpty()) {
                        Globals.showToastMessage(
                                "\"" + familyName + "\" " + resources.getString(R.string.no_users_in_this_group),
                                context);
                    } else {
                        // Set email values as the list of contacts in the EmailField
                        email = new String[recipients.size()];
                        // Emails are copied as stored, in query order, with no filtering or
                        // removal of duplicates.
                        for (int i = 0; i < recipients.size(); i++) {
                            User user = recipients.get(i);
                            email[i] = user.getEmail();
                        }
                    }
                    break;
                // SINGLE and any unknown type both produce the single address.
                case Constants.SINGLE_RECIPIENT_TYPE:
                default:
                    // Insert email as single contact in a EmailField
                    email = new String[]{singleEmail};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Resolves email, cc and bcc in turn with the same steps; the setters run only after all three
     * finish, so an exception midway returns an EmailField with none of its arrays set.
     */
    public static EmailField getEmailField(Context context, Template template,
                                           UserDAO userDAO) {
        EmailField emailField = new EmailField();
        try {
            String[] email = new String[]{""};
            String[] cc = new String[]{""};
            String[] bcc = new String[]{""};

            // EMAIL
            long emailFamilyId;
            String emailRecipientType;
            String emailSingleRecipient;
            String emailFamilyName = "";
            // Without a family the name stays empty, which only shows up in the empty-group toast.
            if (template.getEmailFamily() != null) {
                emailFamilyId = template.getEmailFamily().getId();
                emailFamilyName = template.getEmailFamily().getName();
            } else {
                // No family: invalid id
                emailFamilyId = -1;
            }
            // A missing or invalid recipient type is passed through as is; getEmail treats it as
            // SINGLE.
            emailRecipientType = template.getEmailRecipientType();
            emailSingleRecipient = template.getEmail();
            email = EmailHelper.getEmail(emailRecipientType, emailFamilyId,
                    emailFamilyName, emailSingleRecipient, userDAO, context);

            // CC
            long ccFamilyId;
            String ccRecipientType;
            String ccSingleRecipient;
            String ccFamilyName = "";
            if (template.getCcFamily() != null) {
                ccFamilyId = template.getCcFamily().getId();
                ccFamilyName = template.getCcFamily().getName();
            } else {
                // No family: invalid id
                ccFamilyId = -1;
            }
            ccRecipientType = template.getCcRecipientType();
            ccSingleRecipient = template.getCc();
            // cc follows the same rules as email, with its own family and recipient type.
            cc = EmailHelper.getEmail(ccRecipientType, ccFamilyId,
                    ccFamilyName, ccSingleRecipient, userDAO, context);

            // BCC
            long bccFamilyId;
            String bccRecipientType;
            String bccSingleRecipient;
            String bccFamilyName = "";
            if (template.getBccFamily() != null) {
                bccFamilyId = template.getBccFamily().getId();
                bccFamilyName = template.getBccFamily().getName();
            } else {
                // No family: invalid id
                bccFamilyId = -1;
            }
            bccRecipientType = template.getBccRecipientType();
            bccSingleRecipient = template.getBcc();
            bcc = EmailHelper.getEmail(bccRecipientType, bccFamilyId,
                    bccFamilyName, bccSingleRecipient, userDAO, context);

            emailField.setEmail(email);
            emailField.setCc(cc);
            emailField.setBcc(bcc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailField;
    }
}
