// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: there is no ad network here.
// loadAd always reports that no ad loaded, so show() is never reached with an ad.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(new AdRequestError("no ad network in this build: no ad loaded"));
    }

    public void show() {
    }
}
