/*
 * Callbacks that report a native ad's lifecycle, each naming the MediationNativeAdapter involved:
 * load with the ad, mapping into a NativeAdMapper, impression, open, click with a URL, leaving the
 * application, close and load failure.
 */
package mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.internal.ads.fi;

public interface MediationNativeListener {

  void onAdClosed(MediationNativeAdapter adapter);
  void onAdMapped(MediationNativeAdapter adapter, NativeAdMapper mapper);
  void onAdOpened(MediationNativeAdapter adapter);
  void onAdLeftApplication(MediationNativeAdapter adapter);
  void onAdFailedToLoad(MediationNativeAdapter adapter, T0.b_2 error);
  void onAdClickedWithUrl(MediationNativeAdapter adapter, fi ad, String string);
  void onAdLoadedWithAd(MediationNativeAdapter adapter, fi ad);
  void onAdImpression(MediationNativeAdapter adapter);
}
