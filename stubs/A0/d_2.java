// Stand-in for Play Billing's BillingClientStateListener (name as this build calls it).
package A0;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
