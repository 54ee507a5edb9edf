/*
 * Runs the activity's launch once with the Android log on standard output; it asserts nothing, so
 * it fails only if launching throws.
 */
package com.mimera.Pigrush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches PigrushActivity under Robolectric, the Android host, in the flavor of the
 * surefire run, with the app's log printed to the console (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Set before launching so the log lines written during startup also reach the console.
        ShadowLog.stream = System.out;
        Host.launch(true);
    }
}
