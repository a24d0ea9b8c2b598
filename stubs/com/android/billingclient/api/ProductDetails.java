// Stand-in for the Play Billing library: no store stands behind it; this is a plain holder
// for what a store would say about a product.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String productType;
    private final String name;

    public ProductDetails(String productId, String productType, String name) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }
}
