// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (name as this build calls it).
package A0;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);
}
