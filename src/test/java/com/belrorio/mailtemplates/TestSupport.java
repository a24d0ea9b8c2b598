package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: follow the activity a screen started, run posted work, and a contacts
 * provider that answers e-mail look-ups (the host's contacts app is not here).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs everything posted to the main looper (broadcasts, stand-in callbacks). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the activity started last, which must target the given class. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts (creates, starts, resumes) the activity that `from` started last. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        ActivityController<T> controller = Robolectric.buildActivity(expected, nextStarted(from, expected)).setup();
        idle();
        return controller;
    }

    /**
     * Registers a contacts provider whose contact ids map to e-mail addresses, and returns the
     * result intent a contact picker would give for contactId.
     */
    public static Intent pickedContact(String contactId, Map<String, String[]> emailsByContact) {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts(emailsByContact));
        return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    public static Map<String, String[]> contacts(String contactId, String... emails) {
        Map<String, String[]> map = new HashMap<>();
        map.put(contactId, emails);
        return map;
    }

    private static final class Contacts extends ContentProvider {

        private final Map<String, String[]> emailsByContact;

        Contacts(Map<String, String[]> emailsByContact) {
            this.emailsByContact = emailsByContact;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA});
            String[] emails = emailsByContact.get(selectionArgs[0]);
            if (emails != null) {
                for (String email : emails) {
                    cursor.addRow(new Object[]{selectionArgs[0], email});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
