// Stand-in for Play Billing's PurchasesResponseListener (name as this build calls it).
package A0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
