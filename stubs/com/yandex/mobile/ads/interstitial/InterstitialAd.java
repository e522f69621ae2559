// Stand-in for Yandex Mobile Ads' InterstitialAd: never made, no ad loads.
package com.yandex.mobile.ads.interstitial;

public interface InterstitialAd {
}
