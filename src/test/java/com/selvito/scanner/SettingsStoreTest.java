/*
 * Checks SettingsStore's defaults and persistence. The first test reads fresh defaults and shows
 * that storing an empty string reads back as unset. The second test writes a value, changes the
 * version of the open SQLite database by reflection and builds a new store. That store must drop
 * the old data and still accept writes.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvito.scanner.core.SettingsStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** SettingsStore's rules: defaults, empty values deleted, and a database of another version started afresh. */
public class SettingsStoreTest extends AppHarness {
    @Test
    public void defaultsAndEmptyValuesReadAsUnset() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(settings.isMobileStreaming());
        assertFalse(settings.isDarkTheme() || settings.isLightTheme());
        assertEquals(0, settings.getLaunchCount());
        // An unset text setting reads as an empty string, and writing an empty string clears a
        // stored value back to that state.
        assertEquals("", settings.getRecentState());
        settings.setRecentState("{\"scanners\":[]}");
        settings.setRecentState("");
        assertEquals("", settings.getRecentState());
        settings.setMobileStreaming(false);
        assertFalse(settings.isMobileStreaming());
    }

    @Test
    public void databaseOfAnotherVersionIsStartedAfresh() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setLaunchCount(7);
        SQLiteDatabase database = ReflectionHelpers.getField(SettingsStore.getInstance(app), "database");
        // A version other than the store's own makes the next open start over, so the stored
        // launch count of 7 is lost.
        database.setVersion(20140101);
        database.close();
        // Clearing the static field forces getInstance to open the database again.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        SettingsStore settings = SettingsStore.getInstance(app);
        assertEquals(0, settings.getLaunchCount());
        settings.setLaunchCount(3);
        assertEquals(3, settings.getLaunchCount());
    }
}
