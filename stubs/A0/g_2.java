// Stand-in for Play Billing's PurchasesUpdatedListener (name as this build calls it).
package A0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2 {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
