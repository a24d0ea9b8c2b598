/*
 * Robolectric tests that drive the favourites home-screen widget from end to end. They create
 * groups, templates, placeholders and families through the DAOs and hang the provider's widget
 * view under a host view. They then fill the widget's list from the RemoteViewsFactory that
 * FavoritesWidgetService hands out, click rows and buttons, and check the intents that get
 * started. factory() builds that factory. showRows() copies its rows into the widget's ListView
 * and lays the list out, so the rows exist as child views that can be clicked.
 */
package com.belrorio.mailtemplates;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;
import com.belrorio.mailtemplates.widget.FavoritesWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * Both DAOs below are built over this application context, so the tests and the widget code
     * read and write the same app data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupDAO groups = new GroupDAO(context);
    private final TemplateDAO templates = new TemplateDAO(context);

    @Test
    public void widgetShowsFavouritesSendsTheirMailRefreshesAndOpensTheApp() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = manager.createWidget(FavoritesWidgetProvider.class, R.layout.widget_list_favorites);
        View widget = manager.getViewFor(widgetId);
        new AppWidgetHostView(context).addView(widget);
        // Before any template is a favourite, the layout shows the empty-state text and hides the
        // list.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tEmptyList).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.lFavorites).getVisibility());

        Group work = groups.createGroup("Work", "", "red", 0, "");
        long hello = template(work, "Hello", 0, "SINGLE", "ann@x.org", 0);
        new PlaceholderDAO(context).createPlaceholder("who", "", "#WHO", "VALUE", "Bob", 0);
        // Setting "favorite" to 1 makes the template appear in the widget; the second test sets it
        // back to 0 and the row count drops.
        templates.updateTemplate(1, hello, "favorite");
        widget.findViewById(R.id.vRefreshList).performClick();
        TestSupport.idle();
        // This check comes after TestSupport.idle(), so it expects the refresh started by the
        // click to have run by then.
        assertEquals(View.GONE, widget.findViewById(R.id.tEmptyList).getVisibility());

        View row = showRows(widget, factory(widgetId)).getChildAt(0);
        assertEquals("Hello", text(row, R.id.tName));
        assertEquals("ann@x.org", text(row, R.id.tEmail));
        // The row shows the subject as stored, with #WHO unreplaced; only the mail intent below
        // swaps in the placeholder's value Bob.
        assertEquals("Subject #WHO", text(row, R.id.tSubject));
        assertEquals("content://docs/plan.pdf", text(row, R.id.tAttachment));

        ListView list = widget.findViewById(R.id.lFavorites);
        // Clicking row 0 goes through the widget's item-click setup; the activity it starts is
        // read back as the next started activity.
        list.performItemClick(row, 0, 0);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"ann@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject Bob", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi Bob", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment arrives as a parcelable EXTRA_STREAM, so it is compared through its
        // string form.
        assertEquals("content://docs/plan.pdf", String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        widget.findViewById(R.id.vOpenApp).performClick();
        TestSupport.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListGroupsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void rowsFollowGroupThenTemplateOrderShowRecipientGroupsAndReloadOnDataChange() {
        // Second is created before First but has position 1. A row order of A, B, C therefore
        // shows sorting by group position, not by creation.
        Group second = groups.createGroup("Second", "", "red", 1, "");
        Group first = groups.createGroup("First", "", "red", 0, "");
        Family team = new FamilyDAO(context).createFamily("Team", "", "EMAIL");
        // Both users belong to family Team. The GROUP template A, addressed to that family, shows
        // "Team" as its recipient and mails both addresses.
        new UserDAO(context).createUser("Ann", "", "ann@x.org", "EMAIL", team.getId(), null);
        new UserDAO(context).createUser("Bo", "", "bo@x.org", "EMAIL", team.getId(), null);
        // Within First, A (position 0) sorts before B (position 1). C comes last because its group
        // Second has position 1.
        long[] favourites = {template(second, "C", 0, "SINGLE", "c@x.org", 0),
                template(first, "B", 1, "SINGLE", "b@x.org", 0),
                template(first, "A", 0, "GROUP", "", team.getId())};
        // This template is in a listed group but is not a favourite, so the count below stays at
        // 3.
        template(first, "Not favourite", 2, "SINGLE", "n@x.org", 0);
        for (long id : favourites) {
            templates.updateTemplate(1, id, "favorite");
        }

        // Widget id 0 belongs to no created widget; the factory is queried directly here.
        RemoteViewsFactory factory = factory(0);
        assertEquals(3, factory.getCount());
        // apply() inflates the row's RemoteViews into real views, so text() can read them.
        View a = factory.getViewAt(0).apply(context, new AppWidgetHostView(context));
        assertEquals("A", text(a, R.id.tName));
        assertEquals("Team", text(a, R.id.tEmail));
        assertEquals("B", text(factory.getViewAt(1).apply(context, new AppWidgetHostView(context)), R.id.tName));
        assertEquals("C", text(factory.getViewAt(2).apply(context, new AppWidgetHostView(context)), R.id.tName));

        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = manager.createWidget(FavoritesWidgetProvider.class, R.layout.widget_list_favorites);
        View widget = manager.getViewFor(widgetId);
        new AppWidgetHostView(context).addView(widget);
        // The same factory's rows are then placed in a real widget, so that clicking A can be
        // checked.
        ListView list = showRows(widget, factory);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The test expects Ann's address before Bo's, the order in which they were created.
        assertArrayEquals(new String[]{"ann@x.org", "bo@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        templates.updateTemplate(0, favourites[2], "favorite");
        // Unfavouriting A and calling onDataSetChanged should reload the rows: the count becomes 2
        // and B moves to the top.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        assertEquals("B", text(factory.getViewAt(0).apply(context, new AppWidgetHostView(context)), R.id.tName));
    }

    /**
     * Every template gets the same body "Hi #WHO", subject "Subject #WHO" and attachment URI.
     * toFamily is 0 for SINGLE templates that use the address in "to".
     */
    private long template(Group group, String name, long position, String toType, String to, long toFamily) {
        return templates.createTemplate(name, "", "red", "Hi #WHO", to, "", "", "Subject #WHO",
                "content://docs/plan.pdf", toType, "SINGLE", "SINGLE", "EMAIL", toFamily, 0, 0,
                group.getId(), position, "", null, null).getId();
    }

    /** The rows the factory gives, put into the widget's list as a home screen would. */
    private RemoteViewsFactory factory(int widgetId) {
        // The intent carries the widget id the way a host's request would.
        RemoteViewsFactory factory = Robolectric.setupService(FavoritesWidgetService.class).onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The tests read getCount right after onCreate without calling onDataSetChanged, so they
        // rely on onCreate loading the rows.
        factory.onCreate();
        return factory;
    }

    private ListView showRows(View widget, RemoteViewsFactory factory) {
        // Each row is added with its position as its id.
        RemoteViews.RemoteCollectionItems.Builder items = new RemoteViews.RemoteCollectionItems.Builder();
        for (int i = 0; i < factory.getCount(); i++) {
            items.addItem(i, factory.getViewAt(i));
        }
        RemoteViews update = new RemoteViews(context.getPackageName(), R.layout.widget_list_favorites);
        update.setRemoteAdapter(R.id.lFavorites, items.build());
        // reapply() updates the widget view that is already shown instead of inflating a new one,
        // so that view's click setup stays in place.
        update.reapply(context, widget);
        ListView list = widget.findViewById(R.id.lFavorites);
        // An unlaid-out ListView has no child views and getChildAt(0) returns null; an exact
        // 800x2000 measure and layout creates the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    /**
     * Returns null for a view that is not VISIBLE, so a hidden field cannot pass as matching text.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
