/*
 * Adds native-ad details to the request options: multiple-image and icon flags, media content and
 * custom data.
 */
package mediation;

import java.util.Map;

public interface NativeMediationInfo extends MediationOptions {

  com.google.android.gms.ads.nativead.c_2 getNativeAd();
  boolean isRequestMultipleImages();
  W0.e_2 getMediaContent();
  Map getCustomData();
  boolean isIconAvailable();
}
