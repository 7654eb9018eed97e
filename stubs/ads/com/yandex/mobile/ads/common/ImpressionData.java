// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: there is no ad network here.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
