// Stand-in for the Google consent SDK: no consent server stands behind it. The status is kept
// in the app's own SharedPreferences ("consent_stand_in", key "consent_status", default
// UNKNOWN). Nothing places the user, so the location always counts as EEA or unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFERENCES_NAME = "consent_stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** A new lightweight instance each call; all of them share the same preferences file. */
    public static ConsentInformation getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        return new ConsentInformation(applicationContext != null ? applicationContext : context);
    }

    public ConsentStatus getConsentStatus() {
        String stored = preferences.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        ConsentStatus status = consentStatus != null ? consentStatus : ConsentStatus.UNKNOWN;
        preferences.edit().putString(KEY_CONSENT_STATUS, status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Posts the stored status to the main looper; there is no server to ask. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
