/*
 * Launches MainActivity through the harness and checks its first screen: the tab titles and the
 * Browse prompt, the hidden mini player bar, and that the menu's Settings item starts
 * SettingsActivity.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selvito.scanner.core.Application;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The launcher starts the Application and MainActivity with its tabs, bar and menu. */
public class LaunchTest extends AppHarness {
    @Test
    public void launchShowsTabsHidesMiniPlayerAndMenuOpensSettings() {
        // Confirms that the test runtime built the app's own Application subclass from the
        // manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        MainActivity main = launchMain().get();
        assertTrue(texts(main.findViewById(android.R.id.content)).containsAll(Arrays.asList("Browse", "Recent", "Tap to find scanners near you")));
        // Nothing has been loaded into the engine yet, so the mini player bar must be GONE.
        assertEquals(View.GONE, main.findViewById(R.id.media_fragment_open_button).getVisibility());

        main.findViewById(R.id.main_activity_menu_button).performClick();
        clickMenuItem("Settings");
        follow(main, SettingsActivity.class);
    }
}
