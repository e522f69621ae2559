// Stand-in for Yandex Mobile Ads' ImpressionData: never made, no ad is shown.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
