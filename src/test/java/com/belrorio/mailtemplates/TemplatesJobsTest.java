/*
 * Drives a group's template list and the template editor end to end under Robolectric: listing,
 * adding with validation, editing with update or save-as-new, sending mail intents, favourites,
 * deletion and sorting. setUp stores two groups, a two-user recipient group, a #ME placeholder and
 * two templates in Work. Report is addressed to the recipient group and carries codes and an
 * attachment; Boss has single addresses. Each test opens Work's list through the launcher and
 * asserts on rows, started intents and what TemplateDAO reads back. The static helpers openGroup,
 * edit and teamOfTwo are also used by TemplateRulesTest.
 */
package com.belrorio.mailtemplates;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.belrorio.mailtemplates.GroupsJobsTest.choose;
import static com.belrorio.mailtemplates.GroupsJobsTest.names;
import static com.belrorio.mailtemplates.GroupsJobsTest.rows;
import static com.belrorio.mailtemplates.GroupsJobsTest.text;
import static com.belrorio.mailtemplates.GroupsJobsTest.type;
import static com.belrorio.mailtemplates.GroupsJobsTest.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's template list and the template editor's add, edit and send. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesJobsTest {

    /**
     * This date code is replaced with a yyyy-MM-dd date, the same pattern today() formats, so sent
     * text can be compared with a date built in the test.
     */
    static final String TODAY_CODE = "#DFS1";

    private TemplateDAO templates;
    private Group work;
    private Group home;
    private Family team;

    @Before
    public void setUp() {
        // Sorting mode and the picked template are static on the activities, so they are cleared
        // in case an earlier test left them set.
        ListGroupsActivity.sortingContext = false;
        ListTemplatesActivity.sortingContext = false;
        ListTemplatesActivity.templateToMove = null;
        ListTemplatesActivity.templateToReorder = null;
        android.content.Context c = RuntimeEnvironment.getApplication();
        GroupDAO groups = new GroupDAO(c);
        templates = new TemplateDAO(c);
        // Work is stored at position 0 and Home at 1, so row 0 of the launcher list is Work and
        // row 1 is Home.
        work = groups.createGroup("Work", "", "red", 0, "");
        home = groups.createGroup("Home", "", "red", 1, "");
        team = teamOfTwo(c);
        new PlaceholderDAO(c).createPlaceholder("Me", "", "#ME", "VALUE", "Ann Lee", 0);
        // Report goes to the Team recipient group and carries #ME and the date code in both its
        // text and its subject, plus a content attachment. It takes position 0 in Work.
        templates.createTemplate("Report", "", "red", "Dear all, " + TODAY_CODE + " by #ME", "", "", "",
                "Report #ME " + TODAY_CODE, "content://docs/report.pdf", "GROUP", "SINGLE", "SINGLE", "EMAIL",
                team.getId(), 0, 0, work.getId(), 0, "", null, null);
        // Boss has fixed to, cc and bcc addresses, no attachment and position 1, so it is row 1 in
        // Work's list.
        templates.createTemplate("Boss", "", "red", "Hello", "boss@x.org", "cc@x.org", "bcc@x.org", "Hi", "",
                "SINGLE", "SINGLE", "SINGLE", "EMAIL", 0, 0, 0, work.getId(), 1, "", null, null);
    }

    /** A recipient group of two users. */
    static Family teamOfTwo(android.content.Context c) {
        FamilyDAO families = new FamilyDAO(c);
        Family team = families.createFamily("Team", "", "EMAIL");
        UserDAO users = new UserDAO(c);
        users.createUser("Bo", "", "bo@x.org", "EMAIL", team.getId(), families);
        users.createUser("Cy", "", "cy@x.org", "EMAIL", team.getId(), families);
        return team;
    }

    /**
     * Formats the current date in the #DFS1 pattern for comparison with replaced codes.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Launcher -> tap the group in row `row` -> its template list. */
    static ActivityController<ListTemplatesActivity> openGroup(int row) {
        ListGroupsActivity groups = GroupsJobsTest.launch().get();
        ListView lv = rows(groups, R.id.lGroups);
        // The click carries the row's own item id, as a real tap on that row would.
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        return TestSupport.follow(groups, ListTemplatesActivity.class);
    }

    static AddTemplateActivity edit(ListTemplatesActivity list, int row) {
        // The row's edit button opens the editor for that template, while a tap on the row itself
        // sends it.
        rows(list, R.id.lTemplates).getChildAt(row).findViewById(R.id.bEdit).performClick();
        return TestSupport.follow(list, AddTemplateActivity.class).get();
    }

    private static AddTemplateActivity addFromMenu(ListTemplatesActivity list) {
        shadowOf(list).clickMenuItem(R.id.addTemplate);
        return TestSupport.follow(list, AddTemplateActivity.class).get();
    }

    private static void save(AddTemplateActivity editor) {
        // Idling after the menu click lets dialogs and posted work settle before the test asserts.
        shadowOf(editor).clickMenuItem(R.id.saveTemplate);
        TestSupport.idle();
    }

    @Test
    public void listShowsNameTextSubjectRecipientsAndAttachment() {
        // Report's recipient field shows its group's name, and its subject is shown with the codes
        // unreplaced; replacement is left to sending.
        ListView lv = rows(openGroup(0).get(), R.id.lTemplates);

        View report = lv.getChildAt(0);
        assertEquals("Report", text(report, R.id.tName));
        assertEquals("Team", text(report, R.id.tEmail));
        assertEquals("Report #ME " + TODAY_CODE, text(report, R.id.tSubject));
        assertEquals("content://docs/report.pdf", text(report, R.id.tAttachment));
        View boss = lv.getChildAt(1);
        assertEquals("Hello", text(boss, R.id.tText));
        assertEquals("boss@x.org", text(boss, R.id.tEmail));
        assertEquals("cc@x.org", text(boss, R.id.tCcEmail));
        assertEquals("bcc@x.org", text(boss, R.id.tBccEmail));
        // Boss has no attachment, so its attachment row is hidden rather than left blank.
        assertEquals(View.GONE, boss.findViewById(R.id.lAttachment).getVisibility());
    }

    @Test
    public void addTemplateWithValidationAndNoRecipientConfirmation() {
        ActivityController<ListTemplatesActivity> list = openGroup(0);
        AddTemplateActivity editor = addFromMenu(list.get());

        // A name alone is refused as empty. Adding text makes the form complete, and then the name
        // Boss clashes with a template already in Work.
        type(editor, R.id.eName, "Memo");
        save(editor);
        assertEquals(editor.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.eName, "Boss");
        type(editor, R.id.eText, "Note");
        save(editor);
        assertEquals("\"Boss\" already exists.", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.eName, "Memo");
        // The colour swatch at index 6 is the one the later assertion expects to be stored as
        // green.
        GroupsJobsTest.clickColor(editor, 6);
        save(editor);
        // Memo has no recipient at all, so saving asks for confirmation instead of failing, and
        // the yes button confirms.
        assertEquals(editor.getString(R.string.template_without_recipient_confirmation), GroupsJobsTest.message());
        yes();
        // newIntent hands the intent the editor started back to the list controller that is
        // already running, and the list then shows Memo as row 2.
        list.newIntent(TestSupport.nextStarted(editor, ListTemplatesActivity.class));

        assertEquals(Arrays.asList("Report", "Boss", "Memo"), names(templates.getTemplatesOfGroup(work.getId())));
        assertEquals("green", templates.getTemplatesOfGroup(work.getId()).get(2).getColor());
        assertEquals("Memo", text(rows(list.get(), R.id.lTemplates).getChildAt(2), R.id.tName));
    }

    @Test
    public void sameNameIsAllowedInAnotherGroup() {
        // "Home" has no templates: its tap opens the editor straight away.
        ListGroupsActivity groups = GroupsJobsTest.launch().get();
        ListView lv = rows(groups, R.id.lGroups);
        lv.performItemClick(lv.getChildAt(1), 1, home.getId());
        AddTemplateActivity editor = TestSupport.follow(groups, AddTemplateActivity.class).get();

        type(editor, R.id.eName, "Boss");
        type(editor, R.id.eEmail, "me@x.org");
        save(editor);

        // A new template in an empty group is saved without the update-or-new choice, and the
        // editor returns to the list of the group it was saved into.
        Intent back = TestSupport.nextStarted(editor, ListTemplatesActivity.class);
        assertEquals(home.getId(), back.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));
        // Boss already exists in Work, yet this one in Home is saved, so name uniqueness is
        // checked within a group.
        assertEquals("me@x.org", templates.getTemplatesOfGroup(home.getId()).get(0).getEmail());
    }

    @Test
    public void editUpdateSaveAsNewAndLeaveWithUnsavedChanges() {
        ActivityController<ListTemplatesActivity> list = openGroup(0);
        AddTemplateActivity editor = edit(list.get(), 1);
        // Back with nothing changed finishes the editor at once.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("unchanged: leaves at once", editor.isFinishing());

        editor = edit(list.get(), 1);
        type(editor, R.id.eSubject, "Status");
        // After a change, back does not finish the editor but shows the unsaved-changes prompt.
        // Its neutral button closes the prompt and keeps the editor open for the save that
        // follows.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.service_changed_exit), GroupsJobsTest.message());
        GroupsJobsTest.latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        save(editor);
        // The first choice updates Boss in place, so row 1 keeps its name and gains the new
        // subject.
        choose(0);
        list.newIntent(TestSupport.nextStarted(editor, ListTemplatesActivity.class));
        assertEquals("Status", templates.getTemplatesOfGroup(work.getId()).get(1).getSubject());

        editor = edit(list.get(), 1);
        save(editor);
        // The second choice saves a copy, which the unchanged name Boss blocks. After the rename,
        // the copy is added at the end of Work and carries the Status subject, while Boss stays.
        choose(1);
        assertEquals("\"Boss\" already exists.", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.eName, "Boss 2");
        save(editor);
        choose(1);
        list.newIntent(TestSupport.nextStarted(editor, ListTemplatesActivity.class));

        assertEquals(Arrays.asList("Report", "Boss", "Boss 2"), names(templates.getTemplatesOfGroup(work.getId())));
        assertEquals("Status", templates.getTemplatesOfGroup(work.getId()).get(2).getSubject());
    }

    @Test
    public void tapSendsWithGroupExpandedCodesReplacedAndAttachment() {
        ListTemplatesActivity list = openGroup(0).get();
        ListView lv = rows(list, R.id.lTemplates);

        // Tapping Report builds a SENDTO mailto intent. The Team group expands to its two
        // addresses, #ME and the date code are replaced in subject and text, and the attachment is
        // passed as the stream extra.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));

        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[]{"bo@x.org", "cy@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report Ann Lee " + today(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dear all, " + today() + " by Ann Lee", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://docs/report.pdf"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Boss shows that single cc and bcc addresses are passed as one-element arrays.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        mail = shadowOf(list).getNextStartedActivity();
        assertArrayEquals(new String[]{"cc@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"bcc@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void sendFromTheEditorSendsWhatIsOnScreen() {
        AddTemplateActivity editor = edit(openGroup(0).get(), 1);
        // These edits are not saved. Sending from the editor uses the fields as they stand on
        // screen and still replaces codes, and Boss has no attachment, so there is no stream.
        type(editor, R.id.eEmail, "new@x.org");
        type(editor, R.id.eSubject, "On " + TODAY_CODE);

        shadowOf(editor).clickMenuItem(R.id.sendTemplate);

        Intent mail = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"new@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("On " + today(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void favouriteOnAndOffIsStoredShownAndRefreshesTheWidget() {
        ListTemplatesActivity list = openGroup(0).get();

        // The first pass marks Boss as a favourite (1) and the second clears it (0).
        for (int expected : new int[]{1, 0}) {
            // Clearing old broadcasts on each pass means the widget check below is satisfied only
            // by this click.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            rows(list, R.id.lTemplates).getChildAt(1).findViewById(R.id.bFavorite).performClick();
            TestSupport.idle();

            assertEquals(expected, templates.getTemplatesOfGroup(work.getId()).get(1).getFavorite());
            ImageButton star = rows(list, R.id.lTemplates).getChildAt(1).findViewById(R.id.bFavorite);
            // The star drawable follows the stored flag: filled for 1, outlined for 0.
            assertEquals(expected == 1 ? R.mipmap.ic_star_black_18dp : R.mipmap.ic_star_border_black_18dp,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
            // Each change sends a broadcast addressed to the favourites widget provider.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                    i.getComponent() != null && i.getComponent().getClassName().equals(FavoritesWidgetProvider.class.getName())));
        }
    }

    @Test
    public void deleteOneTemplateThenAll() {
        ListTemplatesActivity list = openGroup(0).get();
        ListView lv = rows(list, R.id.lTemplates);

        // A long press on a row asks to delete that template. Yes removes Report, and the list
        // reloads with Boss on top.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        yes();
        assertEquals(Arrays.asList("Boss"), names(templates.getTemplatesOfGroup(work.getId())));
        assertEquals("Boss", text(rows(list, R.id.lTemplates).getChildAt(0), R.id.tName));

        // Delete all also asks first. Once Work is empty, the list's empty-state view becomes
        // visible.
        shadowOf(list).clickMenuItem(R.id.deleteAllTemplates);
        yes();
        assertEquals(0, templates.getTemplatesOfGroup(work.getId()).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListTemplates).getVisibility());
    }

    @Test
    public void sortMovesTheTemplateOntoItsTarget() {
        // Memo at position 2 makes three templates, so the move has a row to cross.
        templates.createTemplate("Memo", "", "red", "x", "m@x.org", "", "", "", "", "SINGLE", "SINGLE", "SINGLE",
                "EMAIL", 0, 0, 0, work.getId(), 2, "", null, null);
        ListTemplatesActivity list = openGroup(0).get();

        // In sorting mode, the first edit-button tap picks Memo in row 2 and the second names row
        // 0 as its target. Idling after each tap lets the pick and the move finish.
        shadowOf(list).clickMenuItem(R.id.sortTemplates);
        rows(list, R.id.lTemplates).getChildAt(2).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        rows(list, R.id.lTemplates).getChildAt(0).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();

        // Memo takes row 0, and Report and Boss each slide down one.
        assertEquals(Arrays.asList("Memo", "Report", "Boss"), names(templates.getTemplatesOfGroup(work.getId())));
        assertEquals("Memo", text(rows(list, R.id.lTemplates).getChildAt(0), R.id.tName));
    }
}
