/*
 * Builds a mediation ad request. Every constructor argument except the last is passed unchanged to
 * AdapterRequestBase. The last one is kept in the private final config field, so it is fixed once
 * the object is built, and this class adds no accessor for it.
 */
package mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.internal.ads.Ah;

public class AdapterRequest extends AdapterRequestBase {

  private final Ah config;

  public AdapterRequest
          (
                  Context context_,
                  String adUnitId_,
                  Bundle serverParameters_,
                  Bundle networkExtras_,
                  boolean testing_,
                  Location location_,
                  int tagForChildDirectedTreatment_,
                  int tagForUnderAgeOfConsent_,
                  String extraParameter_,
                  String userAgent_,
                  Ah config_
          ) {
    super(
            context_, adUnitId_, serverParameters_, networkExtras_,
            testing_, location_, tagForChildDirectedTreatment_, tagForUnderAgeOfConsent_, extraParameter_, userAgent_);
    config = config_;
  }

}
