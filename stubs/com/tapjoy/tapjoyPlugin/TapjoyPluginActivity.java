package com.tapjoy.tapjoyPlugin;

import android.app.Activity;

/** Stand-in for Tapjoy's Unity plugin activity: a plain Activity. */
public class TapjoyPluginActivity extends Activity {
}
