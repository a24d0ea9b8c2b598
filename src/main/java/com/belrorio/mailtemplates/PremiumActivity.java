/*
 * Sells the premium in-app product and shows the title and message the starting intent carried. A
 * tap on the buy button goes through getBillingProducts, initiatePurchaseFlow and
 * queryProductDetailsAsync, which fetch the product's details and launch the store's purchase
 * screen. The billing client reports the result to onPurchasesUpdated, and handlePurchase then
 * stores the premium flag, hides the button and acknowledges the purchase. Every billing call goes
 * through executeBillingRequest, which runs it at once while mIsBillingServiceConnected is true
 * and otherwise reconnects first. onDestroy ends the connection.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belrorio.mailtemplates.util.Constants;
import com.belrorio.mailtemplates.util.Globals;

import java.util.Collections;
import java.util.List;

/**
 * Shows the title and message it was started with and buys the premium product through the
 * billing client. A bought premium lifts the group and template limits and removes the ads.
 */
public class PremiumActivity extends AppCompatActivity implements BillingDynamics, PurchasesUpdatedListener, ActivityDynamics {

    public static final String TAG = "PremiumActivity";

    /**
     * Intent extra keys read in onCreate; when the intent has extras but lacks a key, that view is
     * set to an empty string.
     */
    public static final String EXTRA_PREMIUM_TITLE = "PREMIUM_TITLE";
    public static final String EXTRA_PREMIUM_MESSAGE = "PREMIUM_MESSAGE";

    private Activity activity;
    private Toolbar tTopBar;
    private TextView tPremiumTitle;
    private TextView tPremiumMessage;
    private Button bBuyPremium;

    /**
     * Created in initBillingClient and set to null again in endBillingConnection.
     */
    private BillingClient mBillingClient;
    /**
     * Set to true when setup succeeds and to false when the service drops, so that
     * executeBillingRequest knows whether it has to reconnect before running a request.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // The action bar exists here because the toolbar was set as the action bar on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept so the anonymous billing listeners can pass the activity to Globals and to
        // launchBillingFlow.
        activity = this;

        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);
        bBuyPremium = findViewById(R.id.bBuyPremium);

        // Without extras the title and message keep the text from the layout.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tPremiumTitle.setText(extras.getString(EXTRA_PREMIUM_TITLE, ""));
            tPremiumMessage.setText(extras.getString(EXTRA_PREMIUM_MESSAGE, ""));
        }

        bBuyPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new details query, so tapping twice can launch the flow twice.
                getBillingProducts();
            }
        });

        // Runs before the billing client exists, so a premium user sees no buy button even if
        // billing never connects.
        refreshPremiumState();

        initBillingClient();
    }

    /**
     * A premium user is told so and gets no buy button.
     */
    private void refreshPremiumState() {
        if (Globals.isPremiumUser(activity)) {
            tPremiumMessage.setText(R.string.premium_user);
            bBuyPremium.setVisibility(View.GONE);
        }
    }

    private void showBillingError(BillingResult billingResult) {
        Log.e(TAG, "Billing error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
        Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
    }

    @Override
    public void initBillingClient() {
        // setListener(this) routes the result of every launched purchase flow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();

        // The eager connection has no follow-up, so a failed setup here shows nothing, and the
        // next request tries again through executeBillingRequest.
        startBillingConnection(null);
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup marks the client as connected and runs the waiting
                // request.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else if (executeOnSuccess != null) {
                    // An error is shown only when a request was waiting on this connection, for
                    // example when the buy tap found the service disconnected.
                    showBillingError(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeBillingRequest sees false and reconnects before it runs its
                // request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable executeOnConnected) {
        // The runnable runs at once on a live connection; otherwise it is handed to
        // startBillingConnection and runs only if setup returns OK.
        if (mIsBillingServiceConnected) {
            executeOnConnected.run();
        } else {
            startBillingConnection(executeOnConnected);
        }
    }

    @Override
    public void getBillingProducts() {
        // Only one product is sold, so this always asks for the premium product ID.
        initiatePurchaseFlow(Constants.ITEM_SKU_PREMIUM);
    }

    /**
     * Fetches the product's details first: the purchase flow needs them.
     */
    @Override
    public void initiatePurchaseFlow(String productId) {
        // Asks for exactly one product, of the one-time in-app type.
        queryProductDetailsAsync(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()));
    }

    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                mBillingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // A product the store does not know comes back as an empty list.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || !Globals.isValidValue(productDetailsList)) {
                            showBillingError(billingResult);
                            return;
                        }

                        // Because only one product was asked for, the first details entry is the
                        // premium product.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetailsList.get(0))
                                                .build()))
                                .build();

                        BillingResult launchResult = mBillingClient.launchBillingFlow(activity, flowParams);
                        int code = launchResult.getResponseCode();
                        // A cancelled launch is normal user behaviour, so only other codes are
                        // reported as errors.
                        if (code != BillingClient.BillingResponseCode.OK
                                && code != BillingClient.BillingResponseCode.USER_CANCELED) {
                            showBillingError(launchResult);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases() {
        // ListGroupsActivity asks for the owned purchases on every start.
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Every purchase in the list is checked by handlePurchase; an OK result with a null list
        // does nothing.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            showBillingError(billingResult);
        }
    }

    /**
     * Stores the same premium flag that ListGroupsActivity.queryPurchases writes, and acknowledges
     * the purchase when the store has not been told yet.
     */
    @Override
    public void handlePurchase(Purchase purchase) {
        // A purchase for another product, or one still pending, returns without changing anything.
        if (!purchase.getProducts().contains(Constants.ITEM_SKU_PREMIUM)
                || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // The flag is saved and the button hidden before the acknowledgement is sent, so premium
        // takes effect even if the acknowledgement never returns.
        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, activity);
        refreshPremiumState();

        if (!purchase.isAcknowledged()) {
            // The acknowledgement's result is only logged; no retry happens here.
            acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Acknowledge response: " + billingResult.getResponseCode());
                }
            });
        }
    }

    @Override
    public void consumePurchase(String token) {
        // Premium is bought once and never consumed.
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener responseListener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // Runs through executeBillingRequest, so a dropped connection is restored before
                // the token is sent.
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build(), responseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // The client is released and nulled only while it still reports ready.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, so the billing connection ends when the activity is
        // destroyed.
        releaseResources();
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }
}
