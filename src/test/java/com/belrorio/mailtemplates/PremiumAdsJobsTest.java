/*
 * Robolectric tests that drive the launcher's groups screen and the premium screen through
 * billing, consent and banner behaviour. Each test can swap in shadows for the billing client
 * class or ConsentInformation through @Config. ShadowAcknowledgingStore writes every acknowledged
 * purchase token into a static list, and reset empties that list and the list activities' static
 * flags before each test, because static state outlives a single activity. startGroups builds the
 * screen and idles the main looper, so posted billing callbacks and the consent dialog exist
 * before any assertion. The helpers at the end read the banner, its npa extra, toolbar items and
 * texts, and build BillingResult and Purchase objects from JSON.
 */
package com.belrorio.mailtemplates;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.StoreStandInBillingClient;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Group;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdsJobsTest {

    /**
     * Serves both as the boolean key in the "inapp" SharedPreferences and as the product id inside
     * purchases built by purchase(), so the stored flag and the bought product line up.
     */
    private static final String PREMIUM = "com.belrorio.mailtemplates.inapp.premium";
    /**
     * Static because Robolectric creates the shadow instances and they hold no reference to the
     * test. It is cleared in reset so tokens from one test never show up in the next.
     */
    private static final List<String> acknowledged = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The store stand-in, recording acknowledgements. */
    @Implements(StoreStandInBillingClient.class)
    public static class ShadowAcknowledgingStore {
        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The token is recorded before the answer is posted, so once the test idles it can
            // compare the list, e.g. ["t"] after one acknowledged purchase.
            acknowledged.add(params.getPurchaseToken());
            // The answer is posted to the main looper rather than called directly, so the listener
            // runs only when the test idles, the way an asynchronous store reply would arrive.
            new Handler(Looper.getMainLooper()).post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
        }
    }

    /** A store where the user owns premium. */
    @Implements(StoreStandInBillingClient.class)
    public static class ShadowPremiumStore extends ShadowAcknowledgingStore {
        /**
         * Inherits acknowledgePurchase, so a premium purchase found by this query is acknowledged
         * and recorded as well.
         */
        @Implementation
        protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Reports exactly one purchase: PREMIUM, purchaseState 1, not yet acknowledged, with
            // token "t".
            new Handler(Looper.getMainLooper()).post(() -> listener.onQueryPurchasesResponse(
                    result(BillingResponseCode.OK), Collections.singletonList(purchase(PREMIUM, 1, false))));
        }
    }

    @Implements(ConsentInformation.class)
    public static class ShadowOutsideEea {
        /**
         * Answering false makes the app treat the user as outside the EEA, so the consent form is
         * skipped.
         */
        @Implementation
        protected boolean isRequestLocationInEeaOrUnknown() {
            return false;
        }
    }

    @Before
    public void reset() {
        // These static fields live on the activity classes and would otherwise carry values from
        // earlier tests run in the same process.
        acknowledged.clear();
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.dataChanged = false;
        ListTemplatesActivity.sortingContext = false;
    }

    @Test
    @Config(shadows = ShadowAcknowledgingStore.class)
    public void startStoresUnpaidFlagAndABoughtPremiumIsAcknowledgedStoredAndDropsTheBanner() {
        // Seeds true so the check after start, which reads with a default of true, can only pass
        // if launching the screen wrote false itself.
        context.getSharedPreferences("inapp", 0).edit().putBoolean(PREMIUM, true).commit();
        ActivityController<ListGroupsActivity> groups = startGroups();
        assertFalse(context.getSharedPreferences("inapp", 0).getBoolean(PREMIUM, true));
        // Picks the first item of the consent dialog shown at start. Idling then lets the banner
        // be added, and the test expects it to be an AdView.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        assertTrue(banner(groups.get()) instanceof AdView);

        shadowOf(groups.get()).clickMenuItem(R.id.goPremium);
        PremiumActivity premium = TestSupport.follow(groups.get(), PremiumActivity.class).get();
        assertEquals(context.getString(R.string.go_premium_be_happy), text(premium, R.id.tPremiumTitle));
        assertEquals(context.getString(R.string.go_premium), text(premium, R.id.tPremiumMessage));
        // Buying through the client under this shadow ends in the error toast. The successful
        // purchase is therefore handed to onPurchasesUpdated directly below.
        premium.findViewById(R.id.bBuyPremium).performClick();
        TestSupport.idle();
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        // Purchase state 1, unacknowledged: the test expects one acknowledgement with token "t",
        // the premium flag stored true, the thank-you text and the buy button hidden.
        premium.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(PREMIUM, 1, false)));
        TestSupport.idle();
        assertEquals(Collections.singletonList("t"), acknowledged);
        assertTrue(context.getSharedPreferences("inapp", 0).getBoolean(PREMIUM, false));
        assertEquals(context.getString(R.string.premium_user), text(premium, R.id.tPremiumMessage));
        assertEquals(View.GONE, premium.findViewById(R.id.bBuyPremium).getVisibility());
        // The groups screen still shows its consent item because it has not yet been resumed since
        // the purchase.
        assertTrue(menuItemVisible(groups.get(), R.id.changeConsent));
        // Pausing and resuming makes the groups screen take up the stored premium flag. Afterwards
        // the banner container is GONE, the premium item's title changes and the consent item is
        // hidden.
        groups.pause().resume();
        TestSupport.idle();
        assertEquals(View.GONE, groups.get().findViewById(R.id.ad_view_container).getVisibility());
        Toolbar bar = groups.get().findViewById(R.id.tTopBar);
        assertEquals(context.getString(R.string.premium_user), bar.getMenu().findItem(R.id.goPremium).getTitle().toString());
        assertFalse(menuItemVisible(groups.get(), R.id.changeConsent));
    }

    @Test
    @Config(shadows = ShadowPremiumStore.class)
    public void ownedPremiumLiftsLimitsWithoutConsentOrBanners() {
        // Five groups in all, plus ten templates in the one created with position 0. The test then
        // checks that the add actions still open their forms for a premium user.
        GroupDAO groupDao = new GroupDAO(context);
        for (int i = 0; i < 4; i++) {
            groupDao.createGroup("Group " + i, "", "red", i + 1, "");
        }
        Group full = groupDao.createGroup("Full", "", "red", 0, "");
        for (int i = 0; i < 10; i++) {
            new TemplateDAO(context).createTemplate("T" + i, "", "red", "text", "a@x.org", "", "", "", "",
                    "SINGLE", "SINGLE", "SINGLE", "EMAIL", 0, 0, 0, full.getId(), i, "", null, null);
        }
        ListGroupsActivity groups = startGroups().get();
        assertTrue(context.getSharedPreferences("inapp", 0).getBoolean(PREMIUM, false));
        // No consent dialog at all is expected when the store reports premium at start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(banner(groups));
        assertFalse(menuItemVisible(groups, R.id.changeConsent));
        shadowOf(groups).clickMenuItem(R.id.addGroup);
        TestSupport.nextStarted(groups, AddGroupActivity.class);

        ListView list = groups.findViewById(R.id.lGroups);
        // A ListView creates child views only after measure and layout. Without these calls
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        // Taps the first row, which the test expects to be the group holding the ten templates.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ListTemplatesActivity templates = TestSupport.follow(groups, ListTemplatesActivity.class).get();
        assertNull(banner(templates));
        shadowOf(templates).clickMenuItem(R.id.addTemplate);
        TestSupport.nextStarted(templates, AddTemplateActivity.class);
    }

    @Test
    public void consentFormChoiceIsStoredShowsBannersAndCanBeChangedToAdFree() {
        Group work = new GroupDAO(context).createGroup("Work", "", "red", 0, "");
        new TemplateDAO(context).createTemplate("Hello", "", "red", "text", "a@x.org", "", "", "", "",
                "SINGLE", "SINGLE", "SINGLE", "EMAIL", 0, 0, 0, work.getId(), 0, "", null, null);
        ListGroupsActivity groups = startGroups().get();
        // With no location shadow, starting the screen stores is_eea_or_unknown as true.
        assertTrue(context.getSharedPreferences("preferences", 0).getBoolean("is_eea_or_unknown", false));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form offers three items. Item 1 gives NON_PERSONALIZED and item 2 leads to the
        // premium screen, as the steps below check.
        assertEquals(3, form.getListView().getCount());
        shadowOf(form).clickOnItem(1);
        TestSupport.idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(context).getConsentStatus());
        // A non-personalised choice must reach the ad request as the AdMob extra npa = "1".
        assertEquals("1", npa(banner(groups)));

        ListView list = groups.findViewById(R.id.lGroups);
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The templates screen's banner is built from the same stored consent, so it carries npa
        // "1" too.
        assertEquals("1", npa(banner(TestSupport.follow(groups, ListTemplatesActivity.class).get())));

        assertTrue(menuItemVisible(groups, R.id.changeConsent));
        shadowOf(groups).clickMenuItem(R.id.changeConsent);
        TestSupport.idle();
        // Choosing the third item from the re-opened form starts PremiumActivity instead of
        // storing a consent status.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.idle();
        TestSupport.nextStarted(groups, PremiumActivity.class);
    }

    @Test
    public void storedConsentSkipsTheFormAndSetsTheBannerRequest() {
        // Consent stored before launch: no form is expected, and the banner request carries no npa
        // extra, meaning personalised.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        ListGroupsActivity groups = startGroups().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(npa(banner(groups)));
        assertTrue(menuItemVisible(groups, R.id.changeConsent));
    }

    @Test
    @Config(shadows = ShadowOutsideEea.class)
    public void outsideTheEeaNoFormPersonalisedBannerAndNoConsentItem() {
        ListGroupsActivity groups = startGroups().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(npa(banner(groups)));
        assertFalse(menuItemVisible(groups, R.id.changeConsent));
    }

    @Test
    public void purchaseUpdatesStoreOnlyAPurchasedPremiumAndReportErrors() {
        // The premium screen is built on its own here, with no launcher behind it, and idled so
        // its setup callbacks run.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        TestSupport.idle();
        // Neither a purchase in state 2 nor one for another product may store the premium flag.
        premium.onPurchasesUpdated(result(BillingResponseCode.OK), java.util.Arrays.asList(
                purchase(PREMIUM, 2, false), purchase("other.product", 1, false)));
        assertFalse(context.getSharedPreferences("inapp", 0).getBoolean(PREMIUM, false));
        // A user cancel with a null list must stay silent; only the ERROR code below is expected
        // to toast.
        premium.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertNull(ShadowToast.getTextOfLatestToast());
        premium.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() runs create, start and resume. Idling afterwards runs the callbacks those steps
     * posted.
     */
    private ActivityController<ListGroupsActivity> startGroups() {
        ActivityController<ListGroupsActivity> groups = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        TestSupport.idle();
        return groups;
    }

    /**
     * Returns the container's first child, or null when it is empty; the tests use null to mean no
     * banner.
     */
    private static View banner(android.app.Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ad_view_container);
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    /** The banner's non-personalised-ads extra: "1", or null for a personalised request. */
    private static String npa(View banner) {
        // getNetworkExtrasBundle returns null when no AdMob extras were added to the request. The
        // helper then returns null, which the tests treat as a personalised request.
        android.os.Bundle extras = ((AdView) banner).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    private static boolean menuItemVisible(android.app.Activity activity, int id) {
        // Reads the item from the toolbar's menu, which is where these screens keep their actions.
        return ((Toolbar) activity.findViewById(R.id.tTopBar)).getMenu().findItem(id).isVisible();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a Purchase from its JSON form, always with token "t" and an empty signature. For
     * example, purchase(PREMIUM, 1, false) yields
     * {"productIds":["<PREMIUM>"],"purchaseState":1,"purchaseToken":"t","acknowledged":false}.
     */
    private static Purchase purchase(String product, int state, boolean acknowledged) {
        try {
            return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":" + state
                    + ",\"purchaseToken\":\"t\",\"acknowledged\":" + acknowledged + "}", "");
        } catch (org.json.JSONException e) {
            // Wraps the checked JSONException so callers can build purchases inline without
            // declaring it.
            throw new IllegalStateException(e);
        }
    }
}
