/*
 * Test helper that prepares the Robolectric application as a device would. It grants the app's
 * permissions, then either serves the billing bind with StandInMarketBillingService or makes it
 * unbindable, launches the game activity and drains the main looper. Tests read results from
 * ShadowLog: logs and unityMessages return, in order, the texts logged under a tag.
 */
package com.mimera.Pigrush;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInMarketBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.stream.Collectors;

/** The Android host's part, as a device does it at install and launch, and what the game receives. */
final class Host {
    /**
     * Must equal Consts.MARKET_BILLING_SERVICE_ACTION, or declareActionUnbindable would not refuse
     * BillingService's bind.
     */
    static final String BILLING_BIND = "com.android.vending.billing.MarketBillingService.BIND";

    static ActivityController<PigrushActivity> launch(boolean storeBound) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                "com.android.vending.BILLING");
        if (storeBound) {
            // Later bindService calls connect to this service's binder under that component name.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "MarketBillingService"),
                    new StandInMarketBillingService(app));
        } else {
            shadowOf(app).declareActionUnbindable(BILLING_BIND);
        }
        // AsyncTasks run at once on the calling thread, so their results are in place by the time
        // launch returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<PigrushActivity> controller = Robolectric.buildActivity(PigrushActivity.class).setup();
        // Runs whatever setup posted to the main looper before the tests look at the activity.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages UnityPlayer.UnitySendMessage passed to the game, as "object.method(message)". */
    static List<String> unityMessages() {
        return logs("Unity");
    }

    /** The first view of that type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // Searches depth first, children in index order; for a view that isn't a ViewGroup, the
        // loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
