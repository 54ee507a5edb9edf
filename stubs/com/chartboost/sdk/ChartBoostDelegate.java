package com.chartboost.sdk;

import android.view.View;

/** Stand-in for ChartBoost's delegate: the callbacks the app overrides, with permissive defaults. */
public abstract class ChartBoostDelegate {
    public boolean shouldRequestInterstitial() {
        return true;
    }

    public boolean shouldDisplayInterstitial(View interstitialView) {
        return true;
    }

    public void didCloseInterstitial(View interstitialView) {
    }

    public void didClickInterstitial(View interstitialView) {
    }
}
