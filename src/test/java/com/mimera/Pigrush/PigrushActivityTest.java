/*
 * Checks under Robolectric what a launch of the activity sets up, and what the calls it exposes
 * produce: the store chosen from the package name, the device id, the ad, analytics and Unity
 * hooks, sharing, dialogs, connectivity and the serializer. Most tests start from
 * Host.launch(true) and read their results from Robolectric shadows or from the Android log by
 * tag, where the stubs write what they were asked to do. Static state such as TargetPlatform's
 * package name, Store and DeviceId is set by the calls each test makes itself.
 */
package com.mimera.Pigrush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Google Play flavor's launch and the calls that both flavors share. */
@RunWith(RobolectricTestRunner.class)
public class PigrushActivityTest {
    @Test
    public void launchSetsUpGooglePlayAndLifecycleReleasesIt() {
        // Gives the secure settings an ANDROID_ID before launch; the device id read back after
        // launch is expected to equal it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        ActivityController<PigrushActivity> controller = Host.launch(true);
        PigrushActivity activity = controller.get();
        assertEquals(TargetPlatform.StoreType.GooglePlay, TargetPlatform.Store);
        assertEquals("com.dalmevia.google.pig_rush", TargetPlatform.getPackageName());
        assertEquals("device-1", TargetPlatform.getDeviceId());
        assertNotNull(activity.chartBoost);
        // Launch is checked through the lines the stubs log: ChartBoost writes "install", and
        // FlurryAgent writes "onStartSession " followed by the key it was given.
        assertTrue(Host.logs("ChartBoost").contains("install"));
        assertTrue(Host.logs("Flurry").contains("onStartSession " + PigrushActivity.GOOGLEPLAY_FLURRY_ID));
        assertTrue(Host.logs(PigrushActivity.TAG).contains("supported: true"));
        assertEquals("ManagerObject.userCancel()", Host.unityMessages().get(0));

        activity.CreateAd();
        // The banner is found before teardown so that the test can check afterwards that it was
        // detached from its parent.
        MoPubView ad = Host.find(activity.getWindow().getDecorView(), MoPubView.class);
        // Runs the rest of the lifecycle; the checks after it expect the Flurry session ended, the
        // banner removed from its parent, which is what MoPubView.destroy does in the stub, and a
        // service connection unbound.
        controller.pause().stop().destroy();
        assertTrue(Host.logs("Flurry").contains("onEndSession"));
        assertNull(ad.getParent());
        // A non-empty list shows that the activity unbound a service connection it had made during
        // its life.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void storeIsChosenByPackageNameOnly() {
        // Setting the package name alone is enough to change Store: the Amazon name maps to
        // Amazon, and both Google spellings, pig_rush and pigrush, map to GooglePlay.
        TargetPlatform.setPackageName("com.dalmevia.amazon.pigrush");
        assertEquals(TargetPlatform.StoreType.Amazon, TargetPlatform.Store);
        TargetPlatform.setPackageName("com.dalmevia.google.pig_rush");
        assertEquals(TargetPlatform.StoreType.GooglePlay, TargetPlatform.Store);
        TargetPlatform.setPackageName("com.dalmevia.google.pigrush");
        assertEquals(TargetPlatform.StoreType.GooglePlay, TargetPlatform.Store);
        TargetPlatform.DeviceId = null;
        // A null device id reads back as the empty string rather than as null.
        assertEquals("", TargetPlatform.getDeviceId());
    }

    @Test
    public void serializerRoundTripsAndGivesNullOnBadBytes() {
        String[] scores = {"pig", "rush"};
        // A String array comes back from a serialize and deserialize round trip equal element by
        // element.
        assertArrayEquals(scores, (String[]) SerializerClass.deserializeObject(SerializerClass.serializeObject(scores)));
        // Three arbitrary bytes are not a serialized object, and deserializeObject answers them
        // with null rather than throwing.
        assertNull(SerializerClass.deserializeObject(new byte[] {1, 2, 3}));
    }

    @Test
    public void shareItOpensTheChooserWithTheText() {
        PigrushActivity activity = Host.launch(true).get();
        activity.ShareIt("I scored 10");
        // ShareIt starts a chooser that wraps a plain-text ACTION_SEND intent carrying the text,
        // so the next started activity is that chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I scored 10", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showDialogShowsTitleAndMessageWithOk() {
        PigrushActivity activity = Host.launch(true).get();
        // The argument is split on semicolons: the first part becomes the title, the second the
        // message, and any further part is expected not to appear.
        activity.ShowDialog("Level up;You reached level 2;ignored");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level up", shadowOf(dialog).getTitle().toString());
        assertEquals("You reached level 2", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void isOnlineWhileConnectedOrConnecting() {
        PigrushActivity activity = Host.launch(true).get();
        // Robolectric's default active network is connected, so the activity starts out online.
        assertTrue(activity.isOnline());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // A network that is still connecting already counts as online.
        assertTrue(activity.isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(activity.isOnline());
        // Null stands for having no active network at all, which also counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.isOnline());
    }
}
