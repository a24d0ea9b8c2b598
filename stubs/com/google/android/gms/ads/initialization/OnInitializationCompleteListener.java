// Stand-in for the Google Mobile Ads SDK: no ad server stands behind it; MobileAds calls this
// on the main looper.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
