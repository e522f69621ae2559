// Stand-in for Yandex Mobile Ads' AdRequestError: what every stand-in load reports.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}
