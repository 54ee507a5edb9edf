/*
 * Binds to the store's billing service, sends it requests as Bundles, and turns the broadcasts it
 * answers with into ResponseHandler calls. setContext must run first, because binding and every
 * request bundle need the context it stores, and it registers the receiver. A request made before
 * the service connects waits in mPendingRequests and runs from onServiceConnected. A request whose
 * answer comes later by broadcast is kept in mSentRequests under the store's request id, until the
 * RESPONSE_CODE broadcast with that id removes it. unbind drops both the receiver and the binding.
 */
package com.dalmevia.google.pigrush;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service, protocol version 2. It binds to the store's
 * service and sends it requests; the store's later answers come as broadcasts, which this class
 * receives while it has a context and hands on to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";
    /**
     * Supplies the nonce of each GET_PURCHASE_INFORMATION request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null until onServiceConnected, and null again after a disconnect, unbind or RemoteException;
     * runRequest tests it to choose between sending now and queueing.
     */
    private IMarketBillingService mService;
    private Context mContext;
    /**
     * Keeps bindToMarketBillingService from binding twice while a connection is pending; cleared
     * when the service disconnects or unbind runs.
     */
    private boolean mBound;
    /**
     * Requests made while no service is connected; add appends and remove takes the head, so they
     * run in the order they were made.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();
    /**
     * Requests awaiting a RESPONSE_CODE broadcast, keyed by the store's request id; each is
     * removed when its answer arrives, so a second broadcast with the same id finds nothing.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
                // A missing id reads as -1, which runIfConnected never stores, so the lookup finds
                // nothing and the broadcast is dropped.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null) {
                    // A missing code defaults to RESULT_ERROR's ordinal, and an out-of-range one
                    // also maps to RESULT_ERROR through ResponseCode.valueOf.
                    request.responseCodeReceived(Consts.ResponseCode.valueOf(
                            intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
                }
            } else if (Consts.ACTION_NOTIFY.equals(action)) {
                // An IN_APP_NOTIFY only names a notification; its order details are fetched with a
                // GET_PURCHASE_INFORMATION request for that one id.
                new NotificationsRequest("GET_PURCHASE_INFORMATION",
                        new String[] {intent.getStringExtra(Consts.NOTIFICATION_ID)}).runRequest();
            } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
        }
    };

    /** A request to the store, sent at once when bound, else once the service connects. */
    abstract class BillingRequest {
        /** false when the store's service can't be bound or the request can't be sent */
        boolean runRequest() {
            // Already connected: send at once instead of queueing.
            if (mService != null) {
                return runIfConnected();
            }
            // The bind succeeds before the connection exists, so the request is queued for
            // onServiceConnected; while that bind is pending, mBound stays true and later requests
            // are queued without binding again.
            if (bindToMarketBillingService()) {
                mPendingRequests.add(this);
                return true;
            }
            // The bind was refused: nothing is queued and the caller gets false.
            return false;
        }

        /**
         * Called only once mService is set. A negative id, as BILLING_RESPONSE_INVALID_REQUEST_ID,
         * means the request was answered inline or got no id, so nothing is kept to await a
         * broadcast.
         */
        boolean runIfConnected() {
            try {
                long requestId = run();
                if (requestId >= 0) {
                    mSentRequests.put(requestId, this);
                }
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed", e);
                // With mService cleared but mBound still true, later requests are queued without a
                // new bindService call and wait for onServiceConnected.
                mService = null;
                return false;
            }
        }

        /**
         * Every request carries the method name, API_VERSION and this app's package, so mContext
         * must already be set by setContext.
         */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /** Sends the request; returns the store's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
        abstract long run() throws RemoteException;

        /**
         * By default the answer is ignored; only RequestPurchase overrides this.
         */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    class CheckBillingSupported extends BillingRequest {
        @Override
        long run() throws RemoteException {
            // Answered inline: RESULT_OK (ordinal 0) is the only code that counts as supported,
            // and returning the invalid id keeps this request out of mSentRequests.
            Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            // A null payload leaves the key out of the bundle entirely.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (pendingIntent == null) {
                // the store refused the request outright: its code is the request's answer
                responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                // Already answered, so nothing is kept for a broadcast.
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The buy page is started on the observer's activity with an empty fill-in intent; the
            // purchase's code then arrives as a RESPONSE_CODE broadcast matched through
            // mSentRequests.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            // If the answer lacks a REQUEST_ID, the default -1 leaves the request untracked, and
            // no later response code for it reaches the observer.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Both inline refusals and broadcast codes end up in the observer's
            // onRequestPurchaseResponse.
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Restoring transactions is not asked for by the app; this is the type the observer names. */
    public class RestoreTransactions {
    }

    /** GET_PURCHASE_INFORMATION, with a nonce, or CONFIRM_NOTIFICATIONS of the given notifications. */
    class NotificationsRequest extends BillingRequest {
        private final String mMethod;
        private final String[] mNotifyIds;

        NotificationsRequest(String method, String[] notifyIds) {
            mMethod = method;
            mNotifyIds = notifyIds;
        }

        @Override
        long run() throws RemoteException {
            Bundle request = makeRequestBundle(mMethod);
            // Only GET_PURCHASE_INFORMATION carries a fresh random nonce; CONFIRM_NOTIFICATIONS
            // sends just the ids.
            if (mMethod.equals("GET_PURCHASE_INFORMATION")) {
                request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            }
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            // The returned id puts this request in mSentRequests; its RESPONSE_CODE broadcast only
            // removes it, since the default responseCodeReceived does nothing.
            return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Must run before any request or unbind, since binding, request bundles and unbind all use
     * mContext.
     */
    public void setContext(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    private boolean bindToMarketBillingService() {
        if (!mBound) {
            // setPackage limits the bind to the store's own package.
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
            // True here only means the bind started; mService arrives later, in
            // onServiceConnected.
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.e(TAG, "could not bind to the store's billing service");
            }
        }
        return mBound;
    }

    /** false when the store's billing service can't be bound */
    public boolean checkBillingSupported() {
        // true only says the request was sent or queued; the answer comes later through
        // ResponseHandler.checkBillingSupportedResponse.
        return new CheckBillingSupported().runRequest();
    }

    /** false when the request can't be sent */
    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    /**
     * Reads the orders of a PURCHASE_STATE_CHANGED broadcast, reports each one, and confirms
     * their notifications. There is no signature check: the app holds no key for one.
     */
    private void purchaseStateChanged(String signedData) {
        List<String> notifyIds = new ArrayList<>();
        try {
            // optJSONArray gives null for a missing "orders" key, which the loop condition treats
            // as no orders.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Orders without a notificationId are still reported, but they need no
                // confirmation.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                // An unknown purchaseState index becomes null through PurchaseState.valueOf, a
                // missing purchaseTime becomes 0 and a missing developerPayload null, while a
                // missing productId throws JSONException.
                ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optLong("purchaseTime"),
                        order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable purchase data", e);
            // A bad order stops the loop: the orders before it were already reported, but no
            // notification is confirmed, not even theirs.
            return;
        }
        if (!notifyIds.isEmpty()) {
            // One CONFIRM_NOTIFICATIONS covers every order of the broadcast; for example, orders
            // with ids a and b send NOTIFY_IDS [a, b].
            new NotificationsRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Drains the queue in the order the requests were made.
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.remove().runIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        // Both are cleared, so the next request binds anew.
        mService = null;
        mBound = false;
    }

    public void unbind() {
        // Must follow setContext; once the receiver is unregistered, later broadcasts go
        // unhandled, and the queued and sent requests stay in their collections.
        mContext.unregisterReceiver(mReceiver);
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
    }
}
