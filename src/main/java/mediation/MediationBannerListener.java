/*
 * Callbacks that report a banner ad's lifecycle, each naming the MediationBannerAdapter involved:
 * loaded, opened, clicked, left application, closed, or failed with an error.
 */
package mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

public interface MediationBannerListener {

  void onAdLoaded(MediationBannerAdapter adapter);
  void onAdClosed(MediationBannerAdapter adapter);
  void onAdClicked(MediationBannerAdapter adapter, String s, String s1);
  void onAdLeftApplication(MediationBannerAdapter adapter);
  void onAdOpened(MediationBannerAdapter adapter);
  void onAdFailedToLoad(MediationBannerAdapter adapter, T0.b_2 error);
}
