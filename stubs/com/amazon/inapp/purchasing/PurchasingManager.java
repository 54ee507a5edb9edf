package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing SDK: no Amazon client or store is here. It drives the
 * registered observer as the SDK does, every callback posted on the main thread, and answers
 * every purchase unpaid (FAILED) unless a test's own call to markPaid marked that sku paid.
 */
public final class PurchasingManager {
    private static final String CUSTOMER = "stand-in-customer";
    private static final Map<String, Item.ItemType> paidSkus = new HashMap<>();
    private static final Set<String> entitledBought = new LinkedHashSet<>();
    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    /** For tests only: lets a purchase of this sku succeed, as an item of this type. */
    public static void markPaid(String sku, Item.ItemType itemType) {
        paidSkus.put(sku, itemType);
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        // Always reports sandbox mode, where the SDK passes whether the app really runs in
        // sandbox.
        post(() -> observer.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        // Always succeeds with the fixed CUSTOMER id, where the SDK can answer FAILED.
        post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, CUSTOMER)));
        return requestId;
    }

    /**
     * The offset is ignored and no sku is ever revoked: every call lists all entitled skus bought
     * so far, where the SDK pages from the given offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final Set<Receipt> receipts = new LinkedHashSet<>();
        for (String sku : entitledBought) {
            receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
        }
        post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, CUSTOMER,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
                Collections.<String>emptySet())));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        final Item.ItemType itemType = paidSkus.get(sku);
        final PurchaseResponse response;
        if (sku == null || sku.isEmpty()) {
            response = new PurchaseResponse(CUSTOMER, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
        } else if (itemType == null) {
            response = new PurchaseResponse(CUSTOMER, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        } else if (itemType == Item.ItemType.ENTITLED && !entitledBought.add(sku)) {
            response = new PurchaseResponse(CUSTOMER, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED,
                    new Receipt(sku, itemType));
        } else {
            response = new PurchaseResponse(CUSTOMER, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                    new Receipt(sku, itemType));
        }
        post(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++lastRequestId);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (observer != null) {
                callback.run();
            }
        });
    }
}
