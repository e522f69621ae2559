// Stand-in for Play Billing's BillingFlowParams: holds nothing, the stand-in flow sells nothing.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        /**
         * Play Billing throws here without product details; this stub never checks.
         */
        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            public Builder b(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
