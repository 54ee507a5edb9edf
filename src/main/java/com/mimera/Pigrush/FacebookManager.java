/*
 * Publishes a post through the Facebook SDK's stream.publish dialog and keeps the login session
 * between runs. The constructor restores a saved access token and expiry from the activity's
 * private preferences. Callers set postDialogMessage, then call postDialog. Without a valid
 * session it starts authorization, and a successful login saves the new token and calls postDialog
 * again. Every outcome of the publish dialog clears the message.
 */
package com.mimera.Pigrush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookManager {
	
	private final String TAG = "Facebook";
	
	private Activity mainActivity;
	private String appId;
	private String[] permissions;
	private SharedPreferences mPrefs;
	public Facebook facebook;
	/**
	 * Sent as the post's attachment. While it is null or empty, postDialog opens no dialog even
	 * with a valid session.
	 */
	public String postDialogMessage;
		
	public FacebookManager(Activity activity, String appid, String[] perm) {
		mainActivity = activity;
		appId = appid;
		permissions = perm;
		facebook = new Facebook(appId);
		mPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
		String access_token = mPrefs.getString("fb_access_token", null);
		long expires = mPrefs.getLong("fb_access_expires", 0);
		// Missing keys read back as null and 0, so each value goes to the SDK only if an earlier
		// login saved it.
		if (access_token != null)
			facebook.setAccessToken(access_token);
		if (expires != 0)
			facebook.setAccessExpires(expires);
	}
	

	public void extendAccessToken() {
		// does nothing
	}
	
	private void auth() { // private, as this is never directly init on its own, only from postDialog()
		if (!facebook.isSessionValid()) {
			Log.d(TAG, "authorizing...");
			facebook.authorize(mainActivity, permissions, new Facebook.DialogListener() {
				@Override
				public void onCancel() {}
	
				@Override
				public void onComplete(Bundle values) {
					Log.d(TAG, "auth complete");
					// Uses the same keys the constructor reads, so later instances start with this
					// session.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("fb_access_token", facebook.getAccessToken());
					editor.putLong("fb_access_expires", facebook.getAccessExpires());
					editor.commit();
					// Resumes the pending post after login. Cancel and error callbacks only log,
					// so the post is dropped there.
					postDialog();
				} // end of onComplete
	
				@Override
				public void onFacebookError(FacebookError error) {
					Log.d(TAG, "auth: onFacebookError");
				}
	
				@Override
				public void onError(DialogError e) {
					Log.d(TAG, "auth: onError");
				}
			});
		}
	}
	
	public void postDialog() {
		if (!facebook.isSessionValid()) { // if it's not valid
			Log.d(TAG, "invalid session");
			auth();
		} else { // it's valid
			Log.d(TAG, "valid session!");
			if (postDialogMessage != null && !postDialogMessage.isEmpty()) {
				Log.d(TAG, "opening dialog");
				Bundle params = new Bundle();
				params.putString("user_message_prompt", "What's on your mind?");
				params.putString("action_links", "[{\"href\":\"http://www.game.example\",\"text\":\"Game.example\"}]");
				params.putString("attachment", postDialogMessage);
				facebook.dialog(mainActivity, "stream.publish", params, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						// Clearing the message in every callback means a later postDialog call
						// posts nothing until a new message is set.
						postDialogMessage = null;
						Log.d(TAG, "post complete");
					}

					@Override
					public void onCancel() {
						postDialogMessage = null;
					}

					@Override
					public void onError(DialogError error) {
						postDialogMessage = null;
					}

					@Override
					public void onFacebookError(FacebookError error) {
						postDialogMessage = null;
					}
				}); // end of facebook.dialog
			} // end of if strings are not empty
		} // end of else
	} // end of postDialog()

}
