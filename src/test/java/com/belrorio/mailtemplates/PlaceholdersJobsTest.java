/*
 * Tests the placeholder list opened from the launcher menu. The tests cover adding with
 * required-field and duplicate-code checks, editing by update or save as new, sort mode, and
 * selection mode returning a code to the template editor. They also cover deleting one or all
 * placeholders, and code replacement in a sent template. The screen helpers come from
 * RecipientGroupsJobsTest by static import. stored() checks after each change that stored indexes
 * run 0, 1, 2 without gaps. reset() clears the activity's static sort state, so no test starts in
 * the middle of a move.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Placeholder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.belrorio.mailtemplates.RecipientGroupsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placeholders, from the launcher's menu, and their replacement when a template is sent. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholdersJobsTest {

    /**
     * The row fields the rows helper joins, so each row reads as "code text", for example "#A
     * alpha".
     */
    private static final int[] SHOWN = {R.id.tCode, R.id.tText};
    /**
     * DAO on the application context, used to seed placeholders and to read back their stored
     * order.
     */
    private final PlaceholderDAO placeholders = new PlaceholderDAO(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        ListPlaceholdersActivity.sortingContext = false;
        ListPlaceholdersActivity.placeholderToMove = null;
        ListPlaceholdersActivity.placeholderToReorder = null;
    }

    @Test
    public void addEditSortSelectAndDeletePlaceholders() {
        ActivityController<ListPlaceholdersActivity> list = fromLauncher(R.id.placeholders, ListPlaceholdersActivity.class);
        add(list, "#A", "alpha");
        add(list, "#B", "beta");

        AddPlaceholderActivity add = menu(list.get(), R.id.addPlaceholder, AddPlaceholderActivity.class);
        type(add, R.id.eCode, "#C");
        // With only the code filled, saving gets the required-field toast. Reusing "#A" with a
        // text then gets the duplicate-code toast, because the first add already stored "#A".
        assertToastOnSave(add, R.id.savePlaceholder, "Please fill in the required fields.");
        type(add, R.id.eCode, "#A");
        type(add, R.id.eText, "gamma");
        assertToastOnSave(add, R.id.savePlaceholder, "A placeholder with this code already exists.");

        // Row 0 is updated in place to text "ALPHA". Row 1 is saved as new under "#C" and keeps
        // its text, giving [#A ALPHA, #B beta, #C beta].
        editRow(list, R.id.lPlaceholders, 0, AddPlaceholderActivity.class, R.id.savePlaceholder, 0, R.id.eText, "ALPHA");
        editRow(list, R.id.lPlaceholders, 1, AddPlaceholderActivity.class, R.id.savePlaceholder, 1, R.id.eCode, "#C");
        assertEquals("[#A ALPHA, #B beta, #C beta]", rows(list.get(), R.id.lPlaceholders, SHOWN));
        shadowOf(list.get()).clickMenuItem(R.id.sortPlaceholders);
        // Picking row 0 (#A) and dropping it on row 2 gives B, C, A. The second menu click leaves
        // sort mode, and stored() confirms the indexes were rewritten to 0, 1, 2.
        moveRow(list.get(), 0, 2);
        shadowOf(list.get()).clickMenuItem(R.id.sortPlaceholders);
        assertEquals("[#B beta, #C beta, #A ALPHA]", rows(list.get(), R.id.lPlaceholders, SHOWN));
        assertEquals("[#B, #C, #A]", stored());

        // In SELECTION mode, tapping a row starts the class named in NEXT_ACTIVITY_CLASS. It
        // passes MODE "CUSTOM_PLACEHOLDER" and the tapped code, which is "#C" at row 1 after the
        // sort.
        Intent selection = new Intent(RuntimeEnvironment.getApplication(), ListPlaceholdersActivity.class)
                .putExtra("LIST_MODE", "SELECTION").putExtra("NEXT_ACTIVITY_CLASS", AddTemplateActivity.class);
        ListPlaceholdersActivity select = Robolectric.buildActivity(ListPlaceholdersActivity.class, selection).setup().get();
        tap(select, R.id.lPlaceholders, 1);
        Intent back = TestSupport.nextStarted(select, AddTemplateActivity.class);
        assertEquals("CUSTOM_PLACEHOLDER", back.getStringExtra("MODE"));
        assertEquals("#C", back.getStringExtra("PLACEHOLDER"));

        // Long-pressing row 1 (#C) and confirming deletes only that placeholder.
        longPressAndConfirm(list.get(), R.id.lPlaceholders, 1);
        assertEquals("[#B beta, #A ALPHA]", rows(list.get(), R.id.lPlaceholders, SHOWN));
        shadowOf(list.get()).clickMenuItem(R.id.deleteAllPlaceholders);
        confirm();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.tEmptyListPlaceholders).getVisibility());
        assertTrue(placeholders.getAllPlaceholders().isEmpty());
    }

    @Test
    public void sentTemplateHasCodesReplaced() {
        // Both are VALUE placeholders, so their codes are replaced by their stored text.
        placeholders.createPlaceholder("Name", "", "#NAME", "VALUE", "Ann", 0);
        placeholders.createPlaceholder("Sign", "", "#SIGN", "VALUE", "Bob", 1);
        Context app = RuntimeEnvironment.getApplication();
        long group = new GroupDAO(app).createGroup("Work", "", "red", 0, "").getId();
        new TemplateDAO(app).createTemplate("Hello", "", "red", "Hi #NAME, #DFS1 #SIGN", "a@x.org", "", "",
                "#NAME #DFL4", "", "SINGLE", "SINGLE", "SINGLE", "SINGLE", -1, -1, -1, group, 0, "", null, null);
        ListGroupsActivity launcher = Robolectric.buildActivity(ListGroupsActivity.class).setup().get();
        TestSupport.idle();
        // Tapping group 0 opens its template list, and tapping template 0 there starts the mail
        // intent that is read back below.
        tap(launcher, R.id.lGroups, 0);
        Activity templates = TestSupport.follow(launcher, ListTemplatesActivity.class).get();
        tap(templates, R.id.lTemplates, 0);

        Intent mail = shadowOf(templates).getNextStartedActivity();
        Date today = new Date();
        // The assertions expect #DFS1 in the body to become today's date as yyyy-MM-dd, and #DFL4
        // in the subject to become today's default-locale FULL date.
        assertEquals("Hi Ann, " + new SimpleDateFormat("yyyy-MM-dd").format(today) + " Bob",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ann " + DateFormat.getDateInstance(DateFormat.FULL).format(today),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void codesAreUniquePerTypeOnAddUpdateAndSaveAsNew() {
        // A DATE and a VALUE placeholder are seeded first. Adding "#A" through the screen is then
        // accepted although a DATE "#A" exists, giving [#A #a, #B #b, #A alpha], because codes are
        // unique only within a type.
        seed("DATE", "#A");
        seed("VALUE", "#B");
        ActivityController<ListPlaceholdersActivity> list = fromLauncher(R.id.placeholders, ListPlaceholdersActivity.class);
        add(list, "#A", "alpha");
        assertEquals("[#A #a, #B #b, #A alpha]", rows(list.get(), R.id.lPlaceholders, SHOWN));

        Activity edit = openEdit(list.get(), R.id.lPlaceholders, 2, AddPlaceholderActivity.class);
        String taken = "A placeholder with this code already exists.";
        // Choice 1 with the code still "#A", and choice 0 with the code "#B", are both refused,
        // because a placeholder of this type already holds that code. Choice 0 back on "#A" is
        // accepted, since the row being updated only matches itself.
        refused(edit, R.id.savePlaceholder, 1, taken, R.id.eText, "ALPHA");
        refused(edit, R.id.savePlaceholder, 0, taken, R.id.eCode, "#B");
        saveAs(edit, R.id.savePlaceholder, 0, R.id.eCode, "#A");
        back(edit, list);
        assertEquals("[#A #a, #B #b, #A ALPHA]", rows(list.get(), R.id.lPlaceholders, SHOWN));
    }

    @Test
    public void sortingRewritesPositionsAndGuardsItsSteps() {
        // Four VALUE placeholders are seeded, with indexes 0 to 3 from getNextListIndex.
        for (String code : new String[]{"#A", "#B", "#C", "#D"}) {
            seed("VALUE", code);
        }
        ListPlaceholdersActivity list = fromLauncher(R.id.placeholders, ListPlaceholdersActivity.class).get();
        shadowOf(list).clickMenuItem(R.id.sortPlaceholders);
        // Picking row 1 and tapping the same row shows the different-position toast and leaves #B
        // picked. The next tap on row 3 then moves #B there, giving [#A, #C, #D, #B].
        moveRow(list, 1, 1);
        assertEquals("Select a different position.", ShadowToast.getTextOfLatestToast());
        row(list, R.id.lPlaceholders, 3).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        assertEquals("[#A, #C, #D, #B]", stored());
        // Moving row 2 (#D) to row 1 gives [#A, #D, #C, #B].
        moveRow(list, 2, 1);
        assertEquals("[#A, #D, #C, #B]", stored());

        // #A is picked and sort mode is then left, which clears placeholderToMove. The half-made
        // move is dropped, and an edit-button tap opens the editor again.
        row(list, R.id.lPlaceholders, 0).findViewById(R.id.bEdit).performClick();
        shadowOf(list).clickMenuItem(R.id.sortPlaceholders);
        assertNull(ListPlaceholdersActivity.placeholderToMove);
        openEdit(list, R.id.lPlaceholders, 0, AddPlaceholderActivity.class);
    }

    /** Codes in stored order, after checking the stored positions run 0, 1, 2, ... */
    private String stored() {
        List<String> codes = new ArrayList<>();
        for (Placeholder p : placeholders.getAllPlaceholders()) {
            assertEquals(codes.size(), p.getIndex());
            codes.add(p.getCode());
        }
        return codes.toString();
    }

    /**
     * Name and code are both the code, and the text is the code in lower case (for example "#A"
     * gives "#a"). The index comes from the current list, so each seed is appended at the end.
     */
    private void seed(String type, String code) {
        placeholders.createPlaceholder(code, "", code, type, code.toLowerCase(),
                ListPlaceholdersActivity.getNextListIndex(placeholders.getAllPlaceholders()));
    }

    /**
     * In sort mode the first edit-button tap picks a row and the second drops it. The idles let
     * each tap's posted work finish before the next tap.
     */
    private static void moveRow(ListPlaceholdersActivity list, int from, int to) {
        row(list, R.id.lPlaceholders, from).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        row(list, R.id.lPlaceholders, to).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
    }

    /**
     * Opens the editor from the menu, fills code and text, and saves back into the given list
     * controller.
     */
    private void add(ActivityController<ListPlaceholdersActivity> list, String code, String text) {
        AddPlaceholderActivity add = menu(list.get(), R.id.addPlaceholder, AddPlaceholderActivity.class);
        type(add, R.id.eCode, code);
        type(add, R.id.eText, text);
        saveTo(add, R.id.savePlaceholder, list);
    }
}
