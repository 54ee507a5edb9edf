/*
 * Robolectric tests of posting to the Facebook stream from the game activity. The first test plays
 * the whole login: it takes the intent the activity starts for a result and runs the SDK's
 * LoginActivity with it. It then feeds that activity's web view a redirect carrying a token and
 * returns the result to the game activity. After that the token must be saved in the activity's
 * preferences and the post dialog must load its URL. The other tests cover a cancelled login and a
 * token already saved.
 */
package com.mimera.Pigrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.android.FbDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The tests look for this JSON percent-encoded in the dialog's URL, where { becomes %7B, "
     * becomes %22, : becomes %3A and a space becomes %20.
     */
    private static final String ATTACHMENT = "{\"name\":\"Pig Rush\"}";

    private static String postDialogUrl() {
        FbDialog dialog = (FbDialog) ShadowDialog.getLatestDialog();
        // The post dialog's WebView keeps the last URL it loaded, which carries the attachment and
        // the token.
        return shadowOf(Host.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void firstPostLogsInThenOpensThePostDialog() {
        PigrushActivity activity = Host.launch(true).get();
        activity.FBStreamPublish(ATTACHMENT);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Facebook's login page, played in the SDK's login dialog: its redirect with a token
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, login.intent);
        // Sets the game's package as the caller, as a device would for an activity started for a
        // result.
        shadowOf(loginController.get()).setCallingPackage(activity.getPackageName());
        loginController.setup();
        WebView page = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success?access_token=TOKEN123&expires_in=3600");
        Host.idle();
        // the host hands LoginActivity's result back
        shadowOf(activity).receiveResult(login.intent, shadowOf(loginController.get()).getResultCode(),
                shadowOf(loginController.get()).getResultIntent());
        Host.idle();

        assertEquals("TOKEN123", activity.getPreferences(Context.MODE_PRIVATE).getString("fb_access_token", null));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getLong("fb_access_expires", 0) > System.currentTimeMillis());
        String url = postDialogUrl();
        assertTrue(url, url.contains("stream.publish?attachment=%7B%22name%22%3A%22Pig%20Rush%22%7D"));
        assertTrue(url, url.contains("access_token=TOKEN123"));
    }

    @Test
    public void cancelledLoginOpensNoDialog() {
        PigrushActivity activity = Host.launch(true).get();
        activity.FBStreamPublish(ATTACHMENT);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        // No post dialog follows a cancelled login.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedSessionPostsAtOnceUnlessTheMessageIsEmpty() {
        ActivityController<PigrushActivity> controller = Host.launch(true);
        PigrushActivity activity = controller.get();
        // A token valid for another hour (3600_000 ms) lets posting skip the login.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("fb_access_token", "SAVED")
                .putLong("fb_access_expires", System.currentTimeMillis() + 3600_000).commit();
        activity.FBStreamPublish("");
        // An empty attachment opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        activity.FBStreamPublish(ATTACHMENT);
        // With a saved session, no login activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(postDialogUrl().contains("attachment=%7B%22name%22%3A%22Pig%20Rush%22%7D&access_token=SAVED"));
        // Pausing and resuming runs the token extension, which must leave the saved token in
        // place.
        controller.pause().resume(); // the token extension on resume keeps the session
        assertEquals("SAVED", activity.getPreferences(Context.MODE_PRIVATE).getString("fb_access_token", null));
    }
}
