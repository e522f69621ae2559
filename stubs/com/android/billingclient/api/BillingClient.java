// Stand-in for Play Billing's client (names as this build calls them): connects at once, sells nothing; purchases come only from the test hook.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Test hook: the purchases the store reports; empty unless a test adds one. */
    public static final List<Purchase> purchases = new ArrayList<>();
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private A0.g_2 listener;

    public interface BillingResponseCode {
        int OK = 0, USER_CANCELED = 1, ERROR = 6, ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder c(A0.g_2 listener) {
            client.listener = listener;
            return this;
        }

        public Builder b(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient a() {
            return client;
        }
    }

    public void h(A0.d_2 listener) {
        listener.onBillingSetupFinished(OK);
    }

    /**
     * The product type in params is ignored; every test purchase is returned.
     */
    public void g(A0.h_2 params, A0.f_2 listener) {
        listener.onQueryPurchasesResponse(OK, new ArrayList<>(purchases));
    }

    public void f(QueryProductDetailsParams params, A0.e_2 listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            details.add(new ProductDetails(product.id));
        listener.onProductDetailsResponse(OK, new QueryProductDetailsResult(details));
    }

    /**
     * Play Billing opens the purchase screen and reports later; this sends the test purchases to
     * the listener before returning.
     */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (!purchases.isEmpty()) listener.onPurchasesUpdated(OK, new ArrayList<>(purchases));
        return OK;
    }

    public void a(A0.a_2 params, A0.b_2 listener) {
        listener.a(OK);
    }
}
