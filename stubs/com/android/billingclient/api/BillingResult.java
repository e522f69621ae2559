// Stand-in for Play Billing's BillingResult: the response code only.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int c() {
        return responseCode;
    }
}
