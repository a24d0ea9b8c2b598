/*
 * Supplies the rows of the favorites home-screen widget list: each row shows a favorite template's
 * name, text, subject, recipients, attachment and color dot, and carries a fill-in intent that
 * composes the email with its placeholders replaced. onCreate builds the DAOs and loads the
 * favorites into a shared list. The host calls onCreate before getCount and getViewAt, which read
 * that list. onDataSetChanged replaces the list when the provider signals a change.
 */
package com.belrorio.mailtemplates.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.adapter.ListTemplatesAdapter;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.EmailField;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.EmailHelper;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.TextHelper;

import java.util.List;

public class FavoritesViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * The widget id falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the launching intent
     * carries no id extra. Resources are kept here for the drawable lookup in getViewAt.
     */
    public FavoritesViewsFactory(Context context, Intent intent) {
        this.context = context;
        res = context.getResources();
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    private int appWidgetId;
    private Context context;
    private Resources res = null;
    private TemplateDAO mTemplateDao;
    private UserDAO mUserDao;
    private PlaceholderDAO mPlaceholderDao;

    /**
     * Stays null until onCreate runs, so getCount would throw if called earlier; onDataSetChanged
     * replaces it with a fresh query.
     */
    private List<Template> mListFavorites;

    public void onCreate() {
        mTemplateDao = new TemplateDAO(context);
        mUserDao = new UserDAO(context);
        mPlaceholderDao = new PlaceholderDAO(context);

        mListFavorites = mTemplateDao.getFavorites();
    }

    public int getCount() {
        return mListFavorites.size();
    }

    /**
     * Inflates a fresh row for each call. If the entry at this position is null, the bare layout
     * is returned with no text and no click intent set.
     */
    public RemoteViews getViewAt(int position) {

        RemoteViews listItem = new RemoteViews(
                context.getPackageName(), R.layout.widget_list_item_favorite);

        Template favorite = mListFavorites.get(position);

        if (favorite != null) {
            listItem.setTextViewText(R.id.tName, favorite.getName());
            // GONE rather than INVISIBLE, so a field that Globals.isValidValue rejects takes no
            // space in the row.
            listItem.setViewVisibility(R.id.tName, Globals.isValidValue(favorite.getName()) ? View.VISIBLE : View.GONE);

            listItem.setTextViewText(R.id.tText, favorite.getText());
            listItem.setViewVisibility(R.id.tText, Globals.isValidValue(favorite.getText()) ? View.VISIBLE : View.GONE);

            listItem.setTextViewText(R.id.tSubject, favorite.getSubject());
            listItem.setViewVisibility(R.id.tSubject, Globals.isValidValue(favorite.getSubject()) ? View.VISIBLE : View.GONE);

            String email = ListTemplatesAdapter.getRecipient(favorite.getEmailRecipientType(), favorite.getEmail(), favorite.getEmailFamily());
            listItem.setTextViewText(R.id.tEmail, email);
            // Visibility is set on lEmail while the text goes into tEmail, so the view toggled
            // differs from the one filled; cc, bcc and attachment below follow the same pattern.
            listItem.setViewVisibility(R.id.lEmail, Globals.isValidValue(email) ? View.VISIBLE : View.GONE);

            String cc = ListTemplatesAdapter.getRecipient(favorite.getCcRecipientType(), favorite.getCc(), favorite.getCcFamily());
            listItem.setTextViewText(R.id.tCcEmail, cc);
            listItem.setViewVisibility(R.id.lCcEmail, Globals.isValidValue(cc) ? View.VISIBLE : View.GONE);

            String bcc = ListTemplatesAdapter.getRecipient(favorite.getBccRecipientType(), favorite.getBcc(), favorite.getBccFamily());
            listItem.setTextViewText(R.id.tBccEmail, bcc);
            listItem.setViewVisibility(R.id.lBccEmail, Globals.isValidValue(bcc) ? View.VISIBLE : View.GONE);

            String attachmentPath = favorite.getAttachmentPath();
            listItem.setTextViewText(R.id.tAttachment, attachmentPath);
            listItem.setViewVisibility(R.id.lAttachment, Globals.isValidValue(attachmentPath) ? View.VISIBLE : View.GONE);

            try {
                // The drawable name is built from the template color, for example "red" gives
                // "red_500_circle_drawable". Any exception is caught and printed so that a bad
                // color cannot stop the row from being built.
                listItem.setInt(R.id.vIndicator, "setBackgroundResource", res.getIdentifier(favorite.getColor() + "_500_circle_drawable", "drawable", context.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The addresses for the intent come from EmailHelper with the user DAO, separately
            // from the display strings built above.
            EmailField field = EmailHelper.getEmailField(context, favorite, mUserDao);

            // Placeholders are resolved when the row is built, so the composed email holds the
            // values current at the last list refresh.
            String text = TextHelper.replacePlaceholders(mPlaceholderDao, favorite, favorite.getText());
            String subject = TextHelper.replacePlaceholders(mPlaceholderDao, favorite, favorite.getSubject());

            Intent emailIntent = Globals.getEmailIntent(context, field.getEmail(), field.getCc(),
                    field.getBcc(), subject, text, favorite.getAttachmentPath());

            // This intent is merged into the ACTION_SENDTO pending template that the provider sets
            // on lFavorites, and tapping vFavorite launches the merged result.
            listItem.setOnClickFillInIntent(R.id.vFavorite, emailIntent);
        }

        return listItem;
    }


    /**
     * Runs after the provider calls notifyAppWidgetViewDataChanged, and reuses the DAO created in
     * onCreate.
     */
    public void onDataSetChanged() {
        mListFavorites = mTemplateDao.getFavorites();
    }

    public int getViewTypeCount() {
        return 1;
    }
    /**
     * The row id is simply the position.
     */
    public long getItemId(int position) {
        return position;
    }
    public boolean hasStableIds() {
        return true;
    }
    /**
     * The list is emptied but kept non-null, so getCount returns 0 afterwards.
     */
    public void onDestroy() {
        if (mListFavorites != null) {
            mListFavorites.clear();
        }
    }



    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }
}
