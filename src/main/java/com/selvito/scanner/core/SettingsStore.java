/*
 * Keeps app settings as name/value text rows in a single SQLite table, reached through one lazily
 * created instance per process. Typed getters and setters convert values through AppUtils helpers
 * and go through putProperty and getProperty, which treat an empty value as no row. The database
 * opens once in the constructor. When opening fails, for example because of a version mismatch,
 * the constructor deletes the file and starts over with an empty table, losing all stored
 * settings.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsStore {

    private static SettingsStore instance;
    private Context appContext;
    private SQLiteDatabase database;

    private SettingsStore(Context c) {
        // The application context is kept rather than the passed one, so the singleton does not
        // hold on to an activity.
        appContext = c.getApplicationContext();

        // Open Database
        SettingsDbHelper helper = new SettingsDbHelper();
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            // If the second open also fails, the exception propagates out of getInstance.
            helper.deleteDatabaseFile();
            database = helper.getWritableDatabase();
        }
    }

    private void putProperty(String name, String value) {
        if (name == null || name.length() <= 0) { return; }
        // Null or empty values delete the row, so a later read returns the getter's default.
        // Example: setRecentState("") removes recent_state and getRecentState then returns "".
        if (value != null && value.length() > 0) {
            // INSERT OR REPLACE relies on name being the primary key, so each name has at most one
            // row.
            execSql("INSERT OR REPLACE INTO properties (name, value) VALUES (?, ?)", name, value);
        } else {
            execSql("DELETE FROM properties WHERE name = ?", name);
        }
    }

    private void execSql(String sql, Object... args) {
        database.execSQL(sql, args);
    }

    public synchronized static SettingsStore getInstance(Context c) {
        if (instance == null) {
            // Only the first Context passed is used; later calls return the same instance whatever
            // they pass.
            instance = new SettingsStore(c);
        }
        return instance;
    }

    private String getProperty(String name, String defValue) {
        if (name == null || name.length() <= 0) { return defValue; }
        Cursor cursor = query("SELECT value FROM properties WHERE name = ?", name);
        try {
            // A missing row or a NULL value both yield defValue, and the cursor is closed on every
            // path.
            if (cursor.moveToNext()) {
                if (cursor.isNull(0) == false) {
                    return cursor.getString(0);
                }
            }
            return defValue;
        } finally {
            cursor.close();
        }
    }

    private Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    public synchronized void setLaunchCount(int launchCount) {
        putProperty("launch_count", AppUtils.intToString(launchCount));
    }

    public synchronized void setLightTheme(boolean lightTheme) {
        putProperty("light_theme", AppUtils.booleanToString(lightTheme));
    }

    public synchronized void setMainTab(int mainTab) {
        putProperty("main_tab", AppUtils.intToString(mainTab));
    }

    public synchronized void setMobileStreaming(boolean mobileStreaming) {
        putProperty("mobile_streaming", AppUtils.booleanToString(mobileStreaming));
    }

    public synchronized void setRatingRequest(int ratingRequest) {
        putProperty("rating_request", AppUtils.intToString(ratingRequest));
    }

    public synchronized void setRecentState(String state) {
        putProperty("recent_state", state);
    }

    public synchronized void setSearchState(String state) {
        putProperty("search_state", state);
    }

    public synchronized void setSleepTimer(long sleepTimer) {
        putProperty("sleep_timer", AppUtils.longToString(sleepTimer));
    }

    public synchronized void setUpdatePrompt(long updatePrompt) {
        putProperty("update_prompt", AppUtils.longToString(updatePrompt));
    }

    public synchronized int getAppVersion() {
        // An absent row gives an empty string, which is handed to the parser together with the
        // fallback 0.
        return AppUtils.parseByteSizeIntOr(getProperty("app_version", ""), 0);
    }

    public synchronized String getAudioEffects() {
        return getProperty("audio_effects", "");
    }

    public synchronized String getBrowseState() {
        return getProperty("browse_state", "");
    }

    public synchronized boolean isDarkTheme() {
        // dark_theme and light_theme are separate rows, so both can read true, or both false, at
        // the same time.
        return AppUtils.parseBooleanOr(getProperty("dark_theme", ""), false);
    }

    public synchronized long getInterstitialFailed() {
        return AppUtils.parseByteSizeLongOr(getProperty("interstitial_failed", ""), 0);
    }

    public synchronized long getInterstitialShown() {
        return AppUtils.parseByteSizeLongOr(getProperty("interstitial_shown", ""), 0);
    }

    public synchronized int getLaunchCount() {
        return AppUtils.parseByteSizeIntOr(getProperty("launch_count", ""), 0);
    }

    public synchronized boolean isLightTheme() {
        return AppUtils.parseBooleanOr(getProperty("light_theme", ""), false);
    }

    public synchronized int getMainTab() {
        return AppUtils.parseByteSizeIntOr(getProperty("main_tab", ""), 0);
    }

    public synchronized boolean isMobileStreaming() {
        // Unlike the other flags, mobile streaming defaults to true when nothing is stored.
        return AppUtils.parseBooleanOr(getProperty("mobile_streaming", ""), true);
    }

    public synchronized int getRatingRequest() {
        return AppUtils.parseByteSizeIntOr(getProperty("rating_request", ""), 0);
    }

    public synchronized String getRecentState() {
        return getProperty("recent_state", "");
    }

    public synchronized String getSearchState() {
        return getProperty("search_state", "");
    }

    public synchronized long getSleepTimer() {
        return AppUtils.parseByteSizeLongOr(getProperty("sleep_timer", ""), 0);
    }

    public synchronized long getUpdatePrompt() {
        return AppUtils.parseByteSizeLongOr(getProperty("update_prompt", ""), 0);
    }

    public synchronized void setAppVersion(int appVersion) {
        putProperty("app_version", AppUtils.intToString(appVersion));
    }

    public synchronized void setAudioEffects(String state) {
        putProperty("audio_effects", state);
    }

    public synchronized void setBrowseState(String state) {
        putProperty("browse_state", state);
    }

    public synchronized void setDarkTheme(boolean enabled) {
        putProperty("dark_theme", AppUtils.booleanToString(enabled));
    }

    public synchronized void setInterstitialFailed(long interstitialFailed) {
        putProperty("interstitial_failed", AppUtils.longToString(interstitialFailed));
    }

    public synchronized void setInterstitialShown(long interstitialShown) {
        putProperty("interstitial_shown", AppUtils.longToString(interstitialShown));
    }

    private class SettingsDbHelper extends SQLiteOpenHelper {

        public SettingsDbHelper() {
            // The last argument is the schema version, compared against the version stored in the
            // file when the database opens.
            super(appContext, "app.db", null, 20150701);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
            if (oldversion != newversion) {
                // Throwing here makes getWritableDatabase fail, which the constructor handles by
                // deleting the file and reopening, so an upgrade resets all settings rather than
                // migrating them.
                throw new SQLiteException();
            }
        }

        public boolean deleteDatabaseFile() {
            // Returns false if the file was absent or could not be removed; the caller ignores the
            // result and retries the open either way.
            return appContext.getDatabasePath("app.db").delete();
        }

    }

}
