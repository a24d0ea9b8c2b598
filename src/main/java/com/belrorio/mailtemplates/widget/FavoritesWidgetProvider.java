/*
 * Builds and refreshes the favorites widget. It binds the list to FavoritesWidgetService and
 * routes its two header buttons back to itself as broadcasts. onReceive lets the base class handle
 * the standard widget broadcasts first. It then sends OPEN_APP to ListGroupsActivity, and sends
 * REFRESH_LIST or a null action to updateWidgets, which reruns onUpdate for every placed instance.
 * onUpdate queries the favorites only to choose between the list and the empty message; the row
 * content comes from the factory.
 */
package com.belrorio.mailtemplates.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.belrorio.mailtemplates.ListGroupsActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class FavoritesWidgetProvider extends AppWidgetProvider {

    private List<Template> mListTemplates;
    private TemplateDAO mTemplateDao;


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.belrorio.mailtemplates.OPEN_APP")) {
                // NEW_TASK is needed because the start comes from a receiver context rather than
                // an activity.
                Globals.startGenericActivity(context, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListGroupsActivity.class);
            } else if (action.equals("com.belrorio.mailtemplates.REFRESH_LIST")) {
                updateWidgets(context);
            }
        } else {
            updateWidgets(context);
        }
    }


    public void updateWidgets(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Gets the ids of every placed instance of this provider; when none are placed the array
        // is empty and onUpdate's loop does nothing.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, FavoritesWidgetProvider.class));
        this.onUpdate(context, appWidgetManager, ids);

    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        mTemplateDao = new TemplateDAO(context);
        mListTemplates = mTemplateDao.getFavorites();

        for (int i = 0; i < appWidgetIds.length; i++) {

            Intent serviceIntent = new Intent(context, FavoritesWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // Putting the intent's own URI in its data makes each widget id's intent differ under
            // Intent.filterEquals, which ignores extras, so widgets do not share one factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));


            RemoteViews widget = new RemoteViews(context.getPackageName(),
                    R.layout.widget_list_favorites);
            widget.setRemoteAdapter(R.id.lFavorites, serviceIntent);


            // An empty ACTION_SENDTO template that each row's fill-in intent completes. It is
            // mutable on Android S and later so that the fill-in can change it, and those versions
            // require the mutability flag to be stated.
            Intent listItemIntent = new Intent(Intent.ACTION_SENDTO);
            PendingIntent pendingIntent =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    PendingIntent.getActivity(context, 0,
                            listItemIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                    PendingIntent.getActivity(context, 0,
                            listItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            widget.setPendingIntentTemplate(R.id.lFavorites, pendingIntent);

            // Shows either the empty-list text or the list, never both.
            boolean emptyList = (mListTemplates == null || mListTemplates.isEmpty());
            widget.setViewVisibility(R.id.tEmptyList, emptyList ? View.VISIBLE : View.GONE);
            widget.setViewVisibility(R.id.lFavorites, emptyList ? View.GONE : View.VISIBLE);

            //open
            widget.setOnClickPendingIntent(R.id.vOpenApp, getPendingSelfIntent(context, "com.belrorio.mailtemplates.OPEN_APP"));
            widget.setOnClickPendingIntent(R.id.vRefreshList, getPendingSelfIntent(context, "com.belrorio.mailtemplates.REFRESH_LIST"));

            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
            // Updating first and then notifying makes the factory's onDataSetChanged reload the
            // favorites.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.lFavorites);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds an explicit broadcast back to this provider. Both buttons use request code 0, but
     * their different actions keep the two PendingIntents distinct.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, FavoritesWidgetProvider.class);
        intent.setAction(action);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
