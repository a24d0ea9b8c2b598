/*
 * Backs up and restores the app's SQLite database file "mail.templates" by copying raw bytes
 * between its path and a content Uri. Export streams the file straight to the Uri. Import first
 * copies the Uri to a temp file so DBHelper.checkDbIsValid can inspect it, then copies the Uri
 * again over the database file, notifies the favorites widget and sets dataChanged. Each outcome
 * is shown as a short toast, and failures during the copy are caught and printed rather than
 * thrown.
 */
package com.belrorio.mailtemplates.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.DBHelper;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupHelper {

    public static final int BUFFER_SIZE = 1024;
    /**
     * Set true after a successful restore; nothing in this class reads or clears it.
     */
    public static boolean dataChanged;


    /**
     * Any exception, such as an unreadable database file or a Uri that cannot be opened, shows
     * backup_failed instead of the success toast.
     */
    public static void exportDb(Uri uri, Context context) {
        Resources resources = context.getResources();
        try {
            File dbInternal = getDb(context);
            exportFile(dbInternal, uri, context);
            Toast.makeText(context, resources.getString(R.string.backup_successful),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.backup_failed),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static void importDb(Uri uri, Context context) {
        Resources resources = context.getResources();
        try {
            // Check if the selected file is a Sqlite DB
            File dbToImport = getFileFromUri(uri, context);
            boolean valid = DBHelper.checkDbIsValid(dbToImport);
            // The copy only serves the check; the restore reads the Uri again.
            dbToImport.delete();
            if (!valid) {
                Toast.makeText(context, resources.getString(R.string.invalid_database),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            File dbInternal = getDb(context);
            // FileOutputStream truncates the database file first, then the Uri's bytes replace it
            // in place.
            importFile(dbInternal, uri, context);

            // Notify the favorites widget
            Intent intent = new Intent(context, FavoritesWidgetProvider.class);
            context.sendBroadcast(intent);

            dataChanged = true;

            Toast.makeText(context, resources.getString(R.string.restore_successful),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.restore_failed),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Resolves the path only; the file need not exist.
     */
    public static File getDb(Context context) {
        String pathName = context.getDatabasePath("mail.templates").toString();
        File file = new File(pathName);
        return file;
    }

    /**
     * Copies in 1024-byte chunks until read reports no more data; the finally blocks close the
     * output stream before the input stream, even when a write fails.
     */
    public static void exportFile(File fileIn, Uri uri, Context context) throws IOException {
        InputStream inputStream = new FileInputStream(fileIn);
        try {
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int numBytesRead;
                while ((numBytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, numBytesRead);
                }
            } finally {
                //close output streams
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Mirror of exportFile: reads the Uri and overwrites fileOut, closing the output stream before
     * the input stream.
     */
    public static void importFile(File fileOut, Uri uri, Context context) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileOut);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];

                int numBytesRead;
                while ((numBytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, numBytesRead);
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Copies the Uri's content into a new temp file with the "sqlite" prefix and no suffix, and
     * hands that file to the caller, who must delete it.
     */
    public static File getFileFromUri(Uri uri, Context context) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // Created in the default temp directory. importDb deletes it after the check.
        File fileOut = File.createTempFile("sqlite", "");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileOut);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];

                int numBytesRead;
                while ((numBytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, numBytesRead);
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
        return fileOut;
    }
}
