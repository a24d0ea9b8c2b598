/*
 * Checks, through Robolectric-driven screens and direct helper calls, the rules under the group
 * and template jobs: names that must stay unique on edit, the free-tier limits and how the premium
 * preference lifts them, sort position arithmetic, recipient expansion and placeholder
 * replacement. Each test builds its data through the DAOs on the Robolectric application. It then
 * drives the activities with helpers from GroupsJobsTest, TemplatesJobsTest and TestSupport, and
 * asserts on toasts, started intents and what the DAOs read back. The static sorting state on both
 * list activities is cleared before every test, so a move one test leaves half done cannot steer
 * the next.
 */
package com.belrorio.mailtemplates;

import android.app.Application;
import android.widget.ListView;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.EmailField;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.EmailHelper;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.SortingHelper;
import com.belrorio.mailtemplates.util.TextHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.belrorio.mailtemplates.GroupsJobsTest.choose;
import static com.belrorio.mailtemplates.GroupsJobsTest.names;
import static com.belrorio.mailtemplates.GroupsJobsTest.rows;
import static com.belrorio.mailtemplates.GroupsJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the group and template jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {

    private Application app;
    private GroupDAO groups;
    private TemplateDAO templates;

    @Before
    public void setUp() {
        // These fields are static, so a value left by an earlier test could carry into this one.
        // Clearing them puts both lists out of sorting mode with nothing picked to move or
        // reorder.
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.groupToMove = null;
        ListGroupsActivity.groupToReorder = null;
        ListTemplatesActivity.sortingContext = false;
        app = RuntimeEnvironment.getApplication();
        groups = new GroupDAO(app);
        templates = new TemplateDAO(app);
    }

    /**
     * Adds a group at the end of the current order, because its position is the number of groups
     * already stored. It gives the group templates T0, T1, ... at positions 0, 1, .... For
     * example, the third call on an empty store gets position 2.
     */
    private Group groupWith(String name, int templateCount) {
        Group g = groups.createGroup(name, "", "red", groups.getAllGroups().size(), "");
        for (int i = 0; i < templateCount; i++) GroupsJobsTest.template(templates, g.getId(), "T" + i, i);
        return g;
    }

    @Test
    public void editKeepsItsOwnNameButMayNotTakeAnothers() {
        // Work gets two templates so that its template list can be opened and edited later in this
        // test; Home stays empty.
        groupWith("Work", 2);
        groupWith("Home", 0);
        ListGroupsActivity list = GroupsJobsTest.launch().get();
        rows(list, R.id.lGroups).getChildAt(0).findViewById(R.id.bEdit).performClick();
        AddGroupActivity editGroup = TestSupport.follow(list, AddGroupActivity.class).get();
        // Renames Work to the name of the other stored group, which must be refused.
        type(editGroup, R.id.eName, "Home");
        shadowOf(editGroup).clickMenuItem(R.id.saveGroup);
        // The first choice keeps the edited record as an update, and the name clash is still
        // caught: the toast fires and both names read back unchanged.
        choose(0);
        assertEquals("\"Home\" already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Work", "Home"), names(groups.getAllGroups()));

        // Opens Work's list and edits row 1, which is T1; renaming it to its sibling T0 must fail
        // the same way as for groups.
        AddTemplateActivity editTemplate = TemplatesJobsTest.edit(TemplatesJobsTest.openGroup(0).get(), 1);
        type(editTemplate, R.id.eName, "T0");
        shadowOf(editTemplate).clickMenuItem(R.id.saveTemplate);
        choose(0);
        assertEquals("\"T0\" already exists.", ShadowToast.getTextOfLatestToast());
        // Going back to its own name passes the name check, so the empty e-mail and text are what
        // get refused.
        type(editTemplate, R.id.eName, "T1");
        type(editTemplate, R.id.eEmail, "");
        type(editTemplate, R.id.eText, "");
        shadowOf(editTemplate).clickMenuItem(R.id.saveTemplate);
        choose(0);
        assertEquals(app.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeUsersStopAtFiveGroupsAndTenTemplatesPremiumDoesNot() {
        // Four empty groups plus Full make five groups, and Full holds ten templates, which puts a
        // free user at both limits.
        for (int i = 0; i < 4; i++) groupWith("G" + i, 0);
        groupWith("Full", 10);
        ListGroupsActivity list = GroupsJobsTest.launch().get();
        // Row 4 is Full. The second choice saves a new group, which would be a sixth, so the
        // premium screen opens instead of a save.
        rows(list, R.id.lGroups).getChildAt(4).findViewById(R.id.bEdit).performClick();
        AddGroupActivity editGroup = TestSupport.follow(list, AddGroupActivity.class).get();
        type(editGroup, R.id.eName, "Copy");
        shadowOf(editGroup).clickMenuItem(R.id.saveGroup);
        choose(1);
        TestSupport.nextStarted(editGroup, PremiumActivity.class);

        ListTemplatesActivity full = TemplatesJobsTest.openGroup(4).get();
        // Adding an eleventh template from the menu is stopped the same way.
        shadowOf(full).clickMenuItem(R.id.addTemplate);
        TestSupport.nextStarted(full, PremiumActivity.class);
        // Saving an edited template as a new one counts against the limit too.
        AddTemplateActivity editTemplate = TemplatesJobsTest.edit(full, 0);
        type(editTemplate, R.id.eName, "Copy");
        shadowOf(editTemplate).clickMenuItem(R.id.saveTemplate);
        choose(1);
        TestSupport.nextStarted(editTemplate, PremiumActivity.class);

        list = GroupsJobsTest.launch().get();  // asks billing: unpaid is stored, so premium comes after
        // With the premium flag stored, the same menu items on screens that were already open now
        // open the editors, so the limit is read when the item is clicked.
        Globals.savePreferences("com.belrorio.mailtemplates.inapp.premium", true, "inapp", app);
        shadowOf(list).clickMenuItem(R.id.addGroup);
        TestSupport.nextStarted(list, AddGroupActivity.class);
        shadowOf(full).clickMenuItem(R.id.addTemplate);
        TestSupport.nextStarted(full, AddTemplateActivity.class);
    }

    @Test
    public void sortSkipsBothTakenPositionsAndRefusesTheSameGroupTwice() {
        // The three cases fit reading the result as the first-argument-th position left once the
        // other two are skipped. With 2 and 1 taken, the free positions are 0, 3, 4, so 0 gives 0
        // and 1 gives 3. With 3 and 4 taken, they are 0, 1, 2, 5, so 3 gives 5.
        assertEquals(0, SortingHelper.getNewPosition(0, 2, 1));
        assertEquals(3, SortingHelper.getNewPosition(1, 2, 1));
        assertEquals(5, SortingHelper.getNewPosition(3, 3, 4));

        for (String n : new String[]{"A", "B", "C", "D"}) groupWith(n, 0);
        ListGroupsActivity list = GroupsJobsTest.launch().get();
        // In sorting mode, the first tap on a row's edit button picks the group to move and the
        // second names its target.
        shadowOf(list).clickMenuItem(R.id.sortGroups);
        ListView lv = rows(list, R.id.lGroups);
        lv.getChildAt(3).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        // Picking the same row, D, as its own target is refused with a toast, and D stays picked.
        rows(list, R.id.lGroups).getChildAt(3).findViewById(R.id.bEdit).performClick();
        assertEquals(app.getString(R.string.select_different_position), ShadowToast.getTextOfLatestToast());
        // Row 1 is B, so D lands in B's place and B and C each shift down one.
        rows(list, R.id.lGroups).getChildAt(1).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();

        assertEquals(Arrays.asList("A", "D", "B", "C"), names(groups.getAllGroups()));
    }

    @Test
    public void recipientGroupsExpandToTheirUsersSingleAddressesStay() {
        // Team holds Bo and Cy; Nobody is a recipient group with no users.
        Family team = TemplatesJobsTest.teamOfTwo(app);
        Family nobody = new FamilyDAO(app).createFamily("Nobody", "", "EMAIL");
        UserDAO users = new UserDAO(app);
        Template t = new Template();
        t.setEmailRecipientType("GROUP");
        t.setEmailFamily(team);
        t.setCcRecipientType("SINGLE");
        t.setCc("cc@x.org");
        t.setBccRecipientType("GROUP");
        t.setBccFamily(nobody);

        // Each field is resolved by its recipient type: a GROUP field becomes its group's user
        // addresses, and a SINGLE field keeps its one address.
        EmailField f = EmailHelper.getEmailField(app, t, users);

        assertArrayEquals(new String[]{"bo@x.org", "cy@x.org"}, f.getEmail());
        assertArrayEquals(new String[]{"cc@x.org"}, f.getCc());
        // An empty group gives a one-element array holding an empty string rather than an empty
        // array, and it raises a toast naming the group.
        assertArrayEquals(new String[]{""}, f.getBcc());
        assertEquals("\"Nobody\" " + app.getString(R.string.no_users_in_this_group), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeholderCodesTakeTheirTextAndEveryDateCodeItsFormat() {
        PlaceholderDAO placeholders = new PlaceholderDAO(app);
        // #ME has a value. #NONE has an empty one, which leaves that code in the text unreplaced,
        // as the expected string shows.
        placeholders.createPlaceholder("Me", "", "#ME", "VALUE", "Ann", 0);
        placeholders.createPlaceholder("Empty", "", "#NONE", "VALUE", "", 1);
        Date now = new Date();

        String out = TextHelper.replacePlaceholders(placeholders, new Template(),
                "#ME #NONE|#DFS1|#DFS2|#DFL1|#DFL2|#DFL3|#DFL4");

        // #DFS1 and #DFS2 take the fixed patterns, and #DFL1 to #DFL4 take the default locale's
        // SHORT, MEDIUM, LONG and FULL date styles in that order.
        assertEquals("Ann #NONE|" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(now)
                + "|" + new java.text.SimpleDateFormat("dd-MM-yyyy").format(now)
                + "|" + DateFormat.getDateInstance(DateFormat.SHORT).format(now)
                + "|" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(now)
                + "|" + DateFormat.getDateInstance(DateFormat.LONG).format(now)
                + "|" + DateFormat.getDateInstance(DateFormat.FULL).format(now), out);
    }
}
