/*
 * Checks the group list's menu items that leave the app. Four link items must start ACTION_VIEW
 * with their addresses. Share and support mail must start choosers that wrap SEND and SENDTO
 * intents. With no active network, each link item shows the not-online toast and starts nothing.
 * Before each test, the static flags of ListGroupsActivity are cleared and a fresh activity is
 * built. The helpers take the next started intent off the activity's shadow, so each click is
 * checked on its own.
 */
package com.belrorio.mailtemplates;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ListGroupsActivity groups;

    @Before
    public void startGroupList() {
        // These flags are static, so they are set to false before each build to give every test
        // the same starting state.
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.dataChanged = false;
        groups = Robolectric.buildActivity(ListGroupsActivity.class).setup().get();
        TestSupport.idle();
    }

    @Test
    public void linksShareAndSupportMailStartTheirApps() {
        assertEquals("https://mailtemplates.example/p/privacy-policy-general.html", view(R.id.privacyPolicy));
        assertEquals("https://mailtemplates.example/p/terms-and-conditions.html", view(R.id.termsAndConditions));
        assertEquals("market://details?id=com.belrorio.mailtemplates", view(R.id.rate));
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", view(R.id.moreApps));

        // The shared text is the app's store page, sent through a chooser.
        Intent share = chosen(R.id.share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.mailtemplates",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = chosen(R.id.emailSupport);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto: address is empty, so the recipient comes only from EXTRA_EMAIL; the subject
        // carries the app's name and version.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@mailtemplates.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mail Templates (3.3)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linksOfflineOnlySayNotOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the connectivity manager reports no connection, which is the
        // case the link items refuse.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps}) {
            // Toasts are cleared on each pass, so the check sees this item's toast and not one
            // left from the item before.
            ShadowToast.reset();
            shadowOf(groups).clickMenuItem(item);
            assertEquals(context.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
            // A null here shows the offline item started nothing.
            assertNull(shadowOf(groups).getNextStartedActivity());
        }
    }

    /** Clicks a link item; returns the address of the ACTION_VIEW it started. */
    private String view(int item) {
        shadowOf(groups).clickMenuItem(item);
        // getNextStartedActivity removes the intent it returns, so each click is read once; if
        // nothing was started the next line throws.
        Intent intent = shadowOf(groups).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Clicks an item; returns the intent inside the chooser it started. */
    private Intent chosen(int item) {
        shadowOf(groups).clickMenuItem(item);
        Intent chooser = shadowOf(groups).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
