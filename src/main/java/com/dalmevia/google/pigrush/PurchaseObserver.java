/*
 * Base class the app extends to learn the store's answers. ResponseHandler calls post to run each
 * callback on the given Handler, so that Handler decides which thread the callbacks run on. The
 * buy page is instead started directly on the given Activity, which must still be able to start an
 * intent sender when a purchase is requested.
 */
package com.dalmevia.google.pigrush;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the answers of Google Play's billing service through ResponseHandler. Every callback
 * runs posted on the Handler given here.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * As ResponseHandler calls it, quantity is always 1, and purchaseState is null for a state
     * Consts doesn't name.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void post(Runnable callback) {
        mHandler.post(callback);
    }

    /** Starts the store's buy page, which the store handed back for a purchase request. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // With zero flags and masks, the fill-in intent sets no flags; a failed start is only
            // logged, and no callback tells the app.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting the buy page", e);
        }
    }
}
