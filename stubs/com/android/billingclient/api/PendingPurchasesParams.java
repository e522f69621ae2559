// Stand-in for Play Billing's PendingPurchasesParams: holds nothing.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        public Builder b() {
            return this;
        }

        /**
         * In this stub, build gives an empty object whatever the builder was told; Play Billing's
         * params keep the pending-purchase settings chosen on the builder.
         */
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams();
        }
    }
}
