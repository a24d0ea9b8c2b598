package com.belrorio.mailtemplates;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

/**
 * Implemented by activities that talk to the billing client: connect, query the products and the
 * owned purchases, buy, and settle a purchase.
 */
public interface BillingDynamics {

    public void initBillingClient();

    public void startBillingConnection(Runnable executeOnSuccess);

    public void executeBillingRequest(Runnable executeOnConnected);

    public void getBillingProducts();

    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList);

    public void queryPurchases();

    public void initiatePurchaseFlow(String productId);

    public void handlePurchase(Purchase purchase);

    public void consumePurchase(String token);

    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener responseListener);

    public void endBillingConnection();
}
