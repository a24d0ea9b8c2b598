/*
 * Drives the group list screen under Robolectric. The tests cover listing groups with their
 * template counts, adding with checks on empty and duplicate names, the free-user limit, and
 * editing by update or save as new. They also cover deleting one group or all groups, sorting by
 * two taps, and what tapping a row opens. Each test seeds rows through the DAOs, works the screen
 * through menu items, row buttons and dialogs, then checks both the views and the database. The
 * static helpers are package-visible so the template tests reuse them. setUp clears
 * ListGroupsActivity's static sort state, so each test starts outside sort mode with no group
 * picked.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Template groups, run from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {

    /**
     * DAOs on the application context, used both to seed rows and to read back what the screens
     * stored.
     */
    private GroupDAO groups;
    private TemplateDAO templates;

    @Before
    public void setUp() {
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.groupToMove = null;
        ListGroupsActivity.groupToReorder = null;
        groups = new GroupDAO(RuntimeEnvironment.getApplication());
        templates = new TemplateDAO(RuntimeEnvironment.getApplication());
    }

    // ---- shared with the template tests ----

    static ActivityController<ListGroupsActivity> launch() {
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // any posted work, so the list is filled before callers read it.
        ActivityController<ListGroupsActivity> c = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        TestSupport.idle();
        return c;
    }

    /** The list laid out, so its rows exist as children. */
    static ListView rows(Activity a, int listId) {
        // A ListView creates no row children until it is measured and laid out. The fixed 1080 px
        // width and 20000 px height leave room for every row of these small lists, so
        // getChildAt(i) is row i.
        ListView list = a.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Reads the text of a child view, which must be a TextView or the cast throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Casts to the appcompat AlertDialog, so the latest dialog must be one; anything else throws
     * ClassCastException.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button and then idles, so any work the handler posts is done before the
     * test checks the result.
     */
    static void yes() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Picks an item of the latest list dialog (update / save as new). */
    static void choose(int which) {
        // The item click passes a null view, with `which` as both position and id. Choice 0
        // updates the edited row and choice 1 stores a new one, as editGroupUpdateOrSaveAsNew
        // shows.
        latestDialog().getListView().performItemClick(null, which, which);
        TestSupport.idle();
    }

    /**
     * Every template gets the same fixed fields; only the group, name and list position vary.
     */
    static Template template(TemplateDAO dao, long groupId, String name, long position) {
        return dao.createTemplate(name, "", "red", "Hello", "a@x.org", "", "", "Hi", "", "SINGLE", "SINGLE",
                "SINGLE", "EMAIL", 0, 0, 0, groupId, position, "", null, null);
    }

    static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        // Any element that is not a Group is cast to Template, so a list of any other type throws.
        for (Object o : items) out.add(o instanceof Group ? ((Group) o).getName() : ((Template) o).getName());
        return out;
    }

    static void clickColor(Activity a, int index) {
        // The scroll view's single child is a row of colour swatches. In the add test, swatch
        // index 5 is the one stored as "teal".
        HorizontalScrollView h = a.findViewById(R.id.hColors);
        ((LinearLayout) h.getChildAt(0)).getChildAt(index).performClick();
    }

    // ---- jobs ----

    @Test
    public void listShowsEachGroupWithItsTemplateCount() {
        // Work gets two templates and Home none, so the count column shows "2" for Work and an
        // empty string rather than "0" for Home.
        Group work = groups.createGroup("Work", "office", "teal", 0, "");
        groups.createGroup("Home", "", "red", 1, "");
        template(templates, work.getId(), "Report", 0);
        template(templates, work.getId(), "Leave", 1);

        ListView list = rows(launch().get(), R.id.lGroups);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Work", text(list.getChildAt(0), R.id.tName));
        assertEquals("2", text(list.getChildAt(0), R.id.tTemplates));
        assertEquals("Home", text(list.getChildAt(1), R.id.tName));
        assertEquals("", text(list.getChildAt(1), R.id.tTemplates));
    }

    @Test
    public void addGroupWithColourThenBackOnTheList() {
        groups.createGroup("Work", "", "red", 0, "");
        ActivityController<ListGroupsActivity> list = launch();
        shadowOf(list.get()).clickMenuItem(R.id.addGroup);
        AddGroupActivity add = TestSupport.follow(list.get(), AddGroupActivity.class).get();

        // The first save has an empty name and gets the empty-fields toast. The second reuses
        // "Work" and gets the already-exists toast; neither save leaves the editor.
        shadowOf(add).clickMenuItem(R.id.saveGroup);
        assertEquals(add.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());
        type(add, R.id.eName, "Work");
        shadowOf(add).clickMenuItem(R.id.saveGroup);
        assertEquals("\"Work\" already exists.", ShadowToast.getTextOfLatestToast());

        type(add, R.id.eName, "Home");
        clickColor(add, 5);
        shadowOf(add).clickMenuItem(R.id.saveGroup);
        // The editor starts ListGroupsActivity. Delivering that intent to the running controller
        // as a new intent stands for returning to the existing list rather than building a second
        // one.
        list.newIntent(TestSupport.nextStarted(add, ListGroupsActivity.class));
        TestSupport.idle();

        assertTrue(add.isFinishing());
        // Home is the second group stored, after the seeded Work, so it is read back at index 1.
        Group home = groups.getAllGroups().get(1);
        assertEquals("Home", home.getName());
        assertEquals("teal", home.getColor());
        assertEquals("Home", text(rows(list.get(), R.id.lGroups).getChildAt(1), R.id.tName));
    }

    @Test
    public void sixthGroupOfAFreeUserOpensPremium() {
        // With five groups already stored, the add menu item starts PremiumActivity instead of the
        // group editor.
        for (int i = 0; i < 5; i++) groups.createGroup("G" + i, "", "red", i, "");
        ListGroupsActivity list = launch().get();

        shadowOf(list).clickMenuItem(R.id.addGroup);

        TestSupport.nextStarted(list, PremiumActivity.class);
    }

    @Test
    public void editGroupUpdateOrSaveAsNew() {
        groups.createGroup("Work", "", "red", 0, "");
        ActivityController<ListGroupsActivity> list = launch();

        AddGroupActivity edit = openEditor(list, 0);
        assertEquals("Work", ((EditText) edit.findViewById(R.id.eName)).getText().toString());
        type(edit, R.id.eName, "Office");
        shadowOf(edit).clickMenuItem(R.id.saveGroup);
        // Choice 0 renames the group in place, leaving one group, "Office". Later, choice 1 keeps
        // "Office" and stores "Home" as a second group, giving two rows.
        choose(0);
        list.newIntent(TestSupport.nextStarted(edit, ListGroupsActivity.class));
        assertEquals(Arrays.asList("Office"), names(groups.getAllGroups()));

        edit = openEditor(list, 0);
        type(edit, R.id.eName, "Home");
        shadowOf(edit).clickMenuItem(R.id.saveGroup);
        choose(1);
        list.newIntent(TestSupport.nextStarted(edit, ListGroupsActivity.class));

        assertEquals(Arrays.asList("Office", "Home"), names(groups.getAllGroups()));
        assertEquals(2, rows(list.get(), R.id.lGroups).getChildCount());
    }

    private AddGroupActivity openEditor(ActivityController<ListGroupsActivity> list, int row) {
        // The row's edit button opens the editor; follow returns the controller of the activity it
        // started.
        rows(list.get(), R.id.lGroups).getChildAt(row).findViewById(R.id.bEdit).performClick();
        return TestSupport.follow(list.get(), AddGroupActivity.class).get();
    }

    @Test
    public void deleteOneGroupWithItsTemplatesThenAll() {
        Group work = groups.createGroup("Work", "", "red", 0, "");
        groups.createGroup("Home", "", "red", 1, "");
        template(templates, work.getId(), "Report", 0);
        ListGroupsActivity list = launch().get();

        ListView lv = rows(list, R.id.lGroups);
        // The long click is sent straight to the listener with the group's id. After confirming,
        // the group and its template are both gone.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, work.getId());
        yes();

        assertEquals(Arrays.asList("Home"), names(groups.getAllGroups()));
        assertEquals(0, templates.getTemplatesOfGroup(work.getId()).size());
        assertEquals(list.getString(R.string.group_deleted_successfully), ShadowToast.getTextOfLatestToast());

        // Delete-all empties the table, which makes the list screen show its empty-list text.
        shadowOf(list).clickMenuItem(R.id.deleteAllGroups);
        yes();

        assertEquals(0, groups.getAllGroups().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListGroups).getVisibility());
    }

    @Test
    public void sortPicksTheGroupThenItsTargetAndStoresPositions() {
        // Each group takes the current group count as its position, so A to D get positions 0 to
        // 3.
        for (String n : new String[]{"A", "B", "C", "D"}) groups.createGroup(n, "", "red", groups.getAllGroups().size(), "");
        ListGroupsActivity list = launch().get();

        // In sort mode the first edit-button tap picks a group and asks for its new position; the
        // second tap drops it there. For example, picking A (row 0) and tapping row 2 turns
        // A,B,C,D into B,C,A,D.
        shadowOf(list).clickMenuItem(R.id.sortGroups);
        rows(list, R.id.lGroups).getChildAt(0).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        assertEquals(list.getString(R.string.select_new_position), ShadowToast.getTextOfLatestToast());
        rows(list, R.id.lGroups).getChildAt(2).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();

        assertEquals(Arrays.asList("B", "C", "A", "D"), names(groups.getAllGroups()));
        // A freshly launched list also shows A third, so the new order was written to the stored
        // positions and not only to the adapter.
        ListView reloaded = rows(launch().get(), R.id.lGroups);
        assertEquals("A", text(reloaded.getChildAt(2), R.id.tName));
    }

    @Test
    public void tapOpensTemplatesOrTheEditorForAnEmptyGroup() {
        Group work = groups.createGroup("Work", "", "red", 0, "");
        Group home = groups.createGroup("Home", "", "blue", 1, "");
        template(templates, work.getId(), "Report", 0);
        ListGroupsActivity list = launch().get();
        ListView lv = rows(list, R.id.lGroups);

        // A group with templates opens the template list with its id. A group with none (Home)
        // opens the template editor, with its id under the literal key.
        lv.performItemClick(lv.getChildAt(0), 0, work.getId());
        Intent toList = TestSupport.nextStarted(list, ListTemplatesActivity.class);
        assertEquals(work.getId(), toList.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));

        lv.performItemClick(lv.getChildAt(1), 1, home.getId());
        Intent toEditor = TestSupport.nextStarted(list, AddTemplateActivity.class);
        assertEquals(home.getId(), toEditor.getLongExtra("extra_key_selected_group_id", -1));
    }
}
