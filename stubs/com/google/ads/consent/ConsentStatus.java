// Stand-in for the Google consent SDK: no consent server stands behind it; these are the
// statuses the app stores and reads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
