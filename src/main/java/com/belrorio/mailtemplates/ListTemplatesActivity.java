/*
 * Shows the templates of one group in a list loaded through TemplateDAO, and lets the user send a
 * template as an email by tapping it, delete it by long-pressing, delete all, add one, or reorder
 * them. Reordering is a mode held in the static sortingContext flag and the static templateToMove
 * and templateToReorder fields; broadcasts handled by the inner Receiver move it forward and
 * finally call sortItems, which writes new positions to the database before createList reloads.
 * After each change, refreshList switches between the list and the empty-state text and can
 * broadcast to the favorites widget. Non-premium users get an adaptive banner ad that is paused,
 * resumed or removed along with the activity lifecycle.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.adapter.ListTemplatesAdapter;
import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.EmailField;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.AdsHelper;
import com.belrorio.mailtemplates.util.EmailHelper;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.SortingHelper;
import com.belrorio.mailtemplates.util.TextHelper;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;

/**
 * Acts as its own click and long-click listener for the list, wired in initViews;
 * releaseResources, from ActivityDynamics, runs from onDestroy.
 */
public class ListTemplatesActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onCreate before any string lookup; loadBanner, startPremiumActivity and both dialogs
     * read their strings through it.
     */
    Resources res;

    /**
     * The list size and next index are sent to AddTemplateActivity together with the three group
     * extras below.
     */
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_TEMPLATE = "template";
    /**
     * onCreate reads the group id, name and colour from the launching intent, and the add action
     * passes them on unchanged.
     */
    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
    /**
     * Read in onNewIntent, where any value other than -1 triggers a reload of the list.
     */
    public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
    public static final String EXTRA_RECIPIENT_FOCUSED = "extra_recipient_focused";
    public static final String TAG = "ListTemplatesActivity";
    private Activity activity;
    private FamilyDAO mFamilyDao;
    private UserDAO mUserDao;
    private PlaceholderDAO mPlaceHolderDao;
    private TemplateDAO mTemplateDao;
    private ListTemplatesAdapter mAdapter;
    private List<Template> mListTemplates;
    private ListView lTemplates;
    private TextView tEmptyListTemplates;
    /**
     * -1 means no group was given; createList then does nothing, so no adapter is set.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    /**
     * Used when the intent carries no colour, and forwarded as-is to AddTemplateActivity.
     */
    private String mGroupColor = "red";
    private Toolbar tTopBar;
    private BroadcastReceiver notificationReceiver;
    /**
     * Being static and public, this flag outlives a single instance, so releaseSortingContext
     * resets it on leave and on destroy.
     */
    public static boolean sortingContext;
    /**
     * The TEMPLATES_SORTING_CHANGED handler reads these two as the moved and target items;
     * releaseSortingContextResources sets both to null.
     */
    public static Template templateToMove;
    public static Template templateToReorder;
    /**
     * Taken from the "UPDATE_WIDGETS" extra and decides whether the first createList also
     * broadcasts to the widget.
     */
    private boolean updateWidgets = false;
    private long updatedTemplate = -1;
    private AdView mAdView;
    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Listens for favourite changes and the two sorting steps; releaseResources unregisters
        // it, pairing each onCreate with one onDestroy.
        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter("com.belrorio.mailtemplates.FAVORITE_STATUS_CHANGED");
        intentFilter.addAction("com.belrorio.mailtemplates.TEMPLATES_SORTING_CHANGED");
        intentFilter.addAction("com.belrorio.mailtemplates.TEMPLATE_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_templates);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // The toolbar was just installed, so the action bar exists; the up button is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        res = getResources();
        // Must run before createList, because createList and refreshList use the list and
        // empty-state views.
        initViews();

        // The four DAOs stay open for the activity's life and are closed in releaseResources.
        mFamilyDao = new FamilyDAO(this);
        mUserDao = new UserDAO(this);
        mTemplateDao = new TemplateDAO(this);
        mPlaceHolderDao = new PlaceholderDAO(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras the defaults remain, including group -1, so no list is loaded.
        if (bundle != null) {

            updateWidgets = bundle.getBoolean("UPDATE_WIDGETS", false);
            mGroupId = bundle.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            mGroupName = bundle.getString(EXTRA_SELECTED_GROUP_NAME);
            mGroupColor = bundle.getString(EXTRA_SELECTED_GROUP_COLOR, "red");
        }

        createList(updateWidgets);

        // The personalisation choice reaches the ad request built in loadBanner.
        boolean personalizedAds = AdsHelper.isPersonalizedAds(activity);

        initAds(personalizedAds);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Runs when an intent is delivered to this existing instance; a template id other than
            // -1 reloads from the database and updates widgets.
            updatedTemplate = bundle.getLong(EXTRA_NEW_TEMPLATE, -1);
            if (updatedTemplate != -1) {
                createList(true);
            }
        }
    }

    public void initAds(boolean personalizedAds) {

        // Premium users never get an ad view, so mAdView stays null and refreshAd and onPause skip
        // it.
        if (Globals.isPremiumUser(activity)) {
            return;
        }
        try {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Only free users get the container made visible.
            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {

        // Create an AdView and put it into your FrameLayout container.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_templates_banner_id));
        // Clearing first keeps repeated calls from stacking several banners in the container.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
    }

    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Example: 1080 pixels wide at density 2.75 gives 392.7, truncated by the cast to a 392 dp
        // ad width.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume: if the user became premium since the banner loaded, it is destroyed
     * and its container hidden; otherwise the banner paused in onPause resumes.
     */
    public void refreshAd() {

        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createList(boolean updateWidgets) {

        // Each call re-reads the group from the database and builds a fresh adapter over the new
        // list, dropping the previous one.
        if (mGroupId != -1) {

            activity.setTitle(mGroupName);
            mListTemplates = mTemplateDao.getTemplatesOfGroup(mGroupId);
            mAdapter = new ListTemplatesAdapter(this, mListTemplates, mTemplateDao, mFamilyDao);
            lTemplates.setAdapter(mAdapter);

            refreshList(updateWidgets);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here so that, in sorting mode, the first press only leaves sorting
        // instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {

        // Leaving sorting clears the chosen items and flag, then notifies the adapter so rows
        // redraw with the flag false.
        if (sortingContext) {
            releaseSortingContext();
            refreshList(false);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    private void initViews() {

        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_templates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch returns false.
        boolean retorno = false;

        Bundle extras = new Bundle();

        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
        } else if (i == R.id.sortTemplates) {
            // Sorting needs at least two templates; toggling off clears the chosen items, toggling
            // on shows a hint, and both redraw the rows.
            if (mListTemplates != null && mListTemplates.size() > 1) {
                sortingContext = !sortingContext;
                if (!sortingContext) {
                    releaseSortingContextResources();
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                }
                refreshList(false);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }
        } else if (i == R.id.deleteAllTemplates) {
            if (Globals.isValidValue(mListTemplates)) {
                showDeleteAllDialogConfirmation();
            }
        } else if (i == R.id.addTemplate) {

            // Free users are limited to 10 templates per group
            if (!Globals.isPremiumUser(activity) && (mListTemplates != null && mListTemplates.size() >= 10)) {
                startPremiumActivity();
                return retorno;
            }
            extras.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            extras.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            extras.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            extras.putInt(EXTRA_LIST_SIZE, ((mListTemplates != null) ? mListTemplates.size() : 0));
            // Example: if the last template has index 4, the new one gets 5; an empty or null list
            // gives 0.
            extras.putLong(EXTRA_LIST_INDEX, ListTemplatesActivity.getNextListIndex(mListTemplates));
            // Opened with FLAG_ACTIVITY_CLEAR_TOP; a template saved there can come back through
            // onNewIntent with EXTRA_NEW_TEMPLATE.
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
        }
        return retorno;
    }

    public void startPremiumActivity() {

        Bundle extras = new Bundle();
        extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
        // The premium screen gets a title and message for the template limit and starts with
        // FLAG_ACTIVITY_NEW_TASK.
        Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList(boolean updateWidgets) {

        // Null and empty lists are treated alike: the empty-state text shows and the list hides.
        boolean emptyList = (mListTemplates == null || mListTemplates.isEmpty());

        tEmptyListTemplates.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(emptyList ? View.GONE : View.VISIBLE);

        if (updateWidgets) {
            updateWidgets();
        }
    }

    public void updateWidgets() {

        // Explicit intent without an action, aimed at the widget provider class.
        Intent favoritesWidget = new Intent(this, FavoritesWidgetProvider.class);
        sendBroadcast(favoritesWidget);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Recipients come from EmailHelper with UserDAO; placeholders in text and subject are
        // replaced via PlaceholderDAO before the email screen opens with the attachment path.
        Template selectedTemplate = mAdapter.getItem(position);
        EmailField ef = EmailHelper.getEmailField(activity, selectedTemplate, mUserDao);
        String message = TextHelper.replacePlaceholders(mPlaceHolderDao, selectedTemplate, selectedTemplate.getText());
        String subject = TextHelper.replacePlaceholders(mPlaceHolderDao, selectedTemplate, selectedTemplate.getSubject());
        Globals.startEmailActivity(activity, ef.getEmail(), ef.getCc(), ef.getBcc(), subject, message, selectedTemplate.getAttachmentPath());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Template selectedTemplate = mAdapter.getItem(position);
        showDeleteDialogConfirmation(selectedTemplate);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void showDeleteDialogConfirmation(final Template clickedTemplate) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_template));
        builder.setMessage(clickedTemplate.getName());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mTemplateDao != null) {

                    // The database row goes first, then the in-memory item, then the views and
                    // adapter are brought in line.
                    mTemplateDao.deleteTemplate(clickedTemplate);
                    mListTemplates.remove(clickedTemplate);

                    refreshList(true);
                    mAdapter.setItems(mListTemplates);

                    // With two or more left, sorting mode stays on but its chosen items are
                    // cleared; with one or none, sorting ends since reordering needs two.
                    if (mListTemplates != null && mListTemplates.size() > 1) {
                        releaseSortingContextResources();
                    } else {
                        releaseSortingContext();
                    }

                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(ListTemplatesActivity.this, R.string.template_deleted_successfully, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDeleteAllDialogConfirmation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_templates_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Deletes the whole group in the database by id, then empties the shared list the
                // adapter also receives.
                mTemplateDao.deleteAllTemplates(mGroupId);
                mListTemplates.clear();

                refreshList(true);
                mAdapter.setItems(mListTemplates);

                // Nothing is left to reorder, so sorting mode ends.
                releaseSortingContext();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(ListTemplatesActivity.this, R.string.templates_deleted_successfully, Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Null for premium users or before the banner has been created in loadBanner.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        refreshAd();
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.belrorio.mailtemplates.FAVORITE_STATUS_CHANGED": {
                        // POSITION indexes mListTemplates directly, so it has to match the
                        // adapter's order; an out-of-range value throws and the catch below logs
                        // it.
                        int position = intent.getExtras().getInt("POSITION");
                        int favoriteStatus = intent.getExtras().getInt("FAVORITE_STATUS");
                        Template template = mListTemplates.get(position);
                        template.setFavorite(favoriteStatus);
                        refreshList(true);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case "com.belrorio.mailtemplates.TEMPLATE_TO_MOVE_SELECTED":
                        // First sorting step: only redraws the rows and asks the user to pick the
                        // new position.
                        refreshList(false);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                    case "com.belrorio.mailtemplates.TEMPLATES_SORTING_CHANGED":
                        // Second step: on success the chosen items are cleared, sorting mode stays
                        // on, and the list is reloaded with its new positions and widgets updated.
                        boolean result = sortItems(templateToMove, templateToReorder);
                        if (result) {
                            releaseSortingContextResources();
                            createList(true);
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void releaseResources() {

        // Resets the static flag so a later instance does not start in sorting mode.
        releaseSortingContext();

        try {
            // Unregistering a receiver that is not registered throws, which is caught and logged
            // here.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mAdView != null) {
            mAdView.destroy();
        }

        // The DAOs close last, after every step above that might still use them.
        mTemplateDao.close();
        mFamilyDao.close();
        mUserDao.close();
        mPlaceHolderDao.close();
    }

    public void releaseSortingContextResources() {

        templateToMove = null;
        templateToReorder = null;

    }

    public void releaseSortingContext() {

        releaseSortingContextResources();
        sortingContext = false;
    }

    public boolean sortItems(Template movedItem, Template targetItem) {

        boolean result = false;

        try {
            // Fewer than two items or a missing selection returns false without touching the
            // database.
            if (mListTemplates == null || mListTemplates.size() <= 1 || movedItem == null || targetItem == null) {
                result = false;
            } else {
                // The moved item takes the target's position; the target shifts one step towards the moved item's old place
                long newPosition = targetItem.getPosition();
                long targetPosition;
                // The first position offered to items other than the moved and target ones.
                long nextPosition = 0;

                // Example: moved at 2 and target at 5 give the moved item 5 and the target 4;
                // moved at 5 and target at 2 give 2 and 3; equal positions return false.
                if (movedItem.getPosition() < targetItem.getPosition()) {
                    targetPosition = newPosition - 1;
                } else if (movedItem.getPosition() > targetItem.getPosition()) {
                    targetPosition = newPosition + 1;
                } else {
                    return false;
                }

                // Items are visited in list order, and nextPosition carries each assigned
                // position plus one to the next item. Changing the iteration order changes the
                // positions written.
                for (int i = 0; i < mListTemplates.size(); i++) {

                    Template item = mListTemplates.get(i);

                    if (item.getId() == movedItem.getId()) {
                        mTemplateDao.updateTemplate(newPosition, item.getId(), "position");
                    } else if (item.getId() == targetItem.getId()) {
                        mTemplateDao.updateTemplate(targetPosition, item.getId(), "position");
                    } else {
                        // Positions of the other items come from SortingHelper.getNewPosition
                        // using the running nextPosition and the two positions already assigned.
                        long position = SortingHelper.getNewPosition(nextPosition, newPosition, targetPosition);
                        mTemplateDao.updateTemplate(position, item.getId(), "position");
                        nextPosition = position + 1;
                    }
                }
                // Only an exception makes the result false; the individual updateTemplate calls
                // are not checked.
                result = true;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the index of the last element, not the largest one, plus one; for example, indices 0,
     * 1, 2 give 3, and a null or empty list gives 0.
     */
    public static long getNextListIndex(List<Template> lTemplates) {

        long nextListIndex = 0;

        try {
            if (lTemplates != null && lTemplates.size() > 0) {
                Template t = lTemplates.get(lTemplates.size() - 1);
                nextListIndex = t.getIndex() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextListIndex;
    }
}
