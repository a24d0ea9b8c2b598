/*
 * Robolectric tests for recipient groups and their users: adding, editing, deleting, tapping
 * through and picking addresses from contacts. Data is seeded through FamilyDAO and UserDAO, the
 * screens are driven by menu clicks, row taps and edit buttons, and results are read back both
 * from the shown rows and from the DAOs. The package-level static helpers are written for reuse by
 * other screen tests. fromLauncher reaches a screen from the groups launcher. type, saveAs and
 * refused fill a form and answer its save dialog. back passes the intent a form starts for its
 * list into the existing list controller through newIntent, so later steps keep working on the
 * same list instance. reset clears ListFamiliesActivity's static modes before each test.
 */
package com.belrorio.mailtemplates;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.UserDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipient groups and their users, from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class RecipientGroupsJobsTest {

    /**
     * Both DAOs use the application context, so they see the same stored data as the activities
     * under test.
     */
    private final FamilyDAO families = new FamilyDAO(RuntimeEnvironment.getApplication());
    private final UserDAO users = new UserDAO(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        // Static state on the activity class would otherwise carry over from an earlier test in
        // the same process.
        ListFamiliesActivity.currentListMode = null;
        ListFamiliesActivity.currentMode = null;
    }

    @Test
    public void addEditDeleteRecipientGroups() {
        ActivityController<ListFamiliesActivity> list = fromLauncher(R.id.userGroups, ListFamiliesActivity.class);
        addFamily(list, "Team");
        // The value returned here is used as the new group's id when the users below are created
        // in it.
        long team = families.familyExists("Team");
        users.createUser("Ann", "", "ann@x.org", "", team, families);
        users.createUser("Bob", "", "bob@x.org", "", team, families);
        addFamily(list, "Friends");
        // Each row is the name plus the user-count text. "Friends " ends in a space because that
        // text is empty for a group without users.
        assertEquals("[Team 2, Friends ]", rows(list.get(), R.id.lFamilies, R.id.tName, R.id.tTemplates));
        long friends = families.familyExists("Friends");
        users.createUser("Cy", "", "cy@x.org", "", friends, families);

        AddFamilyActivity add = menu(list.get(), R.id.addGroup, AddFamilyActivity.class);
        // Saving with an empty name is refused first. The same name as an existing group is
        // refused next.
        assertToastOnSave(add, R.id.saveGroup, "Please fill in the required fields.");
        type(add, R.id.eName, "Team");
        assertToastOnSave(add, R.id.saveGroup, "\"Team\" already exists.");

        // Choice 0 updates row 0 in place. Choice 1 on the next line saves row 1 as a new group
        // "Family", leaving Friends unchanged with its one user.
        editRow(list, R.id.lFamilies, 0, AddFamilyActivity.class, R.id.saveGroup, 0, R.id.eName, "Team A");
        editRow(list, R.id.lFamilies, 1, AddFamilyActivity.class, R.id.saveGroup, 1, R.id.eName, "Family");
        assertEquals("[Team A 2, Friends 1, Family ]", rows(list.get(), R.id.lFamilies, R.id.tName, R.id.tTemplates));

        // Deleting the group must also delete its users, as the DAO check two lines down shows.
        longPressAndConfirm(list.get(), R.id.lFamilies, 0);
        assertEquals("[Friends 1, Family ]", rows(list.get(), R.id.lFamilies, R.id.tName, R.id.tTemplates));
        assertTrue(users.getUsersOfFamily(team).isEmpty());

        // Delete-all must leave both the group table and the users of every group empty, and show
        // the empty-list text.
        shadowOf(list.get()).clickMenuItem(R.id.deleteAllGroups);
        confirm();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.tEmptyListFamilies).getVisibility());
        assertTrue(families.getAllFamilies().isEmpty());
        assertTrue(users.getUsersOfFamily(friends).isEmpty());
    }

    @Test
    public void tapGroupOpensItsUsersOrAddUser() {
        long team = families.createFamily("Team", "", "EMAIL").getId();
        long empty = families.createFamily("Empty", "", "EMAIL").getId();
        users.createUser("Ann", "", "ann@x.org", "", team, families);
        ListFamiliesActivity list = fromLauncher(R.id.userGroups, ListFamiliesActivity.class).get();

        // A group with users opens its user list, titled with the group name.
        tap(list, R.id.lFamilies, 0);
        Activity teamUsers = TestSupport.follow(list, ListUsersActivity.class).get();
        assertEquals("Team", teamUsers.getTitle().toString());
        assertEquals("[Ann ann@x.org]", rows(teamUsers, R.id.lUsers, R.id.tName, R.id.tEmail));

        // A group without users opens the add-user form straight away, carrying that group's id in
        // the intent extra and its name in the title.
        tap(list, R.id.lFamilies, 1);
        Activity add = TestSupport.follow(list, AddUserActivity.class).get();
        assertEquals(empty, add.getIntent().getLongExtra("extra_key_selected_family_id", -1));
        assertEquals("Add new recipient (Empty)", add.getTitle().toString());
    }

    @Test
    public void addEditDeleteUsersOfAGroup() {
        families.createFamily("Team", "", "EMAIL");
        long friends = families.createFamily("Friends", "", "EMAIL").getId();
        users.createUser("Cy", "", "ann@x.org", "", friends, families);
        ListFamiliesActivity groups = fromLauncher(R.id.userGroups, ListFamiliesActivity.class).get();
        // Team has no users, so the tap leads directly to the add-user form.
        tap(groups, R.id.lFamilies, 0);
        AddUserActivity add = TestSupport.follow(groups, AddUserActivity.class).get();
        type(add, R.id.eName, "Ann");
        assertToastOnSave(add, R.id.saveUser, "Please fill in the required fields.");
        type(add, R.id.eEmail, "ann@x.org");
        shadowOf(add).clickMenuItem(R.id.saveUser);
        // A successful save starts the user list. That list is kept as a controller so later forms
        // can return into it.
        ActivityController<ListUsersActivity> list = TestSupport.follow(add, ListUsersActivity.class);

        add = menu(list.get(), R.id.addUser, AddUserActivity.class);
        type(add, R.id.eName, "Bob");
        type(add, R.id.eEmail, "ann@x.org");
        // The same email address inside one group is refused even under a different name.
        assertToastOnSave(add, R.id.saveUser, "This email address is already in this group.");
        type(add, R.id.eEmail, "bob@x.org");
        saveTo(add, R.id.saveUser, list);

        editRow(list, R.id.lUsers, 0, AddUserActivity.class, R.id.saveUser, 0, R.id.eName, "Ann B");
        editRow(list, R.id.lUsers, 1, AddUserActivity.class, R.id.saveUser, 1, R.id.eName, "Bo", R.id.eEmail, "bo@x.org");
        assertEquals("Team", list.get().getTitle().toString());
        assertEquals("[Ann B ann@x.org, Bob bob@x.org, Bo bo@x.org]", rows(list.get(), R.id.lUsers, R.id.tName, R.id.tEmail));

        longPressAndConfirm(list.get(), R.id.lUsers, 0);
        assertEquals("[Bob bob@x.org, Bo bo@x.org]", rows(list.get(), R.id.lUsers, R.id.tName, R.id.tEmail));
        shadowOf(list.get()).clickMenuItem(R.id.deleteAllUsers);
        confirm();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.tEmptyListUsers).getVisibility());
        // Delete-all on Team's list leaves Cy in Friends untouched.
        assertEquals(1, users.getUsersOfFamily(friends).size());
    }

    @Test
    public void contactsButtonFillsTheEmail() {
        families.createFamily("Team", "", "EMAIL");
        ListFamiliesActivity groups = fromLauncher(R.id.userGroups, ListFamiliesActivity.class).get();
        tap(groups, R.id.lFamilies, 0);
        AddUserActivity add = TestSupport.follow(groups, AddUserActivity.class).get();
        add.findViewById(R.id.bContacts).performClick();
        // Without the contacts permission the first tap only requests READ_CONTACTS and starts no
        // picker.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick(add, TestSupport.pickedContact("1", TestSupport.contacts("1", "one@x.org")));
        assertEquals("one@x.org", ((EditText) add.findViewById(R.id.eEmail)).getText().toString());
        pick(add, TestSupport.pickedContact("2", TestSupport.contacts("2", "a@x.org", "b@x.org")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("b@x.org", ((EditText) add.findViewById(R.id.eEmail)).getText().toString());
        // A contact with no address leaves a toast instead of changing the field.
        pick(add, TestSupport.pickedContact("3", TestSupport.contacts("3")));
        assertEquals("This contact has no email address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesAndEmailsStayUniqueOnUpdateAndSaveAsNew() {
        long team = families.createFamily("Team", "", "EMAIL").getId();
        families.createFamily("Friends", "", "EMAIL");
        users.createUser("Ann", "", "ann@x.org", "", team, families);
        users.createUser("Bob", "", "bob@x.org", "", team, families);
        ActivityController<ListFamiliesActivity> list = fromLauncher(R.id.userGroups, ListFamiliesActivity.class);

        Activity edit = openEdit(list.get(), R.id.lFamilies, 0, AddFamilyActivity.class);
        // Save as new with Team's own name is refused. The description "work" typed here stays in
        // the form for the next steps.
        refused(edit, R.id.saveGroup, 1, "\"Team\" already exists.", R.id.eDescription, "work");
        // Updating to another group's name is refused too. Restoring "Team" and updating then
        // succeeds and keeps the typed description.
        refused(edit, R.id.saveGroup, 0, "\"Friends\" already exists.", R.id.eName, "Friends");
        saveAs(edit, R.id.saveGroup, 0, R.id.eName, "Team");
        back(edit, list);
        assertEquals("work", families.getFamilyById(team).getDescription());

        tap(list.get(), R.id.lFamilies, 0);
        ActivityController<ListUsersActivity> teamUsers = TestSupport.follow(list.get(), ListUsersActivity.class);
        edit = openEdit(teamUsers.get(), R.id.lUsers, 0, AddUserActivity.class);
        String taken = "This email address is already in this group.";
        // For users, save as new is refused even under a new name, because the email is still
        // Ann's and already in the group.
        refused(edit, R.id.saveUser, 1, taken, R.id.eName, "Ann 2");
        refused(edit, R.id.saveUser, 0, taken, R.id.eEmail, "bob@x.org");
        saveAs(edit, R.id.saveUser, 0, R.id.eEmail, "ann@x.org");
        back(edit, teamUsers);
        assertEquals("[Ann 2 ann@x.org, Bob bob@x.org]", rows(teamUsers.get(), R.id.lUsers, R.id.tName, R.id.tEmail));
    }

    /** Taps the contacts button, runs the picker task and answers the picker with a contact. */
    private static void pick(Activity add, Intent picked) {
        // The paused executor holds AsyncTask background work until runAll. Idling afterwards runs
        // the main-thread steps, so the picker intent exists when it is read.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        add.findViewById(R.id.bContacts).performClick();
        background.runAll();
        TestSupport.idle();
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Delivers the picked contact as the result of the picker the form started.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    // ---- helpers shared with the other screen tests ----

    static <T extends Activity> ActivityController<T> fromLauncher(int menuItem, Class<T> screen) {
        // A fresh launcher is built and idled on every call, so its toolbar menu is ready before
        // the item is clicked.
        Activity launcher = Robolectric.buildActivity(ListGroupsActivity.class).setup().get();
        TestSupport.idle();
        shadowOf(launcher).clickMenuItem(menuItem);
        return TestSupport.follow(launcher, screen);
    }

    static <T extends Activity> T menu(Activity from, int item, Class<T> screen) {
        shadowOf(from).clickMenuItem(item);
        return TestSupport.follow(from, screen).get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void assertToastOnSave(Activity a, int save, String toast) {
        // Comparing toast counts, rather than only the latest text, stops an identical earlier
        // toast from passing the check. The null started activity shows the form stayed open.
        int shown = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(save);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Saves the form and hands the list screen it returns to back to the open list. */
    static void saveTo(Activity form, int save, ActivityController<?> list) {
        shadowOf(form).clickMenuItem(save);
        back(form, list);
    }

    static void back(Activity form, ActivityController<?> list) {
        // nextStarted gives the intent the form started for the list's class. newIntent hands it
        // to the existing list activity instead of building a new one, and idling lets it refresh.
        list.newIntent(TestSupport.nextStarted(form, list.get().getClass()));
        TestSupport.idle();
    }

    private void addFamily(ActivityController<ListFamiliesActivity> list, String name) {
        AddFamilyActivity add = menu(list.get(), R.id.addGroup, AddFamilyActivity.class);
        type(add, R.id.eName, name);
        saveTo(add, R.id.saveGroup, list);
    }

    /**
     * Opens a row with its edit button, types the given (field id, text) pairs and answers the save
     * dialog (0 update, 1 save as new).
     */
    static void editRow(ActivityController<?> list, int listId, int pos, Class<? extends Activity> form,
                        int save, int choice, Object... fields) {
        // Three steps in this order: open the row's form, type and answer the save dialog, then
        // return the resulting intent to the list.
        Activity edit = openEdit(list.get(), listId, pos, form);
        saveAs(edit, save, choice, fields);
        back(edit, list);
    }

    static Activity openEdit(Activity list, int listId, int pos, Class<? extends Activity> form) {
        // Clicks the bEdit button inside the laid-out row, not the row itself. Tapping the row
        // runs a different action.
        row(list, listId, pos).findViewById(R.id.bEdit).performClick();
        return TestSupport.follow(list, form).get();
    }

    /** Types the (field id, text) pairs, saves and picks 0 (update) or 1 (save as new). */
    static void saveAs(Activity edit, int save, int choice, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            type(edit, (Integer) fields[i], (String) fields[i + 1]);
        }
        // The save is expected to show a dialog. The chosen item is clicked on the latest dialog's
        // list, with the position also used as the id.
        shadowOf(edit).clickMenuItem(save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
    }

    /** As saveAs, for a choice that must be refused with the given toast. */
    static void refused(Activity edit, int save, int choice, String toast, Object... fields) {
        int shown = ShadowToast.shownToastCount();
        saveAs(edit, save, choice, fields);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    static View row(Activity a, int listId, int pos) {
        ListView l = a.findViewById(listId);
        // Exact specs of 480 by 2000 pixels make the ListView create its children. getChildAt(pos)
        // matches the adapter position only while every row fits from the top; a row beyond that
        // returns null.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 2000);
        return l.getChildAt(pos);
    }

    static void tap(Activity a, int listId, int pos) {
        ListView l = a.findViewById(listId);
        // Passes the laid-out row and the adapter's item id, as a real tap would.
        l.performItemClick(row(a, listId, pos), pos, l.getItemIdAtPosition(pos));
    }

    static void longPressAndConfirm(Activity a, int listId, int pos) {
        ListView l = a.findViewById(listId);
        // The long-click listener is called directly with the laid-out row. The confirm dialog it
        // opens is then accepted.
        l.getOnItemLongClickListener().onItemLongClick(l, row(a, listId, pos), pos, l.getItemIdAtPosition(pos));
        confirm();
    }

    /**
     * Presses the positive button of whichever dialog was shown last, then idles so the list
     * refreshes.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The shown rows, each as its given texts joined by a space. */
    static String rows(Activity a, int listId, int... textIds) {
        ListView l = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) {
            View r = row(a, listId, i);
            StringJoiner s = new StringJoiner(" ");
            for (int id : textIds) {
                s.add(((TextView) r.findViewById(id)).getText());
            }
            out.add(s.toString());
        }
        return out.toString();
    }
}
