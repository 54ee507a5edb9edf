package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for Flurry's analytics agent: each call is written to the Android log (tag "Flurry"). */
public class FlurryAgent {
    static final String TAG = "Flurry";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.d(TAG, "logEvent " + eventName + " timed=" + timed);
    }

    public static AppCircle getAppCircle() {
        Log.d(TAG, "getAppCircle");
        return new AppCircle();
    }
}
