/*
 * Reports whether a newer build of this app is known, using version codes cached in private
 * SharedPreferences, and refreshes that cache in the background. isUpdateAvailable answers from
 * the cache at once, then calls scheduleCheck. scheduleCheck starts at most one worker thread,
 * which downloads a JSON list, stores each app's versionCode and versionName, and records the time
 * of success. Attempts are throttled to one per hour, and no new check starts within 24 hours of a
 * success. preferences and updateThread are shared statics: isUpdateAvailable must run first
 * because it sets preferences, and the worker clears updateThread under the class lock when it
 * ends.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Update checker.
public class UpdateChecker {

	// Is an app update available?
	public static synchronized boolean isUpdateAvailable(Context context, String packageEnvironment) {
		if (context == null)
			return false;

		context = context.getApplicationContext();
		// The preferences are held in a static field, so they are opened from the application
		// context rather than from the caller.
		if (preferences == null)
			preferences = context.getSharedPreferences("UpdateChecker", Context.MODE_PRIVATE);

		String appPackage = context.getPackageName();
		// If the package lookup fails, MAX_VALUE makes the final comparison false, so no update is
		// reported.
		int currentVersionCode = Integer.MAX_VALUE;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackage, 0);
			currentVersionCode = packageInfo.versionCode;
		}
		catch (Exception ex) {}

		// A non-empty environment becomes a key suffix: "beta" gives "versionCode-<package>-beta",
		// which matches only if the downloaded list has that exact package value.
		if (packageEnvironment == null)
			packageEnvironment = "";
		else if (packageEnvironment.length() > 0)
			packageEnvironment = "-" + packageEnvironment;

		String key = "versionCode-" + appPackage + packageEnvironment;
		// This is 0 until a check has succeeded, so no update is reported before then.
		int latestVersionCode = preferences.getInt(key, 0);

		// This runs while the synchronized method holds the class lock; a refresh started here
		// affects only later calls.
		scheduleCheck();
		return (currentVersionCode < latestVersionCode);
	}

	static void runCheck() {
		saveAppVersions();
	}

	// Download a file from the internet.
	private static String download(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
		try {
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setUseCaches(false);

			// Any status other than 200 becomes an IOException, which saveAppVersions swallows.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
				throw new IOException(responseCode + " " + connection.getResponseMessage());

			InputStream reader = connection.getInputStream();
			try {
				byte[] buffer = new byte[65536];
				int length = 0;
				// Reading stops at end of stream or once 65536 bytes are read; any data beyond
				// that is never read.
				while (length < buffer.length) {
					int bytesRead = reader.read(buffer, length, buffer.length - length);
					if (bytesRead <= 0)
						break;
					length += bytesRead;
				}
				return new String(buffer, 0, length, "UTF-8");
			}
			finally {
				try { reader.close(); } catch (Exception ex) {}
			}
		}
		finally {
			try { connection.disconnect(); } catch (Exception ex) {}
		}
	}

	// Save app version codes in the preferences.
	private static void saveAppVersions() {
		try {
			String responseText = download("http://www.apps.example/apps.json");
			JSONObject responseJSON = new JSONObject(responseText);
			JSONArray appsJSON = responseJSON.getJSONArray("apps");

			// The edits are applied only after every entry parses. Any exception skips apply,
			// leaving the old versions and lastCheckSuccess as they were.
			SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < appsJSON.length(); i++) {
				JSONObject appJSON = appsJSON.getJSONObject(i);
				String appPackage = appJSON.getString("package");
				String key = "versionCode-" + appPackage;
				int versionCode = appJSON.getInt("versionCode");
				editor.putInt(key, versionCode);
				key = "versionName-" + appPackage;
				String versionName = appJSON.getString("versionName");
				editor.putString(key, versionName);
			}
			editor.putLong("lastCheckSuccess", System.currentTimeMillis());
			editor.apply();
		}
		catch (Exception ex) {}
		finally {
			// updateThread is cleared under the same class lock that scheduleCheck runs under, so
			// a later call can start a new check.
			synchronized(UpdateChecker.class) {
				updateThread = null;
			}
		}
	}

	// Don't refresh app version data too often.
	private static void scheduleCheck() {
		if (updateThread != null)
			return;

		final long attemptDelay = 60L * 60L * 1000L;
		final long successDelay = 24L * 60L * 60L * 1000L;

		long now = System.currentTimeMillis();
		long lastAttemptTime = preferences.getLong("lastCheckAttempt", 0L);
		long lastSuccessTime = preferences.getLong("lastCheckSuccess", 0L);
		// For example, after a success at time T, a call at T+23h returns here, while a call at
		// T+25h with the last attempt at T starts a check.
		if (now - lastAttemptTime < attemptDelay)
			return;
		if (now - lastSuccessTime < successDelay)
			return;
		// The attempt time is saved before the thread starts, so a failed download is not retried
		// for an hour.
		preferences.edit().putLong("lastCheckAttempt", now).apply();

		updateThread = new Thread("UpdateChecker") {
			@Override
			public void run() {
				UpdateChecker.runCheck();
			}
		};
		updateThread.start();
	}

	/**
	 * Set lazily by isUpdateAvailable; scheduleCheck and saveAppVersions use it without a null
	 * check.
	 */
	private static SharedPreferences preferences;
	/**
	 * Non-null while a check is running, which stops scheduleCheck from starting a second thread.
	 */
	private static Thread updateThread;

}
