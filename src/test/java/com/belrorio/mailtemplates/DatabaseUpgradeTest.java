/*
 * Builds a database file the way schema versions 1 and 2 left it, then opens it through the DAOs
 * and checks the result. Each pass checks that the old group and template rows are still readable
 * and that rows of every kind can be added. It also checks that the file then reports version 3
 * and passes the backup check. writeOldDatabase deletes and recreates the file at the start of
 * each pass, so the two versions are checked one after the other in a single test. After the loop,
 * the template kept from the version 2 pass is sent from the template list, to check which stored
 * recipients reach the mail intent.
 */
package com.belrorio.mailtemplates;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.belrorio.mailtemplates.dao.DBHelper;
import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * The Robolectric application; its database path is where both the raw SQLite writes in
     * writeOldDatabase and the DAOs find the file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneAndTwoFilesOpenAtVersionThreeKeepingRowsAndTakingNewOnes() {
        // Pass 1 builds tables without the position column; pass 2 builds them with it.
        for (int version = 1; version <= 2; version++) {
            writeOldDatabase(version);

            GroupDAO groups = new GroupDAO(context);
            TemplateDAO templates = new TemplateDAO(context);
            // Index 0 is the only group writeOldDatabase inserts, so the upgrade must keep its row
            // and its template link readable.
            Group old = groups.getAllGroups().get(0);
            assertEquals("Old", old.getName());
            Template letter = templates.getTemplatesOfGroup(old.getId()).get(0);
            assertEquals("Letter", letter.getName());
            assertEquals("Dear #NAME", letter.getText());
            assertEquals("ann@x.org", letter.getEmail());

            // createTemplate writes far more fields than the old templates table has, so it
            // returns a row only if the upgraded table accepts all of them.
            Group added = groups.createGroup("New", "", "blue", 1, "");
            assertNotNull(templates.createTemplate("Fresh", "", "blue", "text", "b@x.org", "", "", "", "",
                    "SINGLE", "SINGLE", "SINGLE", "EMAIL", 0, 0, 0, added.getId(), 0, "", null, null));
            // writeOldDatabase creates no tables for families, users or placeholders, so these
            // rows can be stored only if opening the file added those tables.
            Family team = new FamilyDAO(context).createFamily("Team", "", "EMAIL");
            assertNotNull(new UserDAO(context).createUser("Ann", "", "ann@x.org", "EMAIL", team.getId(), null));
            assertNotNull(new PlaceholderDAO(context).createPlaceholder("name", "", "#NAME", "VALUE", "Ann", 0));
            assertEquals(2, groups.getAllGroups().size());

            // The file is reopened read-only with plain SQLite, so the version read is the one
            // stored in the file rather than anything the helper holds in memory.
            File file = context.getDatabasePath(DBHelper.DATABASE_NAME);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(3, db.getVersion());
            db.close();
            assertTrue("an upgraded file is a valid backup", DBHelper.checkDbIsValid(file));
            // Both DAOs are closed before the next pass deletes and rewrites the same file.
            groups.close();
            templates.close();
        }

        // The version 2 template, with no recipient types, is sent from the list to its stored To and Cc.
        ListTemplatesActivity list = TemplatesJobsTest.openGroup(0).get();
        ListView lv = GroupsJobsTest.rows(list, R.id.lTemplates);
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertArrayEquals(new String[]{"ann@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    /** A database as version 1 or 2 of the app left it, with one group and one template. */
    private void writeOldDatabase(int version) {
        context.deleteDatabase(DBHelper.DATABASE_NAME);
        // For example, version 2 appends ", position INTEGER DEFAULT 0" to both CREATE statements,
        // while version 1 appends "" and leaves both tables without that column.
        String position = version >= 2 ? ", position INTEGER DEFAULT 0" : "";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DBHelper.DATABASE_NAME), null);
        db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " description TEXT NOT NULL, color TEXT NOT NULL" + position + ")");
        db.execSQL("CREATE TABLE templates(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " description TEXT NOT NULL, color TEXT NOT NULL, text TEXT NOT NULL, email TEXT NOT NULL,"
                + " cc TEXT NOT NULL, bcc TEXT NOT NULL, subject TEXT NOT NULL" + position
                + ", group_id INTEGER NOT NULL)");
        db.execSQL("INSERT INTO groups(name, description, color) VALUES (?, ?, ?)", new Object[]{"Old", "", "red"});
        // The literal group_id 1 matches the group just inserted, because the file was deleted at
        // the start and AUTOINCREMENT gives the first row id 1.
        db.execSQL("INSERT INTO templates(name, description, color, text, email, cc, bcc, subject, group_id)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)", new Object[]{"Letter", "", "red", "Dear #NAME", "ann@x.org", "cc@x.org", "", "Hi"});
        // Stores the schema version the helper compares on its next open, which decides how the
        // file is upgraded.
        db.setVersion(version);
        db.close();
    }
}
