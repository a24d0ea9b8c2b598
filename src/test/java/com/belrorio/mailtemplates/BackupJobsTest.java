/*
 * Robolectric tests for backing up and restoring the database through SettingsActivity, started
 * from ListGroupsActivity's menu. Setup saves one group with one template and opens the group
 * list. One test backs up, deletes every group, restores, and checks that the rows, the success
 * toasts and the widget broadcast come back. The other test checks that restore refuses a text
 * file and a database missing a column, leaving the live file byte-for-byte unchanged, and then
 * calls DBHelper.checkDbIsValid directly on a missing table, an added column and a renamed column.
 * The pick helper stands in for the system document picker by answering it with a content URI
 * backed by a real file.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.belrorio.mailtemplates.dao.DBHelper;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.util.BackupHelper;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ListGroupsActivity> groups;

    @Before
    public void startGroupList() {
        // These are static flags, so they keep their values from one test to the next unless they
        // are reset here.
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.dataChanged = false;
        // The rows are written before the activity starts, so its first load already shows them.
        Group saved = new GroupDAO(context).createGroup("Saved", "", "red", 0, "");
        new TemplateDAO(context).createTemplate("Kept", "", "red", "text", "a@x.org", "", "", "", "",
                "SINGLE", "SINGLE", "SINGLE", "EMAIL", 0, 0, 0, saved.getId(), 0, "", null, null);
        groups = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        TestSupport.idle();
    }

    @Test
    public void backUpThenRestoreBringsGroupsBackAndTellsTheWidget() throws Exception {
        File backup = new File(context.getCacheDir(), "backup.db");
        Activity settings = openSettings();
        pick(settings, R.id.bBackup, backup);
        assertEquals(context.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast());
        // The backup must be an exact byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath(DBHelper.DATABASE_NAME).toPath()),
                Files.readAllBytes(backup.toPath()));

        // The confirmation dialog must be accepted; the click alone deletes nothing.
        shadowOf(groups.get()).clickMenuItem(R.id.deleteAllGroups);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, groups.get().findViewById(R.id.tEmptyListGroups).getVisibility());
        // Clearing the broadcasts makes index 0 below the first broadcast sent by the restore.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        pick(settings, R.id.bRestore, backup);
        assertEquals(context.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(FavoritesWidgetProvider.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0).getComponent().getClassName());

        settings.finish();
        // Pausing and resuming makes the list load again from the restored database.
        groups.pause().resume();
        assertEquals("Saved", rowText(0, R.id.tName));
        Group saved = new GroupDAO(context).getAllGroups().get(0);
        assertEquals("Kept", new TemplateDAO(context).getTemplatesOfGroup(saved.getId()).get(0).getName());
    }

    @Test
    public void restoreRefusesFilesThatAreNotThisAppsDatabase() throws Exception {
        File text = new File(context.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "just some words, not a database".getBytes());
        byte[] live = Files.readAllBytes(context.getDatabasePath(DBHelper.DATABASE_NAME).toPath());
        Activity settings = openSettings();
        pick(settings, R.id.bRestore, text);
        assertEquals(context.getString(R.string.invalid_database), ShadowToast.getTextOfLatestToast());
        // A real database that only lacks one column must be refused just like a plain text file.
        pick(settings, R.id.bRestore, copyWith("ALTER TABLE templates DROP COLUMN icon"));
        assertEquals(context.getString(R.string.invalid_database), ShadowToast.getTextOfLatestToast());
        // A refused restore must leave the live file and BackupHelper.dataChanged as they were.
        assertArrayEquals(live, Files.readAllBytes(context.getDatabasePath(DBHelper.DATABASE_NAME).toPath()));
        assertFalse(BackupHelper.dataChanged);

        assertTrue(DBHelper.checkDbIsValid(context.getDatabasePath(DBHelper.DATABASE_NAME)));
        assertFalse(DBHelper.checkDbIsValid(text));
        assertFalse(DBHelper.checkDbIsValid(new File(context.getCacheDir(), "missing.db")));
        assertFalse(DBHelper.checkDbIsValid(copyWith("DROP TABLE placeholders")));
        // An extra column makes the database invalid too, so the column set must match exactly,
        // not just include the expected columns.
        assertFalse(DBHelper.checkDbIsValid(copyWith("ALTER TABLE users ADD COLUMN age INTEGER")));
        assertFalse(DBHelper.checkDbIsValid(copyWith("ALTER TABLE groups RENAME COLUMN icon TO image")));
    }

    private Activity openSettings() {
        shadowOf(groups.get()).clickMenuItem(R.id.settings);
        return TestSupport.follow(groups.get(), SettingsActivity.class).get();
    }

    /**
     * Clicks a settings button and answers its document picker with a document backed by the
     * file (a documents provider's streams; file: output streams fail to close on this JVM).
     */
    private void pick(Activity settings, int button, File file) {
        // Each file gets its own content URI, so the backup and restore in one test use the same
        // registered streams.
        Uri document = Uri.parse("content://documents/" + file.getName());
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        resolver.registerInputStreamSupplier(document, () -> stream(() -> new FileInputStream(file)));
        resolver.registerOutputStreamSupplier(document, () -> stream(() -> new FileOutputStream(file)));
        settings.findViewById(button).performClick();
        // The started picker intent is taken and answered with RESULT_OK, which delivers the URI
        // to the launcher's callback.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        TestSupport.idle();
    }

    /**
     * Wraps the checked exception from opening a file, because the stream supplier lambdas cannot
     * throw it.
     */
    private static <T> T stream(Callable<T> open) {
        try {
            return open.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String rowText(int position, int id) {
        ListView list = groups.get().findViewById(R.id.lGroups);
        // Measuring and laying out the list makes it create its row views; getChildAt only finds
        // rows that fit in the 2000-pixel height.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** A copy of the live database changed by one statement. */
    private File copyWith(String sql) throws Exception {
        File copy = File.createTempFile("changed", ".db", context.getCacheDir());
        Files.copy(context.getDatabasePath(DBHelper.DATABASE_NAME).toPath(), copy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Only the copy is changed, so the live database used by the other checks stays as it was.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
        return copy;
    }
}
