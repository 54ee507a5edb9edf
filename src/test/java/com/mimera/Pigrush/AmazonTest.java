/*
 * Robolectric tests of the game activity in its Amazon flavor, launched with the Google billing
 * bind made unbindable. They drive purchases through PurchasingManager.markPaid, then check the
 * lines logged under Amazon-IAP and the Unity messages the game receives. purchase idles the main
 * looper after PurchaseItem, so the store's answer is handled before anything is asserted.
 */
package com.mimera.Pigrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The Amazon flavor (surefire's amazon execution). */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private static PigrushActivity purchase(PigrushActivity activity, String sku) {
        activity.PurchaseItem(sku);
        Host.idle();
        return activity;
    }

    @Test
    public void launchRegistersTheObserverAndAsksForPurchaseUpdates() {
        ActivityController<PigrushActivity> controller = Host.launch(false);
        PigrushActivity activity = controller.get();
        // The launch selects the Amazon store and that store's package name.
        assertEquals(TargetPlatform.StoreType.Amazon, TargetPlatform.Store);
        assertEquals("com.dalmevia.amazon.pigrush", TargetPlatform.getPackageName());
        assertTrue(Host.logs("Flurry").contains("onStartSession " + PigrushActivity.AMAZON_FLURRY_ID));
        assertTrue(Host.logs("Amazon-IAP").contains("IdRequestStatus:SUCCESSFUL"));
        assertTrue(Host.logs("Amazon-IAP").contains("PurchaseUpdatesRequestStatus:SUCCESSFUL"));
        // The first message sent to the game is a userCancel call.
        assertEquals("ManagerObject.userCancel()", Host.unityMessages().get(0));
        // This flavor creates no ChartBoost object, and CreateAd adds no banner.
        assertNull(activity.chartBoost);
        activity.CreateAd();
        assertNull(Host.find(activity.getWindow().getDecorView(), MoPubView.class));
        // Pausing and stopping the activity ends the Flurry session.
        controller.pause().stop();
        assertTrue(Host.logs("Flurry").contains("onEndSession"));
    }

    @Test
    public void paidConsumableIsConfirmed() {
        // Marked paid before launch, so the purchase succeeds.
        PurchasingManager.markPaid("carrots", Item.ItemType.CONSUMABLE);
        purchase(Host.launch(false).get(), "carrots");
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderConfirmed(carrots)"));
    }

    @Test
    public void unpaidAndEmptySkusFail() {
        PigrushActivity activity = purchase(Host.launch(false).get(), "truffles");
        // An unmarked SKU fails and the game receives PurchaseOrderFailed; an empty SKU is then
        // rejected as INVALID_SKU.
        assertTrue(Host.logs("Amazon-IAP").contains("FAILED"));
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderFailed()"));
        purchase(activity, "");
        assertTrue(Host.logs("Amazon-IAP").contains("INVALID_SKU"));
    }

    @Test
    public void entitledSkuIsRestoredOnRelaunchAndConfirmedWhenBoughtAgain() {
        PurchasingManager.markPaid("golden_pig", Item.ItemType.ENTITLED);
        purchase(Host.launch(false).get(), "golden_pig");
        assertTrue(Host.logs("Amazon-IAP").contains("SUCCESSFUL ENTITLED : golden_pig"));
        // Clearing the logs also clears the Unity messages, so the relaunch's assertions see only
        // its own lines.
        ShadowLog.clear();

        PigrushActivity relaunched = Host.launch(false).get();
        // The entitlement bought before comes back in the relaunch's purchase updates and is
        // confirmed to the game without a new purchase.
        assertTrue(Host.logs("Amazon-IAP").contains("PurchaseUpdates SUCCESSFUL ENTITLED : golden_pig"));
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderConfirmed(golden_pig)"));
        ShadowLog.clear();

        purchase(relaunched, "golden_pig");
        // Buying an owned entitled SKU again is answered ALREADY_ENTITLED, which the game still
        // receives as a confirmed order.
        assertTrue(Host.logs("Amazon-IAP").contains("ALREADY_ENTITLED success: golden_pig"));
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderConfirmed(golden_pig)"));
    }
}
