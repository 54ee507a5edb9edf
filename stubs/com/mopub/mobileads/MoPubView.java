package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for MoPub's banner view: no ad network is reached. loadAd fills it with a plain
 * banner placeholder, one solid bar with the word "Ad", and reports it loaded.
 */
public class MoPubView extends TextView {
    public interface OnAdLoadedListener {
        void OnAdLoaded(MoPubView mpv);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView mpv);
    }

    private String adUnitId;
    private OnAdLoadedListener loadedListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        loadedListener = listener;
    }

    /** Never called back: the placeholder always loads. */
    public void setOnAdFailedListener(OnAdFailedListener listener) {
    }

    public void loadAd() {
        Log.d("MoPub", "loadAd " + adUnitId);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(200, 60, 30));
        setGravity(Gravity.CENTER);
        setMinWidth(320);
        setMinHeight(50);
        if (loadedListener != null) {
            // Called before loadAd returns, where the SDK loads over the network and reports
            // later.
            loadedListener.OnAdLoaded(this);
        }
    }

    public void destroy() {
        loadedListener = null;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
