// Stand-in for the Google Mobile Ads SDK: no ad server stands behind it; the status says
// nothing beyond "initialisation finished".
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
