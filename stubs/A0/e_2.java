// Stand-in for Play Billing's ProductDetailsResponseListener (name as this build calls it).
package A0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface e_2 {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
