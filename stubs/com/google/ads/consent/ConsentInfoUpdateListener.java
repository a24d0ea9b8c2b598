// Stand-in for the Google consent SDK: no consent server stands behind it; ConsentInformation
// calls this on the main looper with the stored status.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
