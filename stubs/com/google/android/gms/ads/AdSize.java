// Stand-in for Google Mobile Ads' AdSize: the width asked for, a 50 dp banner height.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }

    /**
     * Fixed; the library derives adaptive height from width.
     */
    public int getHeight() {
        return 50;
    }
}
