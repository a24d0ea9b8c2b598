/*
 * Shows the user's groups read through GroupDAO, lets the user open, delete, delete all or reorder
 * them, and hosts the main menu. onCreate registers a receiver for two sorting broadcasts, builds
 * the list and starts a billing chain. That chain runs connection, then a product details query,
 * then a purchase query that stores the premium flag, and finally a menu refresh and initAds. For
 * non-premium users initAds asks for ad consent and then loads an adaptive banner. The static
 * fields sortingContext, groupToMove, groupToReorder and dataChanged carry state between this
 * activity and other code. onResume rebuilds the list whenever either data-changed flag is set.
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
import android.util.Log;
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

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belrorio.mailtemplates.adapter.ListGroupsAdapter;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.util.AdsHelper;
import com.belrorio.mailtemplates.util.BackupHelper;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.SortingHelper;
import com.belrorio.mailtemplates.widget.FavoritesWidgetProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements PurchasesUpdatedListener so the billing client can be built with this activity as its
 * listener. The two AdapterView interfaces route taps and long presses on the list rows back to
 * this class.
 */
public class ListGroupsActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Log tag used by every Log call in this class.
     */
    public final static String TAG = "ListGroupsActivity";

    /**
     * Bundle keys shared with other screens: EXTRA_LIST_SIZE and EXTRA_LIST_INDEX are filled when
     * adding a group, and EXTRA_NEW_GROUP is read in onNewIntent.
     */
    public final static String EXTRA_GROUP = "group";
    public final static String EXTRA_LIST_INDEX = "extra_list_index";
    public final static String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_NEW_GROUP = "extra_key_new_group";

    private Toolbar tTopBar;

    private ListView lGroups;

    private TextView tEmptyListGroups;

    private ListGroupsAdapter mAdapter;

    private BroadcastReceiver notificationReceiver;

    /**
     * Assigned to this in onCreate and passed as the Context to Globals, billing, consent and ad
     * helpers.
     */
    public Activity activity;
    /**
     * When true, the next onResume reloads the list from the database, broadcasts a widget update
     * and resets the flag; onCreate also resets it.
     */
    public static boolean dataChanged = false;

    private GroupDAO mGroupDao;

    private List<Group> mListGroups;

    //reorder
    public static boolean sortingContext = false;
    /**
     * Origin and destination of a reorder, read by sortItems; this class only ever clears them.
     */
    public static Group groupToMove;
    public static Group groupToReorder;
    /**
     * Holds -1 when no group id came in; onNewIntent stores the incoming id here and reloads only
     * when it is not -1.
     */
    private long updatedGroup = -1;

    Resources res;

    /**
     * mIsBillingServiceConnected becomes true only after a setup result of OK and false again on
     * disconnect, and executeBillingRequest decides on it whether to reconnect first.
     */
    private BillingClient mBillingClient;
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //preapare and register receiver
        notificationReceiver = new Receiver();
        // The receiver listens for two app-specific actions, the choice of a group to move and a
        // finished reorder, and releaseResources unregisters it.
        IntentFilter filter = new IntentFilter("com.belrorio.mailtemplates.GROUPS_SORTING_CHANGED");
        filter.addAction("com.belrorio.mailtemplates.GROUP_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, filter);

        setContentView(R.layout.activity_list_groups);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // This must be set before initBillingClient, because the billing builder and later
        // callbacks use activity.
        activity = this;
        res = getResources();

        // The DAO must exist before createList, which reads all groups from it.
        mGroupDao = new GroupDAO(this);

        initViews();

        // No widget broadcast on first load; the widgets are only told to update after data
        // changes.
        createList(false);

        initBillingClient();

        // Both flags are cleared so the first onResume does not rebuild the list that was just
        // built.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }

    @Override
    public void initBillingClient() {

        // Pending purchases are enabled and this activity receives purchase updates through
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();

        // Once the connection succeeds the chain continues with the product query, which in turn
        // triggers the purchase query and ad setup.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {

        // startConnection returns at once; the result arrives later in one of the two callbacks
        // below.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Only an OK result marks the service as connected and runs the pending task; any
                // other code drops the task with no retry, so the chain that leads to initAds
                // stops there.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the next executeBillingRequest call starts a new connection
                // before running its task.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable executeOnConnected) {

        // When connected, the task runs at once on the caller's thread; otherwise it is handed to
        // startBillingConnection and runs only after a successful setup.
        if (mIsBillingServiceConnected) {
            executeOnConnected.run();
        } else {
            startBillingConnection(executeOnConnected);
        }
    }

    @Override
    public void getBillingProducts() {

        //Google Play test product, built but not queried
        QueryProductDetailsParams.Product inAppTest = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("android.test.purchased")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // The premium product is the only product passed to the details query.
        QueryProductDetailsParams.Product mProduct = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.belrorio.mailtemplates.inapp.premium")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // The anonymous ArrayList subclass fills a one-element list in its instance initializer,
        // and the list is then wrapped read-only before being passed on.
        queryProductDetailsAsync(Collections.unmodifiableList(new ArrayList<QueryProductDetailsParams.Product>() {
            {
                add(mProduct);
            }
        }));
    }

    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {

        // Wrapped in a Runnable so executeBillingRequest can hold it back until the billing
        // service is connected.
        final Runnable queryProductDetailsAsyncTask = new Runnable() {

            @Override
            public void run() {
                QueryProductDetailsParams queryParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        // The returned details list is not read; an OK response only moves the
                        // chain on to queryPurchases, and a failure ends it without loading ads.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryPurchases();
                        }
                    }
                });
            }
        };

        executeBillingRequest(queryProductDetailsAsyncTask);
    }

    @Override
    public void queryPurchases() {

        final Runnable checkOwnedProducts = new Runnable() {
            @Override
            public void run() {

                //set default
                Globals.savePreferences("com.belrorio.mailtemplates.inapp.premium", false, "inapp", activity);

                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                                // On a non-OK response the loop is skipped, but the menu refresh
                                // and ad setup below still run.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    // Goes through every in-app purchase that the query returned.
                                    for ( final Purchase type : purchases ) {

                                        final List<String> productIds = type.getProducts();
                                        final int purchaseState = type.getPurchaseState();

                                        // A purchase that lists the premium product sets the flag
                                        // to true only in the PURCHASED state, so a pending
                                        // purchase stores false. If several purchases list it, the
                                        // last one wins.
                                        if (productIds.contains("com.belrorio.mailtemplates.inapp.premium")) {

                                            Globals.savePreferences("com.belrorio.mailtemplates.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                                            continue;
                                        }

                                        productIds.contains("android.test.purchased");
                                    }
                                }

                                // Runs after every purchase response, so the menu title reflects
                                // the stored flag and initAds can skip ads for premium users.
                                invalidateOptionsMenu();
                                initAds();
                            }
                        });
            }
        };

        executeBillingRequest(checkOwnedProducts);
    }

    @Override
    public void initiatePurchaseFlow(String productId) {

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    @Override
    public void handlePurchase(Purchase purchase) {

    }

    @Override
    public void consumePurchase(String token) {

    }

    /**
     * The connection is ended and the field nulled only when the client reports ready; otherwise
     * the client reference is kept.
     */
    @Override
    public void endBillingConnection() {

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Requests the user's consent information, stores whether the request location is in the EEA
     * or unknown, and picks how ads are loaded from the returned status.
     */
    public void getConsentStatus() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                boolean isEEAOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                Globals.savePreferences("is_eea_or_unknown", isEEAOrUnknown, "preferences", activity);
                invalidateOptionsMenu();

                // User's consent status successfully updated.
                if (isEEAOrUnknown) {

                    // Inside the EEA or an unknown location, a known consent status loads ads with
                    // that choice, and UNKNOWN first shows the consent form, whose close callback
                    // loads the ads.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        // Any other status loads no ads here.
                        default:
                            break;
                    }
                } else {
                    // Request location is not in EEA or unknown, so request personalized ads.
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // When the update fails, ads are loaded from the consent status stored earlier by
                // AdsHelper.
                initDefaultAdsConfiguration();
            }
        });
    }

    /**
     * Kept in a field because the load callback must call show on the same form instance that was
     * built and loaded.
     */
    private ConsentForm consentForm;
    public void displayConsentForm() {

        // If the URL fails to parse, privacyUrl stays null and null is what the form builder
        // receives.
        URL privacyUrl = null;

        try {
            privacyUrl = new URL("https://mailtemplates.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices, and its listener
        // decides which ads to load.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try {
                            // show is only called after the form reports loaded; if showing
                            // throws, non-personalized ads are loaded instead.
                            consentForm.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        //check ad free
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {

                            // Other choices are saved through AdsHelper so
                            // initDefaultAdsConfiguration can reuse them when a later consent
                            // update fails.
                            boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, isPersonalizedAds);
                            initAds(isPersonalizedAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A form error only logs; no ads are loaded on this path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Loading is asynchronous, and the form is shown from onConsentFormLoaded.
        consentForm.load();
    }

    /**
     * Falls back to the saved consent: an UNKNOWN status gives non-personalized ads, and any other
     * status gives whatever AdsHelper derives from it.
     */
    public void initDefaultAdsConfiguration() {

        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(isPersonalizedAds);
        }
    }

    /**
     * Premium users get no consent request and no banner.
     */
    public void initAds() {

        if (Globals.isPremiumUser(activity)) {
            return;
        }

        getConsentStatus();
    }

    /**
     * Initializes the ads SDK on every call, shows the container and defers the banner load until
     * the container has been laid out.
     */
    public void initAds(final boolean isPersonalizedAds) {

        try {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            //load ad container
            adContainerView = findViewById(R.id.ad_view_container);
            // The container is made visible before posting, so it takes part in layout before
            // loadBanner runs.
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the view delays the call until after the next layout pass.
                    loadBanner(isPersonalizedAds);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * adContainerView is only assigned in initAds, which runs before loadBanner creates mAdView,
     * so refreshAd reads the container only after it has been set.
     */
    private FrameLayout adContainerView;
    private AdView mAdView;

    private void loadBanner(final boolean isPersonalizedAds) {

        //preapare
        mAdView = new AdView(this);
        // The banner ad unit id comes from string resources.
        mAdView.setAdUnitId(res.getString(R.string.ads_groups_banner_id));

        // Removes any earlier banner so that repeated loads leave exactly one AdView in the
        // container.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        // The size is derived from the screen width and must be set before loadAd.
        AdSize adSize = getAdSize();

        mAdView.setAdSize(adSize);

        //load
        mAdView.loadAd(AdsHelper.getAdRequest(isPersonalizedAds));
    }

    /**
     * Converts the display width to density-independent units for the adaptive banner. For
     * example, 1080 pixels at density 2.625 gives 411.43, which the int cast truncates to 411.
     */
    private AdSize getAdSize() {

        // Determine the screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. If the user has become premium, the banner is destroyed and its
     * container hidden; otherwise the paused banner is resumed. Before any banner exists it does
     * nothing.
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

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // All cleanup, including unregistering the receiver, closing the DAO, ending billing and
        // destroying the banner, happens in releaseResources.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed here, and onKeyDownAction decides what it means.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * In sorting mode Back leaves sorting mode and redraws the list instead of closing the screen;
     * otherwise the activity finishes.
     */
    public void onKeyDownAction() {

        //reorder context
        if (sortingContext) {

            releaseSortingContext();

            refreshList(false);
            if (mAdapter != null) mAdapter.notifyDataSetChanged();

        } else {
            finish();
        }
    }

    private void initViews() {

        //list
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);

        // This activity handles both taps and long presses on group rows.
        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing key yields -1, so an intent without a new group id causes no reload.
            updatedGroup = extras.getLong(EXTRA_NEW_GROUP, -1);

            if (updatedGroup != -1) {
                createList(true);
            }
        }
    }

    /**
     * Re-reads every group from the DAO and replaces the adapter, so later deletes act on this
     * fresh list; updateWidget controls whether widgets are told to refresh.
     */
    public void createList(boolean updateWidget) {

        mListGroups = mGroupDao.getAllGroups();

        mAdapter = new ListGroupsAdapter(this, mListGroups, mGroupDao);
        lGroups.setAdapter(mAdapter);

        refreshList(updateWidget);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the banner while the screen is hidden; onResume resumes it through refreshAd.
        if (mAdView != null) mAdView.pause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        //only if required
        if (dataChanged || BackupHelper.dataChanged) {

            // After a backup change the DAO is reopened before the list is read again, and only
            // then is the backup flag cleared.
            if (BackupHelper.dataChanged) {

                refreshDb();
                BackupHelper.dataChanged = false;
            }

            // Any reorder selection is dropped because the list is rebuilt from the database.
            releaseSortingContext();
            createList(true);
            dataChanged = false;
        }

        // Runs on every resume, even without a reload, so the visible rows are redrawn.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();

        // The order matters here: refreshAd removes the banner if a premium purchase happened
        // while the screen was hidden.
        refreshAd();
        // A purchase made in PremiumActivity changes the premium title and the consent item.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_list_groups, menu);

        //go premium
        MenuItem goPremium = menu.findItem(R.id.goPremium);
        // Both values come from stored preferences, so the menu follows what the billing and
        // consent callbacks saved earlier.
        boolean isPremium = Globals.isPremiumUser(ListGroupsActivity.this);
        boolean isEEAOrUnknown = Globals.isRequestLocationInEeaOrUnknown(ListGroupsActivity.this);

        goPremium.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);

        //consent
        MenuItem consent = menu.findItem(R.id.changeConsent);
        // The consent entry appears only for non-premium users in the EEA or an unknown location.
        consent.setVisible(isEEAOrUnknown && !isPremium);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // This bundle stays empty except on the add-group path, and it is also passed to the user
        // groups screen.
        Bundle bundle = new Bundle();
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.privacyPolicy) {

            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://mailtemplates.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else if (id == R.id.termsAndConditions) {

            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://mailtemplates.example/p/terms-and-conditions.html", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else  if (id == R.id.changeConsent) {

            displayConsentForm();

        } else if (id == R.id.settings) {

            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);

        } else if (id == R.id.sortGroups) {

            // Sorting needs at least two groups. Each press toggles the mode, and turning it off
            // clears any selected groups.
            if (mListGroups != null && mListGroups.size() > 1) {

                sortingContext = !sortingContext;

                if (sortingContext) {

                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                } else {

                    //release objects
                    releaseSortingContextResources();
                }

                refreshList(false);

                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }
        } else if (id == R.id.userGroups) {

            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, ListFamiliesActivity.class);

        } else if (id == R.id.placeholders) {

            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPlaceholdersActivity.class);

        } else if (id == R.id.goPremium) {

            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));

        } else if (id == R.id.deleteAllGroups) {

            if (Globals.isValidValue(mListGroups)) {

                showDeleteAllDialogConfirmation();
            }

        } else if (id == R.id.addGroup) {

            // Free users are capped at five groups. With five or more the premium screen opens
            // instead, and with four the add screen opens. A null list counts as no groups.
            if (!Globals.isPremiumUser(activity)
                    && (mListGroups != null && mListGroups.size() >= 5)) {

                startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_groups_detail));

            } else {
                //retrieve number of groups
                bundle.putInt(ListGroupsActivity.EXTRA_LIST_SIZE, mListGroups != null ? mListGroups.size() : 0);

                //retrieve new group position
                bundle.putLong(ListGroupsActivity.EXTRA_LIST_INDEX, getNextListIndex(mListGroups));

                // The add screen receives the current group count and the index the new group
                // should take.
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
            }

        } else if (id == R.id.rate) {

            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("market://details?id=com.belrorio.mailtemplates", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else if (id == R.id.share) {

            // Uses the overload without an intent action and with no connectivity check.
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.mailtemplates", activity);

        } else if (id == R.id.moreApps) {

            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else if (id == R.id.emailSupport) {

            if (Globals.isConnected(activity)) {
                Globals.startEmailActivity(activity,
                        new String[] {"support@mailtemplates.example"}, Globals.getSupportEmailSubject(activity), "");
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Opens PremiumActivity with the given title and message under the two bundle keys that screen
     * reads.
     */
    public void startPremiumActivity(String title, String message) {

        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Does not reload data; it only switches between the list and the empty-state text and, when
     * asked, broadcasts a widget update.
     */
    public void refreshList(boolean updateWidget) {

        boolean isEmpty = mListGroups == null || mListGroups.isEmpty();

        tEmptyListGroups.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lGroups.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (updateWidget) updateWidgets();
    }

    public void updateWidgets() {

        // An explicit intent to the widget provider with no action set.
        Intent intent = new Intent(this, FavoritesWidgetProvider.class);
        sendBroadcast(intent);
    }

    /**
     * Passes the group's id, name and color on to the next screen. A group with templates opens
     * its template list, and a group with zero templates opens the add-template screen directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //get clicked group
        Group clickedGroup = mAdapter.getItem(position);

        Intent intent;
        Bundle bundle = new Bundle();

        //set info, target depends on whether it contains templates
        bundle.putLong("extra_key_selected_group_id", clickedGroup.getId());
        bundle.putString("extra_key_selected_group_name", clickedGroup.getName());
        bundle.putString("extra_key_selected_group_color", clickedGroup.getColor());

        if (clickedGroup.getNoTemplates() > 0) {
            intent = new Intent(ListGroupsActivity.this, ListTemplatesActivity.class);
        } else {
            intent = new Intent(ListGroupsActivity.this, AddTemplateActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Group clickedGroup = mAdapter.getItem(position);

        showDeleteDialogConfirmation(clickedGroup);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Method use to show delete dialog
     * @param clickedGroup instance of group to delete
     */
    private void showDeleteDialogConfirmation(final Group clickedGroup) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ListGroupsActivity.this);
        builder.setTitle(res.getString(R.string.delete_group));
        builder.setMessage(clickedGroup.getName());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //send to dao

                if (mGroupDao != null) {

                    // The database row is removed first, then the same object is removed from
                    // mListGroups and the adapter is handed the updated list.
                    mGroupDao.deleteGroup(clickedGroup);
                    mListGroups.remove(clickedGroup);
                    refreshList(true);

                    mAdapter.setItems(mListGroups);

                    //release resources
                    if (mListGroups != null && mListGroups.size() > 1) {

                        // With two or more groups left, sorting mode stays on but any selection is
                        // cleared; otherwise sorting mode is turned off, since it needs at least
                        // two groups.
                        releaseSortingContextResources();
                    } else {
                        releaseSortingContext();
                    }

                    mAdapter.notifyDataSetChanged();

                    Toast.makeText(ListGroupsActivity.this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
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
        builder.create().show();
    }

    /**
     * Method use to show delete all groups
     */
    private void showDeleteAllDialogConfirmation() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(ListGroupsActivity.this);
        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_groups_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //delete all
                mGroupDao.deleteAllGroups();
                // Clearing in place keeps the same list instance that is then handed to the
                // adapter.
                mListGroups.clear();
                refreshList(true);

                //adapter
                mAdapter.setItems(mListGroups);

                //release resources
                releaseSortingContext();

                mAdapter.notifyDataSetChanged();

                Toast.makeText(ListGroupsActivity.this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clears the sorting state, unregisters the receiver, closes the DAO, ends billing and
     * destroys the banner.
     */
    @Override
    public void releaseResources() {

        //release sorting resources
        releaseSortingContext();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged here.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //close dao
        mGroupDao.close();

        //end billing
        endBillingConnection();

        //destroy ad
        if (mAdView != null) mAdView.destroy();
    }

    //release groups objects
    public void releaseSortingContextResources() {

        // Clears only the selected groups and leaves sorting mode as it is.
        groupToMove = null;
        groupToReorder = null;
    }

    /**
     * Clears the selection and also leaves sorting mode.
     */
    public void releaseSortingContext() {

        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Method used to sort groups
     * @param itemToMove group origin
     * @param itemToReorder group destination
     * @return true if successfully, false otherwise
     */
    public boolean sortItems(Group itemToMove, Group itemToReorder) {

        try {

            //validate
            if (mListGroups == null || mListGroups.size() <= 1 || itemToMove == null || itemToReorder == null) {
                return false;
            }

            long reorderPosition = itemToReorder.getPosition();
            long targetPosition;

            // Equal positions mean there is nothing to move, and no writes are made.
            if (itemToMove.getPosition() < itemToReorder.getPosition()) {

                targetPosition = reorderPosition - 1;

            } else if (itemToMove.getPosition() > itemToReorder.getPosition()) {

                targetPosition = reorderPosition + 1;

            } else {
                //already sorted
                return false;
            }

            //helpers
            Group customGroup;
            // The counter starts at 0 and advances only for groups that are neither the moved
            // group nor the destination.
            long position = 0;

            //walk through all groups
            for (int i = 0; i < mListGroups.size(); i++) {

                //get current group
                customGroup = mListGroups.get(i);

                //moved group
                if (customGroup.getId() == itemToMove.getId()) {

                    //replace old item with new one
                    mGroupDao.updateGroup(reorderPosition, customGroup.getId(), "position");

                } else  if (customGroup.getId() == itemToReorder.getId()){

                    mGroupDao.updateGroup(targetPosition, customGroup.getId(), "position");
                } else {

                    //update position
                    position = SortingHelper.getNewPosition(position, reorderPosition, targetPosition);
                    mGroupDao.updateGroup(position, customGroup.getId(), "position");

                    //increment position
                    position++;
                }
            }

            // Only the database has changed at this point; the caller reloads mListGroups through
            // createList.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when an exception occurs during validation or the update loop.
        return false;
    }

    //gets the next position
    public static long getNextListIndex(List<Group> lstGroups) {

        // The next index is the last list element's index plus one, so a last group with index 7
        // gives 8. A null or empty list gives 0.
        long position = 0;

        try {

            //validate
            if (lstGroups != null && lstGroups.size() > 0) {

                Group lastGroup = lstGroups.get(lstGroups.size() - 1);

                //set next order index
                position = lastGroup.getIndex() + 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;
    }

    /**
     * Closes and reopens the same DAO so that later reads go through a freshly opened connection;
     * a SQLException on reopen is only logged.
     */
    public void refreshDb() {

        //close
        mGroupDao.close();

        try {
            //open again
            mGroupDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener responseListener) {

    }

    /**
     * Inner receiver, so it can reach the list, adapter and sorting helpers of the running
     * activity.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // A switch on a null action string throws NullPointerException, which the catch
                // below logs.
                switch (intent.getAction()) {

                    // After the first group is chosen, the list is redrawn and the user is asked
                    // to pick the new position.
                    case "com.belrorio.mailtemplates.GROUP_TO_MOVE_SELECTED":

                        refreshList(false);

                        if (mAdapter != null) mAdapter.notifyDataSetChanged();

                        //notify
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;

                    case "com.belrorio.mailtemplates.GROUPS_SORTING_CHANGED":

                        // After a successful reorder the selection is cleared but sorting mode
                        // stays on. The list is then reloaded from the database and widgets are
                        // notified. A false result shows an error toast and keeps the selection.
                        if (sortItems(groupToMove, groupToReorder)) {

                            releaseSortingContextResources();
                            createList(true);

                        } else {

                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;

                    // Any other action is ignored.
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
