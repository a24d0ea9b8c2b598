// Stand-in for the Play Billing library: no store stands behind it. This client knows no
// product and owns no purchase, so the app always sees an unpaid user. Callbacks are posted
// to the main looper. Tests that need a purchase shadow this class with Robolectric.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class StoreStandInBillingClient extends BillingClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // ready becomes true before the posted callback runs, so isReady() already answers true
        // right after this call. The library's client becomes ready only once the service has
        // connected.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final BillingResult billingResult = ready
                ? result(BillingResponseCode.OK, "")
                : disconnected();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(billingResult, new ArrayList<ProductDetails>());
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult billingResult = ready
                ? result(BillingResponseCode.OK, "")
                : disconnected();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, new ArrayList<Purchase>());
            }
        });
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // This answers ITEM_UNAVAILABLE even when the client is not connected; the library answers
        // SERVICE_DISCONNECTED in that case.
        return result(BillingResponseCode.ITEM_UNAVAILABLE, "No store stands behind this billing client.");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult = ready
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase is owned without a store.")
                : disconnected();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }
}
