// Stand-in for the Play Billing library: no store stands behind it; callbacks come from
// StoreStandInBillingClient on the main looper.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
