// Stand-in for the Play Billing library: no store stands behind it; callbacks come from
// StoreStandInBillingClient on the main looper.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
