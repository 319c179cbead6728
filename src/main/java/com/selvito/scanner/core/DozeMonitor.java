/*
 * Sends the user to the home screen when the device enters Doze idle mode, but only if an activity
 * last stopped while the screen was non-interactive. The lifecycle callbacks set a shared static
 * flag on activity start and stop, and the broadcast receiver reads and clears it when the
 * idle-mode change arrives. Every part runs only when SDK_INT equals M. register wires up both
 * pieces and must be given the Application.
 */
package com.selvito.scanner.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

public class DozeMonitor {

    /**
     * Guards against attaching duplicate callbacks and receivers when register is called again.
     */
    private static boolean registered;
    /**
     * True only between an activity stopping with the screen off and either the next activity
     * start or the first hide.
     */
    private static boolean hideWhenIdle;

    public synchronized static void register(Application application) {
        // Verify Application
        if (application == null) { throw new NullPointerException(); }

        // Ensure Android Version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
        // Together with the check above, limits the monitor to SDK_INT equal to M; on any other
        // level register does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { return; }

        // Already Registered
        if (registered) { return; }

        // Register Device Dozing Monitor
        application.registerActivityLifecycleCallbacks(new DozeActivityCallbacks());
        // The receiver is registered on the application and never unregistered here, so it stays
        // active for the life of the process.
        application.registerReceiver(new DozeReceiver(), new IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED"));

        // Set Registered
        registered = true;
    }

    private static class DozeActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        public DozeActivityCallbacks() {
            super();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Not Used
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Not Used
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Not Used
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Not Used
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Not Used
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Ensure Android Version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { return; }

            Logger.log("DozeMonitor - Activity Started");

            // Any activity coming to the foreground cancels a pending hide.
            hideWhenIdle = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Ensure Android Version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { return; }

            Logger.log("DozeMonitor - Activity Stopped");

            PowerManager power = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);

            if (power == null) { return; }

            // Arms the hide only when the screen was non-interactive as the activity stopped; an
            // activity stopped with the screen on leaves the flag false.
            hideWhenIdle = !power.isInteractive();

            if (hideWhenIdle) {
                Logger.log("DozeMonitor - Hiding When Idle");
            }
        }

    }

    private static class DozeReceiver extends BroadcastReceiver {

        public DozeReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ensure Android Version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { return; }

            // Check Doze Status
            PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            if (power == null) { return; }

            // The broadcast fires on both entering and leaving idle mode, so the current state is
            // read again here.
            if (power.isDeviceIdleMode()) {
                Logger.log("DozeMonitor - Dozing");

                if (hideWhenIdle) {
                    Logger.log("DozeMonitor - Hiding");

                    // Hide Application
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    // NEW_TASK is needed because startActivity is called from a receiver context
                    // rather than an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addCategory(Intent.CATEGORY_HOME);
                    // Starting the home activity brings the launcher to the front, leaving this
                    // app's task in the background.
                    context.startActivity(i);

                    // Don't Try To Hide Again
                    hideWhenIdle = false;
                }
            } else {
                Logger.log("DozeMonitor - Woke Up");
            }
        }

    }

}
