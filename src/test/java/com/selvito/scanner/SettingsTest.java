/*
 * Opens the settings screen from the main menu and checks each setting end to end. The theme
 * buttons must change both the stored flags and the theme that this screen and a newly launched
 * main screen resolve. Turning mobile streaming off on a mobile network must stop the engine and
 * block a new play. The store and privacy buttons must start view intents, and the screen must
 * finish after sitting idle. After each theme switch the test reads controller.get() again, so its
 * checks see whatever activity the controller holds at that point.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Settings for the theme, mobile streaming and the store and privacy links; the screen closes when idle. */
public class SettingsTest extends AppHarness {
    /**
     * Resolves isLightTheme against the activity's current theme and treats data 0 as dark. A
     * theme that doesn't define the attribute leaves the fresh TypedValue at 0, so it also counts
     * as dark.
     */
    static boolean isDark(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data == 0;
    }

    /**
     * Opens settings as a user would, through the main menu button and its "Settings" item, and
     * returns the controller that follow gives for the SettingsActivity started from main.
     */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.main_activity_menu_button).performClick();
        clickMenuItem("Settings");
        return follow(main, SettingsActivity.class);
    }

    @Test
    public void themeStreamingLinksAndIdleTimeout() throws Exception {
        MainActivity main = launchMain().get();
        ActivityController<SettingsActivity> controller = openSettings(main);
        SettingsActivity settings = controller.get();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.settings_activity_version_text)).getText().toString());
        // Nothing has been chosen yet and no night qualifier is set, so the screen must start
        // light.
        assertFalse(isDark(settings));

        settings.findViewById(R.id.settings_activity_dark_theme_button).performClick();
        // Idling 500 ms of main-looper time lets anything the click posted run before the flag and
        // the theme are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(SettingsStore.getInstance(settings).isDarkTheme());
        assertTrue(isDark(controller.get()));
        // A newly launched main screen must also come up dark, so the choice has to be stored and
        // not only applied to this screen.
        assertTrue(isDark(launchMain().get()));
        controller.get().findViewById(R.id.settings_activity_light_theme_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(isDark(controller.get()));
        assertTrue(SettingsStore.getInstance(settings).isLightTheme());
        controller.get().findViewById(R.id.settings_activity_system_theme_button).performClick();
        // The system choice must clear both flags. This is checked before idling, so the store has
        // to change on the click itself.
        assertFalse(SettingsStore.getInstance(settings).isLightTheme() || SettingsStore.getInstance(settings).isDarkTheme());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settings = controller.get();

        MediaEngine engine = MediaEngine.getInstance(settings);
        // A stream is loaded and playing before the switch, so turning mobile streaming off has
        // something to stop. setNetwork makes the active network mobile first.
        engine.loadMedia("http://streams.example/stream/aurora-fire", scanner("Aurora Fire Rescue", "http://streams.example/stream/aurora-fire"));
        engine.playMedia();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        settings.findViewById(R.id.settings_activity_mobile_streaming_button).performClick();
        assertFalse(SettingsStore.getInstance(settings).isMobileStreaming());
        assertFalse(engine.isActive());
        // Once the setting is off, a new play on the mobile network is refused and leaves this
        // message instead of starting.
        engine.playMedia();
        assertFalse(engine.isActive());
        assertEquals("Streaming over mobile networks is turned off in settings.", engine.getErrorMessage());

        settings.findViewById(R.id.settings_activity_market_button).performClick();
        assertEquals("market://details?id=com.selvito.scanner", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settings_activity_privacy_button).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.app_privacy), privacy.getDataString());

        // The screen must still be open after 119 more idle seconds and finishing after one more.
        // That places the idle timeout in that last second, about two minutes after the countdown
        // last started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(settings.isFinishing());
    }
}
