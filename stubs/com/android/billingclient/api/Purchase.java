// Stand-in for Play Billing's Purchase: state and token, made only by tests; never acknowledged.
package com.android.billingclient.api;

public class Purchase {
    private final int state;
    private final String token;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public Purchase(int state, String token) {
        this.state = state;
        this.token = token;
    }

    public int c() {
        return state;
    }

    public boolean f() {
        return false;
    }

    public String d() {
        return token;
    }
}
