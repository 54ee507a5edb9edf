package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for Flurry's AppCircle: opening the catalog is written to the Android log. */
public class AppCircle {
    public void openCatalog(Context context, String hook) {
        Log.d(FlurryAgent.TAG, "openCatalog " + hook);
    }
}
