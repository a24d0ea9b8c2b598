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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.belrorio.mailtemplates.RecipientGroupsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs P1 and P2: placeholders, from the launcher's menu, and their replacement when a template is sent. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholdersJobsTest {

    private static final int[] SHOWN = {R.id.tCode, R.id.tText};
    private final PlaceholderDAO placeholders = new PlaceholderDAO(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        ListPlaceholdersActivity.sortingContext = false;
        ListPlaceholdersActivity.placeholderToMove = null;
        ListPlaceholdersActivity.placeholderToReorder = null;
    }

    @Test
    public void p1AddEditDeletePlaceholders() {
        ActivityController<ListPlaceholdersActivity> list = fromLauncher(R.id.placeholders, ListPlaceholdersActivity.class);
        add(list, "#A", "alpha");
        add(list, "#B", "beta");

        AddPlaceholderActivity add = menu(list.get(), R.id.addPlaceholder, AddPlaceholderActivity.class);
        type(add, R.id.eCode, "#C");
        assertToastOnSave(add, R.id.savePlaceholder, "Please fill in the required fields.");
        type(add, R.id.eCode, "#A");
        type(add, R.id.eText, "gamma");
        assertToastOnSave(add, R.id.savePlaceholder, "A placeholder with this code already exists.");

        editRow(list, R.id.lPlaceholders, 0, AddPlaceholderActivity.class, R.id.savePlaceholder, 0, R.id.eText, "ALPHA");
        editRow(list, R.id.lPlaceholders, 1, AddPlaceholderActivity.class, R.id.savePlaceholder, 1, R.id.eCode, "#C");
        assertEquals("[#A ALPHA, #B beta, #C beta]", rows(list.get(), R.id.lPlaceholders, SHOWN));

        longPressAndConfirm(list.get(), R.id.lPlaceholders, 1);
        assertEquals("[#A ALPHA, #C beta]", rows(list.get(), R.id.lPlaceholders, SHOWN));
        shadowOf(list.get()).clickMenuItem(R.id.deleteAllPlaceholders);
        confirm();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.tEmptyListPlaceholders).getVisibility());
        assertTrue(placeholders.getAllPlaceholders().isEmpty());
    }

    @Test
    public void p1SortAndSelection() {
        for (String code : new String[]{"#A", "#B", "#C"}) {
            placeholders.createPlaceholder(code, "", code, "VALUE", code.toLowerCase(), ListPlaceholdersActivity.getNextListIndex(placeholders.getAllPlaceholders()));
        }
        ActivityController<ListPlaceholdersActivity> list = fromLauncher(R.id.placeholders, ListPlaceholdersActivity.class);
        shadowOf(list.get()).clickMenuItem(R.id.sortPlaceholders);
        moveRow(list.get(), 0, 2);
        assertEquals("[#B #b, #C #c, #A #a]", rows(list.get(), R.id.lPlaceholders, SHOWN));
        moveRow(list.get(), 2, 0);
        assertEquals("[#A #a, #B #b, #C #c]", rows(list.get(), R.id.lPlaceholders, SHOWN));

        Intent selection = new Intent(RuntimeEnvironment.getApplication(), ListPlaceholdersActivity.class)
                .putExtra("LIST_MODE", "SELECTION").putExtra("NEXT_ACTIVITY_CLASS", AddTemplateActivity.class);
        ListPlaceholdersActivity select = Robolectric.buildActivity(ListPlaceholdersActivity.class, selection).setup().get();
        tap(select, R.id.lPlaceholders, 1);
        Intent back = TestSupport.nextStarted(select, AddTemplateActivity.class);
        assertEquals("CUSTOM_PLACEHOLDER", back.getStringExtra("MODE"));
        assertEquals("#B", back.getStringExtra("PLACEHOLDER"));
    }

    @Test
    public void p2SentTemplateHasCodesReplaced() {
        placeholders.createPlaceholder("Name", "", "#NAME", "VALUE", "Ann", 0);
        placeholders.createPlaceholder("Sign", "", "#SIGN", "VALUE", "Bob", 1);
        Context app = RuntimeEnvironment.getApplication();
        long group = new GroupDAO(app).createGroup("Work", "", "red", 0, "").getId();
        new TemplateDAO(app).createTemplate("Hello", "", "red", "Hi #NAME, #DFS1 #SIGN", "a@x.org", "", "",
                "#NAME #DFL4", "", "SINGLE", "SINGLE", "SINGLE", "SINGLE", -1, -1, -1, group, 0, "", null, null);
        ListGroupsActivity launcher = Robolectric.buildActivity(ListGroupsActivity.class).setup().get();
        TestSupport.idle();
        tap(launcher, R.id.lGroups, 0);
        Activity templates = TestSupport.follow(launcher, ListTemplatesActivity.class).get();
        tap(templates, R.id.lTemplates, 0);

        Intent mail = shadowOf(templates).getNextStartedActivity();
        Date today = new Date();
        assertEquals("Hi Ann, " + new SimpleDateFormat("yyyy-MM-dd").format(today) + " Bob",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ann " + DateFormat.getDateInstance(DateFormat.FULL).format(today),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void moveRow(ListPlaceholdersActivity list, int from, int to) {
        row(list, R.id.lPlaceholders, from).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
        row(list, R.id.lPlaceholders, to).findViewById(R.id.bEdit).performClick();
        TestSupport.idle();
    }

    private void add(ActivityController<ListPlaceholdersActivity> list, String code, String text) {
        AddPlaceholderActivity add = menu(list.get(), R.id.addPlaceholder, AddPlaceholderActivity.class);
        type(add, R.id.eCode, code);
        type(add, R.id.eText, text);
        saveTo(add, R.id.savePlaceholder, list);
    }
}
