/*
 * Reads and stores the user's ad consent through the consent SDK's ConsentInformation singleton
 * and builds AdMob requests to match it. Only PERSONALIZED counts as personalized; the boolean
 * from isPersonalizedAds can be passed to getAdRequest, which for false attaches a
 * non-personalized flag to the AdMob adapter's extras.
 */
package com.belrorio.mailtemplates.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getConsentStatus();
    }

    /**
     * Only the two explicit choices can be stored here; UNKNOWN is never set by this method.
     */
    public static void setConsentStatus(Context context, boolean areAdsPersonalized) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        if (areAdsPersonalized) {
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        // Null, NON_PERSONALIZED and UNKNOWN all give false, so ads stay non-personalized until
        // consent is known.
        if (consentStatus == null) {
            return false;
        }
        return consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds(Context context) {
        ConsentStatus consentStatus = getConsentStatus(context);
        return isPersonalizedAds(consentStatus);
    }

    public static AdRequest getAdRequest(boolean isPersonalizedAds) {
        AdRequest adRequest;

        if (isPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" asks AdMob for non-personalized ads.
            extras.putString("npa", "1");


            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }
}
