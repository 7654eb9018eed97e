// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: there is no ad network here.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdShown();
    void onAdDismissed();
    void onAdClicked();
    void onLeftApplication();
    void onReturnedToApplication();
    void onImpression(ImpressionData impressionData);
}
