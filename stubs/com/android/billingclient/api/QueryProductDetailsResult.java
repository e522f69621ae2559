// Stand-in for Play Billing's QueryProductDetailsResult: the details found, no unfetched product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) {
        this.details = details;
    }

    public List<ProductDetails> a() {
        return details;
    }

    public List<UnfetchedProduct> b() {
        return new ArrayList<>();
    }
}
