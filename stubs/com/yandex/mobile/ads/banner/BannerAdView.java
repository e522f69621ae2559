// Stand-in for Yandex Mobile Ads' BannerAdView: an empty view whose load reports that no ad loaded.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSize(BannerAdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Reports before loadAd returns; the real view reports after a network request.
        if (listener != null) listener.onAdFailedToLoad(new AdRequestError());
    }

    public void destroy() {
    }
}
