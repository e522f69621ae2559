// Stand-in for Play Billing's ProductDetails: the product id asked for.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String c() {
        return productId;
    }
}
