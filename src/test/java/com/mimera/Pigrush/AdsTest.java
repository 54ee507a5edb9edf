/*
 * Robolectric tests of the game activity's ad calls, each launching through Host with the store
 * bound. They check where the banner's layout rules and margins place it, that interstitial
 * dialogs appear only in the main scene, and what lines are logged under the ChartBoost and Flurry
 * tags. endFade advances the main looper's clock so that delayed fade steps finish before
 * positions are read.
 */
package com.mimera.Pigrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static boolean atTopCenter(MoPubView ad) {
        int[] rules = ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
        // Both rules must be set; RelativeLayout stores a set rule as a non-zero value.
        return rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rules[RelativeLayout.CENTER_IN_PARENT] != 0;
    }

    private static boolean offScreen(PigrushActivity activity, MoPubView ad) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        // The hidden position: margins equal to the display's width and height put the banner past
        // its bottom-right corner.
        return params.leftMargin == activity.getWindowManager().getDefaultDisplay().getWidth()
                && params.topMargin == activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    private static void endFade() {
        // On the paused main looper, this runs every task that falls due within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void bannerIsCreatedOffScreenShownAtTopCenterAndHiddenAgain() {
        PigrushActivity activity = Host.launch(true).get();
        // ShowAd and HideAd before CreateAd must not add any banner.
        activity.ShowAd();
        activity.HideAd();
        assertNull(Host.find(activity.getWindow().getDecorView(), MoPubView.class));

        activity.CreateAd();
        MoPubView ad = Host.find(activity.getWindow().getDecorView(), MoPubView.class);
        assertEquals("Ad", ad.getText().toString());
        assertTrue(offScreen(activity, ad));
        activity.ShowAd();
        assertTrue(atTopCenter(ad));
        endFade();
        activity.HideAd();
        // Hiding takes effect only when the fade ends, so right after HideAd the banner still sits
        // at top center.
        assertTrue(atTopCenter(ad));
        endFade();
        assertTrue(offScreen(activity, ad));
    }

    @Test
    public void interstitialShowsOnlyInMainSceneAndBringsTheBannerBack() {
        PigrushActivity activity = Host.launch(true).get();
        activity.CreateAd();
        activity.ShowAd();
        MoPubView ad = Host.find(activity.getWindow().getDecorView(), MoPubView.class);
        // CurrentScene is static and can carry over from earlier tests, so it is cleared; neither
        // a null scene nor MAIN_MENU may show an interstitial.
        PigrushActivity.CurrentScene = null;
        activity.ShowInterstitial();
        assertNull(ShadowDialog.getLatestDialog());
        activity.OpenedScene(PigrushActivity.GameScene.MAIN_MENU);
        activity.ShowInterstitial();
        assertNull(ShadowDialog.getLatestDialog());

        activity.OpenedScene(PigrushActivity.GameScene.MAIN_VIEW);
        // OpenedScene(MAIN_VIEW) sets the static CurrentScene to "main".
        assertEquals("main", PigrushActivity.CurrentScene);
        activity.ShowInterstitial();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        endFade();
        // While the interstitial shows, the banner is moved off screen; dismissing the dialog
        // brings it back to top center.
        assertTrue(offScreen(activity, ad));
        interstitial.dismiss();
        Host.idle();
        assertTrue(atTopCenter(ad));
    }

    @Test
    public void cacheInterstitialAsksOnceUntilOneIsDisplayed() {
        PigrushActivity activity = Host.launch(true).get();
        activity.CacheInterstitial();
        activity.CacheInterstitial();
        // A second cache call before any interstitial is displayed must not request again.
        assertEquals(1, Collections.frequency(Host.logs("ChartBoost"), "interstitial requested"));
        activity.OpenedScene(PigrushActivity.GameScene.MAIN_VIEW);
        activity.ShowInterstitial();
        // After ShowInterstitial, the next cache call requests again, for two requests in all.
        activity.CacheInterstitial();
        assertEquals(2, Collections.frequency(Host.logs("ChartBoost"), "interstitial requested"));
    }

    @Test
    public void flurryEventsAndCatalogReachTheAgent() {
        PigrushActivity activity = Host.launch(true).get();
        activity.FlurryLogEvent("level_complete");
        activity.FlurryOpenCatalog("main_hook");
        activity.FlurryOpenCatalog("menu_hook");
        assertTrue(Host.logs("Flurry").contains("logEvent level_complete timed=true"));
        assertTrue(Host.logs("Flurry").contains("openCatalog menu_hook"));
        // Two catalog opens fetch the app circle only once, and the later hook still reaches the
        // agent.
        assertEquals(1, Collections.frequency(Host.logs("Flurry"), "getAppCircle"));
    }
}
