/*
 * Runs on API 23 to check that dozing with the screen off sends the user home. That happens only
 * while an activity is stopped, and the test checks both a restarted and a stopped MainActivity.
 * The SDK level is changed through reflection before the Application's onCreate runs again, and it
 * is restored after the test. doze() raises the idle-mode broadcast and returns the next activity
 * start, or null.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.selvito.scanner.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** On API 23, an app left with the screen off goes to the home screen when the device dozes. */
public class DozeTest extends AppHarness {
    /**
     * Read when the test object is built, before the test overrides it, so the after method can
     * restore the real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // Build.VERSION.SDK_INT is static, so it must be set back for the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private Intent doze() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsDeviceIdleMode(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void dozeAfterScreenOffStopGoesHomeUnlessRestarted() {
        // Set before onCreate so the app's setup takes its API 23 path when run again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        RuntimeEnvironment.getApplication().onCreate();
        ActivityController<MainActivity> main = launchMain();
        // Clears the launch's own start so doze() sees only what the idle broadcast starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf((PowerManager) main.get().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        main.pause().stop();
        // The activity is restarted, so the later doze finds it in the foreground and starts
        // nothing.
        main.restart();
        assertNull(doze());

        main.stop();
        // Stopped again with the screen off, so the doze broadcast makes the app start the home
        // screen.
        Intent home = doze();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertEquals(true, home.hasCategory(Intent.CATEGORY_HOME));
    }
}
