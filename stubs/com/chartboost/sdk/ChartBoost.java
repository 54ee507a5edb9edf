package com.chartboost.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for ChartBoost's ad SDK: no ad network is reached. It asks the delegate as the SDK
 * does and shows a placeholder interstitial, a dialog with one solid panel.
 */
public class ChartBoost {
    private static final String TAG = "ChartBoost";
    private static ChartBoost shared;
    private Context context;
    private ChartBoostDelegate delegate;

    public static ChartBoost getSharedChartBoost(Context context) {
        if (shared == null) {
            shared = new ChartBoost();
        }
        shared.context = context;
        return shared;
    }

    public void setAppId(String appId) {
        Log.d(TAG, "appId: " + appId);
    }

    public void setAppSignature(String signature) {
        Log.d(TAG, "signature: " + signature);
    }

    /**
     * Only logs, where the SDK starts its session and reports the install to its servers.
     */
    public void install() {
        Log.d(TAG, "install");
    }

    public void setDelegate(ChartBoostDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only logs; no ad is fetched or cached, unlike the SDK, which downloads an interstitial here.
     */
    public void cacheInterstitial() {
        if (delegate == null || delegate.shouldRequestInterstitial()) {
            Log.d(TAG, "interstitial requested");
        }
    }

    public void showInterstitial() {
        final TextView view = new TextView(context);
        view.setText("Interstitial");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0, 90, 160));
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(400);
        if (delegate != null && !delegate.shouldDisplayInterstitial(view)) {
            return;
        }
        final ChartBoostDelegate shownFor = delegate;
        Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        view.setOnClickListener(v -> {
            if (shownFor != null) shownFor.didClickInterstitial(view);
        });
        dialog.setOnDismissListener(d -> {
            if (shownFor != null) shownFor.didCloseInterstitial(view);
        });
        dialog.show();
        Log.d(TAG, "interstitial shown");
    }
}
