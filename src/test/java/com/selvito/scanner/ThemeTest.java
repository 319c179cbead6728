/*
 * Builds settings and prompt screens under the night qualifier and checks that the stored flags
 * win over the system mode. With no flag the screen is dark from night mode, the light flag makes
 * it light, and the dark flag makes it dark again even though the light flag is still set. A
 * prompt screen must take the dark theme and still resolve windowIsFloating, so it keeps its
 * floating dialog style.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.TypedValue;

import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.PromptActivity;
import com.selvito.scanner.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BaseActivity's theme choice: the dark flag, then the light flag, then the system's night mode; dialogs keep their kind. */
public class ThemeTest extends AppHarness {
    /**
     * Builds and sets up a new activity of the given type on each call, so its theme is chosen
     * from the flags as they stand then.
     */
    private static boolean dark(Class<? extends android.app.Activity> type) {
        return SettingsTest.isDark(Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get());
    }

    @Test
    @Config(qualifiers = "night")
    public void flagsComeBeforeTheSystemNightMode() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(dark(SettingsActivity.class));
        settings.setLightTheme(true);
        assertFalse(dark(SettingsActivity.class));
        settings.setDarkTheme(true);
        assertTrue(dark(SettingsActivity.class));
        android.app.Activity prompt = Robolectric.buildActivity(PromptActivity.class).setup().get();
        assertTrue(SettingsTest.isDark(prompt));
        TypedValue floating = new TypedValue();
        prompt.getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        assertTrue(floating.data != 0);
    }
}
