/*
 * Robolectric tests for the template editor's pickers: date codes, placeholders, recipient groups,
 * contacts and an attached document. setUp clears the list screens' static state and seeds a group
 * Work, the two-user family from TemplatesJobsTest.teamOfTwo, an empty family Nobody, the
 * placeholder #ME and one template that sends to Team as a group. openEditor reaches the editor
 * through its edit button and keeps its controller. Each picker answers by starting the editor
 * again, and that intent is handed to the kept controller with newIntent, so the editor's fields
 * and state carry through. Row, dialog and save helpers come from GroupsJobsTest and
 * TemplatesJobsTest.
 */
package com.belrorio.mailtemplates;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.belrorio.mailtemplates.GroupsJobsTest.rows;
import static com.belrorio.mailtemplates.GroupsJobsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's date-code, placeholder, recipient-group, contact and file pickers. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditorJobsTest {

    private Application app;
    private TemplateDAO templates;
    private Group work;
    private Family team;
    /**
     * Set only by openEditor. pick and the group test use it, so they must run after openEditor.
     */
    private ActivityController<AddTemplateActivity> editor;

    @Before
    public void setUp() {
        ListGroupsActivity.sortingContext = false;
        ListTemplatesActivity.sortingContext = false;
        ListFamiliesActivity.currentListMode = null;
        ListFamiliesActivity.currentMode = null;
        app = RuntimeEnvironment.getApplication();
        templates = new TemplateDAO(app);
        work = new GroupDAO(app).createGroup("Work", "", "red", 0, "");
        team = TemplatesJobsTest.teamOfTwo(app);
        new FamilyDAO(app).createFamily("Nobody", "", "EMAIL");
        new PlaceholderDAO(app).createPlaceholder("Me", "", "#ME", "VALUE", "Ann Lee", 0);
        // The template's text is "Hello" and its subject "Hi", the values the cursor tests edit.
        // Its email type is GROUP with Team's id, so the editor opens showing Team.
        templates.createTemplate("Boss", "", "red", "Hello", "", "", "", "Hi", "", "GROUP", "SINGLE", "SINGLE",
                "EMAIL", team.getId(), 0, 0, work.getId(), 0, "", null, null);
    }

    /** Launcher -> group -> the row's edit button: the editor, kept open as its controller. */
    private AddTemplateActivity openEditor() {
        ListTemplatesActivity list = TemplatesJobsTest.openGroup(0).get();
        // Opens the editor through the first row's edit button.
        rows(list, R.id.lTemplates).getChildAt(0).findViewById(R.id.bEdit).performClick();
        editor = TestSupport.follow(list, AddTemplateActivity.class);
        return editor.get();
    }

    private static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Taps the row of a picker list; the picker answers by starting the editor again. */
    private void pick(Activity picker, int listId, int row) {
        ListView lv = rows(picker, listId);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        // The picker starts AddTemplateActivity. Passing that intent to the kept controller lets
        // the editor insert the choice into the open form.
        editor.newIntent(TestSupport.nextStarted(picker, AddTemplateActivity.class));
        TestSupport.idle();
    }

    @Test
    public void dateCodeLandsAtTheCursorOfTheFocusedField() {
        AddTemplateActivity a = openEditor();
        // The first press only focuses the text field and asks for a cursor position; the second
        // press opens the date list. With the cursor at 3 in "Hello", picking row 1 gives
        // "Hel#DFS2lo".
        click(a, R.id.bDatePlaceholderText);
        EditText text = a.findViewById(R.id.eText);
        assertTrue(text.isFocused());
        assertEquals(a.getString(R.string.select_cursor_position), ShadowToast.getTextOfLatestToast());
        text.setSelection(3);

        click(a, R.id.bDatePlaceholderText);
        ListDateTypesActivity dates = TestSupport.follow(a, ListDateTypesActivity.class).get();
        pick(dates, R.id.lDateTypes, 1);

        assertEquals("Hel#DFS2lo", field(a, R.id.eText));
        // The subject must stay untouched, since only the focused field receives the code.
        assertEquals("Hi", field(a, R.id.eSubject));
    }

    @Test
    public void placeholderCodeLandsAtTheCursorOfTheSubject() {
        AddTemplateActivity a = openEditor();
        // The first press focuses the subject, and the cursor is moved to 0. Picking #ME then
        // gives "#MEHi".
        click(a, R.id.bPlaceholderSubject);
        ((EditText) a.findViewById(R.id.eSubject)).setSelection(0);

        click(a, R.id.bPlaceholderSubject);
        ListPlaceholdersActivity placeholders = TestSupport.follow(a, ListPlaceholdersActivity.class).get();
        pick(placeholders, R.id.lPlaceholders, 0);

        assertEquals("#MEHi", field(a, R.id.eSubject));
        assertEquals("Hello", field(a, R.id.eText));
    }

    @Test
    public void recipientGroupShownChosenOpenedSavedAndReset() {
        AddTemplateActivity a = openEditor();
        assertEquals("Team", field(a, R.id.tEmailFamilyName));
        // Tapping the current group opens its user list with Team's id in the extra.
        click(a, R.id.vEmailCurrentFamily);
        Intent users = TestSupport.nextStarted(a, ListUsersActivity.class);
        assertEquals(team.getId(), users.getLongExtra(ListUsersActivity.EXTRA_SELECTED_FAMILY_ID, -1));

        click(a, R.id.rCcFamilyType);
        click(a, R.id.bCcFamilies);
        ListFamiliesActivity families = TestSupport.follow(a, ListFamiliesActivity.class).get();
        ListView lv = rows(families, R.id.lFamilies);
        // The second row, a group without users, is refused with a toast. The first row, Team, is
        // accepted and returns to the editor.
        lv.getChildAt(1).findViewById(R.id.bSetGroup).performClick();
        assertEquals(a.getString(R.string.no_users_in_this_group), ShadowToast.getTextOfLatestToast());
        lv.getChildAt(0).findViewById(R.id.bSetGroup).performClick();
        editor.newIntent(TestSupport.nextStarted(families, AddTemplateActivity.class));
        TestSupport.idle();
        assertEquals("Team", field(a, R.id.tCcFamilyName));
        // The count text comes from Team's two users.
        assertEquals("2 recipients", field(a, R.id.tCcFamilyUsers));

        shadowOf(a).clickMenuItem(R.id.saveTemplate);
        // After choose(0), the stored template carries the Cc group type and Team's id.
        GroupsJobsTest.choose(0);
        Template saved = templates.getTemplatesOfGroup(work.getId()).get(0);
        assertEquals("GROUP", saved.getCcRecipientType());
        assertEquals(team.getId(), saved.getCcFamily().getId());

        click(a, R.id.bResetEmailConfiguration);
        // Confirming the reset clears the email group and switches back to the single-recipient
        // type.
        yes();
        assertEquals("", field(a, R.id.tEmailFamilyName));
        assertTrue(((RadioButton) a.findViewById(R.id.rEmailSingleType)).isChecked());
    }

    @Test
    public void contactAddressesFillTheFieldOnceAllowed() {
        AddTemplateActivity a = openEditor();
        click(a, R.id.bCcContacts);
        // Without the permission, the first tap only requests READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        pickContact(a, R.id.bCcContacts, "7", "one@x.org");
        assertEquals("one@x.org", field(a, R.id.eCc));

        pickContact(a, R.id.bBccContacts, "8", "two@x.org", "three@x.org");
        // Two addresses bring up a chooser, and choose(1) puts the second one into Bcc.
        GroupsJobsTest.choose(1);
        assertEquals("three@x.org", field(a, R.id.eBcc));

        pickContact(a, R.id.bEmailContacts, "9");
        // A contact without an address gives a toast and leaves the email field empty.
        assertEquals(a.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast());
        assertEquals("", field(a, R.id.eEmail));
    }

    private void pickContact(AddTemplateActivity a, int button, String id, String... emails) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // LoadAccounts runs at once
        click(a, button);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker must target the contacts list URI with ACTION_PICK.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, TestSupport.pickedContact(id, TestSupport.contacts(id, emails)));
        TestSupport.idle();
    }

    @Test
    public void pickedDocumentBecomesTheAttachmentAndResetClearsIt() {
        AddTemplateActivity a = openEditor();
        click(a, R.id.bAttachmentFileExplorer);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());

        Uri doc = Uri.parse("content://com.example.docs/document/42");
        // The result grants read access and a persistable grant. The editor shows the URI as the
        // attachment path and persists the permission, as checked below.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(doc.toString(), field(a, R.id.eAttachmentPath));
        // Only read was granted, so only read is kept: asking for write too throws on a device.
        UriPermission kept = a.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(doc, kept.getUri());
        assertTrue(kept.isReadPermission());
        assertFalse(kept.isWritePermission());

        // The reset button empties the attachment path.
        click(a, R.id.bResetAttachmentConfiguration);
        assertEquals("", field(a, R.id.eAttachmentPath));
    }
}
