// Stand-in for the Google consent SDK: no consent server stands behind it. The form is a plain,
// not cancelable AlertDialog whose items are the options the builder enabled (a message would
// hide the items, so the privacy URL is not shown).
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private static final String PERSONALIZED_LABEL = "Personalised ads";
    private static final String NON_PERSONALIZED_LABEL = "Non-personalised ads";
    private static final String AD_FREE_LABEL = "Ad-free (premium)";

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /** Nothing to fetch: posts onConsentFormLoaded to the main looper. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    /**
     * Showing works here whether or not load() ran. The library's form instead reports an error
     * through onConsentFormError when it is shown before it has loaded.
     */
    public void show() {
        final List<String> labels = new ArrayList<>();
        if (personalizedAdsOption) {
            labels.add(PERSONALIZED_LABEL);
        }
        if (nonPersonalizedAdsOption) {
            labels.add(NON_PERSONALIZED_LABEL);
        }
        if (adFreeOption) {
            labels.add(AD_FREE_LABEL);
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        choose(labels.get(which));
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        listener.onConsentFormOpened();
    }

    private void choose(String label) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        if (AD_FREE_LABEL.equals(label)) {
            listener.onConsentFormClosed(consentInformation.getConsentStatus(), true);
            return;
        }
        ConsentStatus status = PERSONALIZED_LABEL.equals(label)
                ? ConsentStatus.PERSONALIZED
                : ConsentStatus.NON_PERSONALIZED;
        consentInformation.setConsentStatus(status);
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        /**
         * privacyUrl is ignored in this stub, while the library's form shows a link to it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
