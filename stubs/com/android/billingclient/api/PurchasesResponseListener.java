// Stand-in for the Play Billing library: no store stands behind it; callbacks come from
// StoreStandInBillingClient on the main looper.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
