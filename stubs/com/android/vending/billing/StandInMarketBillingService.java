package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service (the store app is not on these machines). It speaks
 * in-app billing version 2: billing is supported; a purchase is answered unpaid (the request ends
 * RESULT_USER_CANCELED, the order is notified CANCELED) unless a test's own call to markPaid
 * marked its sku paid (RESULT_OK, order PURCHASED); an empty item id is RESULT_DEVELOPER_ERROR.
 * The host binds a client to it as the store would be bound on a device.
 */
public class StandInMarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;
    private static final int PURCHASED = 0, CANCELED = 1;
    private static final Set<String> paidSkus = new HashSet<>();

    private final Context context;
    private final Map<String, JSONObject> unconfirmedOrders = new HashMap<>();
    private long lastId;

    public StandInMarketBillingService(Context context) {
        this.context = context;
    }

    /** For tests only: lets a purchase of this sku be paid. */
    public static void markPaid(String sku) {
        paidSkus.add(sku);
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String packageName = request.getString("PACKAGE_NAME");
        long requestId = ++lastId;
        response.putLong("REQUEST_ID", requestId);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        switch (request.getString("BILLING_REQUEST", "")) {
            case "REQUEST_PURCHASE":
                String sku = request.getString("ITEM_ID", "");
                if (sku.isEmpty()) {
                    response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    response.remove("REQUEST_ID");
                    break;
                }
                Intent buyPage = new Intent("com.android.vending.billing.BUY").setPackage("com.android.vending");
                response.putParcelable("PURCHASE_INTENT",
                        PendingIntent.getActivity(context, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
                boolean paid = paidSkus.contains(sku);
                String notificationId = "notification-" + requestId;
                unconfirmedOrders.put(notificationId, order(notificationId, packageName, sku,
                        paid ? PURCHASED : CANCELED, request.getString("DEVELOPER_PAYLOAD")));
                // The outcome is sent at once, whether or not the app ever starts PURCHASE_INTENT,
                // whereas the store waits until the user has acted on its buy page.
                broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                        .putExtra("request_id", requestId)
                        .putExtra("response_code", paid ? RESULT_OK : RESULT_USER_CANCELED), packageName);
                broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                        .putExtra("notification_id", notificationId), packageName);
                break;
            case "GET_PURCHASE_INFORMATION":
                JSONArray orders = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (unconfirmedOrders.containsKey(id)) {
                        orders.put(unconfirmedOrders.get(id));
                    }
                }
                try {
                    String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
                    // The data goes out unsigned, with an empty signature, where Google Play signs
                    // it with the developer's key.
                    broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                            .putExtra("inapp_signed_data", data).putExtra("inapp_signature", ""), packageName);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "CONFIRM_NOTIFICATIONS":
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    unconfirmedOrders.remove(id);
                }
                break;
            // Any other request, RESTORE_TRANSACTIONS among them, is answered RESULT_OK with no
            // broadcast, so restored orders never arrive.
            default: // CHECK_BILLING_SUPPORTED
                response.remove("REQUEST_ID");
        }
        return response;
    }

    private JSONObject order(String notificationId, String packageName, String sku, int state, String payload) {
        try {
            return new JSONObject().put("notificationId", notificationId).put("orderId", "order-" + lastId)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                    .putOpt("developerPayload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's answers arrive later than the call that caused them, as broadcasts to the app. */
    private void broadcast(Intent intent, String packageName) {
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent.setPackage(packageName)));
    }
}
