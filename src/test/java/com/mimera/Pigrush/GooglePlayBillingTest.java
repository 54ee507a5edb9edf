/*
 * Robolectric tests of purchases through Google Play's billing service, served by
 * StandInMarketBillingService when Host.launch(true) binds it. Each purchase launches a fresh
 * activity, idles the looper and reads the Unity messages. The last test launches without the
 * service and checks the dialogs shown in its place.
 */
package com.mimera.Pigrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.StandInMarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    private static PigrushActivity purchase(String sku) {
        PigrushActivity activity = Host.launch(true).get();
        activity.PurchaseItem(sku);
        Host.idle();
        return activity;
    }

    @Test
    public void paidPurchaseIsConfirmed() {
        // Marked paid before the purchase, so the buy page's outcome confirms the order.
        StandInMarketBillingService.markPaid("gold_pack");
        PigrushActivity activity = purchase("gold_pack");
        // The buy page started from the service's pending intent has action
        // com.android.vending.billing.BUY.
        assertEquals("com.android.vending.billing.BUY", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderConfirmed(gold_pack)"));
    }

    @Test
    public void unpaidPurchaseIsCanceledAndEmptyItemFails() {
        // An unmarked SKU ends in UserCanceled and an empty one in PurchaseOrderFailed.
        purchase("silver_pack");
        assertTrue(Host.unityMessages().contains("ManagerObject.UserCanceled()"));
        purchase("");
        assertTrue(Host.unityMessages().contains("ManagerObject.PurchaseOrderFailed()"));
    }

    @Test
    public void withoutTheStoreTheDialogsShowAndPurchasesAreCanceled() {
        Locale before = Locale.getDefault();
        // The default locale is global, so it is restored in finally; Canadian French must give
        // hl=fr and gl=ca in the help link.
        Locale.setDefault(Locale.CANADA_FRENCH);
        try {
            PigrushActivity activity = Host.launch(false).get();
            // With the billing action unbindable, launch shows the cannot-connect dialog, whose
            // title is read from the app's string resource.
            AlertDialog cannotConnect = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(activity.getResources().getIdentifier("cannot_connect_title", "string",
                    activity.getPackageName())), shadowOf(cannotConnect).getTitle().toString());
            // The negative button opens a help page whose URL ends with the locale's language and
            // country.
            cannotConnect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.idle();
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, help.getAction());
            assertTrue(help.getDataString(), help.getDataString().endsWith("hl=fr&gl=ca"));

            activity.PurchaseItem("gold_pack");
            // Without the service, a purchase shows "Purchases not supported" and the game
            // receives UserCanceled.
            assertEquals("Purchases not supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(Host.unityMessages().contains("ManagerObject.UserCanceled()"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
