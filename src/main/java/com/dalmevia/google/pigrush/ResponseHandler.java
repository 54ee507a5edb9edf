/*
 * Keeps the one registered PurchaseObserver in a static field and forwards BillingService's
 * results to it. Each callback is posted through the observer's Handler, except the buy page,
 * which starts at once on the calling thread. With no observer registered, every result is logged
 * and dropped; registering a new one replaces the old for all later results.
 */
package com.dalmevia.google.pigrush;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

/**
 * Hands BillingService's answers to the registered PurchaseObserver, on the observer's Handler.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Synchronized together with register, so a call from another thread sees the latest observer.
     */
    private static synchronized PurchaseObserver observer() {
        if (sPurchaseObserver == null) {
            Log.w(TAG, "no PurchaseObserver registered");
        }
        return sPurchaseObserver;
    }

    static void checkBillingSupportedResponse(final boolean supported) {
        // Read once into a local, so the posted lambda uses the observer registered now, even if
        // register replaces it before the Handler runs the lambda.
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.post(() -> observer.onBillingSupported(supported));
        }
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
        }
    }

    static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            // Quantity is fixed at 1 for every order.
            observer.post(() -> observer.onPurchaseStateChange(purchaseState, productId, 1,
                    purchaseTime, developerPayload));
        }
    }
}
