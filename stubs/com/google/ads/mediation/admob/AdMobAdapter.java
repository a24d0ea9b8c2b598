// Stand-in for the AdMob mediation adapter: no ad server stands behind it; the class is only
// used as the key for network extras in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
