/*
 * Holds the action names, Bundle and broadcast keys, and numeric codes that BillingService and
 * ResponseHandler share for the store's billing protocol. The two enums map the store's integer
 * codes onto constants by ordinal, so the order of their constants is part of the protocol and
 * must not change.
 */
package com.dalmevia.google.pigrush;

/**
 * Names and codes of Google Play's in-app billing protocol, version 2.
 */
public class Consts {
    /** The states of an order, in the store's numbering. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** null for a state this protocol doesn't name */
        public static PurchaseState valueOf(int index) {
            // Index 0 gives PURCHASED, 1 CANCELED and 2 REFUNDED; any other, such as 3 or -1,
            // gives null, which purchaseStateChanged passes on to the observer unchanged.
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return null;
            }
            return values[index];
        }
    }

    /** The store's answers to a request, in the store's numbering. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Unlike PurchaseState, an unknown index falls back to RESULT_ERROR rather than null; 7
         * and -1 both give RESULT_ERROR, so callers never get null here.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * Sent under API_VERSION in every request bundle.
     */
    public static final int API_VERSION = 2;
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Broadcasts from the store
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // Extras of those broadcasts
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    // Keys of a request Bundle
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";

    // Keys of an answer Bundle
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * Returned by run for requests answered inline, and the default for a missing REQUEST_ID;
     * runIfConnected skips every negative id, so such requests are never kept for a broadcast.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
