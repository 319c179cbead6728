/*
 * Static helpers shared across the app: view elevation, launching other apps through intents,
 * reading package, screen, theme and network state from a Context, and turning strings into values
 * and back. Most intent and system-service helpers catch every exception and report failure as
 * false, null, 0 or an empty string instead of throwing. The parsers come in pairs: a strict form
 * that throws IllegalArgumentException, and an Or form that returns a fallback the caller passes
 * in. The byte-size parsers accept an optional 0x hex prefix and a K, KB, M or MB suffix in any
 * case. No state is kept between calls.
 */
package com.selvito.scanner.core;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Locale;

public class AppUtils {

	// Don't instantiate this class.
	private AppUtils() {
	}

	// Parse a file size of the form 12, 12K, 12Kb, 12M or 12Mb (or uppercase).
	public static long parseByteSizeLongOr(String s, long errorValue) {
		try {
			// NumberFormatException, thrown for empty or malformed text, extends
			// IllegalArgumentException, so every parse failure lands in this catch.
			return AppUtils.parseByteSizeLong(s);
		}
		catch (IllegalArgumentException ex) {
			return errorValue;
		}
	}

	// Set the elevation of a view in default and pressed states.
	public static void setElevationDp(View view, float elevationDp) {
		// With equal values setElevationStates builds no pressed animator, so this call also
		// removes any animator the view had before.
		setElevationStates(view, elevationDp, elevationDp);
	}

	// Set the elevation of a view in default and pressed states.
	public static void setElevationStates(View view, float elevationDp, float pressedElevationDp) {
		if (view == null)
			return;

		// Both values are converted with the display density first; at density 2.0, 4 dp becomes 8
		// px.
		float elevation = dpToPx(view.getContext(), elevationDp);
		float pressedElevation = dpToPx(view.getContext(), pressedElevationDp);

		// Set the default element elevation.
		view.setElevation(elevation);

		// It stays null unless the pressed value is higher, and setting null removes any state
		// animator already on the view.
		StateListAnimator stateListAnimator = null;
		if (pressedElevation > elevation) {
			stateListAnimator = new StateListAnimator();
			// The pressed and focused states animate translationZ, which adds to the base
			// elevation, over 200 ms. Only enabled views react.
			stateListAnimator.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed},
				ObjectAnimator.ofFloat(view, "translationZ", pressedElevation).setDuration(200));
			stateListAnimator.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused},
				ObjectAnimator.ofFloat(view, "translationZ", pressedElevation).setDuration(200));
			// The empty state set matches every state, so it must stay last, because the animator
			// uses the first entry that matches; on release it returns translationZ to 0.
			stateListAnimator.addState(new int[] {},
				ObjectAnimator.ofFloat(view, "translationZ", 0).setDuration(200));
		}

		// Set the pressed element elevation.
		view.setStateListAnimator(stateListAnimator);
	}

	// Show a toast message.
	public static void showToast(Context context, String message) {
		// A null context or null message shows nothing and raises no error.
		if (context != null && message != null) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	// Launch an email app to send a message.
	public static boolean sendEmail(Context context, String address, String subject) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// The bare mailto scheme limits the handlers to email apps; the recipient goes in
			// EXTRA_EMAIL, not in the URI.
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			// This throws when no app handles the intent, and the catch turns that into false.
			context.startActivity(intent);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	// Open the store listing to rate this app.
	public static boolean openStoreListing(Context context) {
		try {
			String appPackage = context.getPackageName();
			String url = String.format("market://details?id=%s", appPackage);
			// Amazon devices get the Amazon store scheme in place of the default market scheme.
			if (AppUtils.isAmazonDevice(context))
				url = String.format("amzn://apps/android?p=%s", appPackage);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			context.startActivity(intent);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	// Launch a browser app.
	public static boolean openUrl(Context context, String url) {
		try {
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse(url));
			browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			// This throws when no app can view the URI, and that is reported as false.
			context.startActivity(browseIntent);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	// URL-encode a string.
	public static String urlEncode(String s) {
		try {
			String encoded = URLEncoder.encode(s, "UTF-8");
			// URLEncoder uses form encoding, which writes spaces as '+'. A literal plus is already
			// %2B, so only spaces change: "a b+c" becomes "a%20b%2Bc".
			encoded = encoded.replace("+", "%20");
			return encoded;
		}
		catch (Exception ex) {
			// The input comes back unchanged only if the encoding step throws.
			return s;
		}
	}

	// Check if a permission has been granted to this process and user ID.
	public static boolean hasPermission(Context context, String permission) {
		// A missing context or permission counts as granted.
		if (context == null || permission == null)
			return true;

		return (context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
			PackageManager.PERMISSION_GRANTED);
	}

	// Convert device-independent pixels to pixels.
	public static float dpToPx(Context context, float dp) {
		// density is the number of pixels per dp, 1.0 on a baseline screen.
		float scaleFactor = context.getResources().getDisplayMetrics().density;
		return dp * scaleFactor;
	}

	// Convert device-independent pixels to pixels.
	public static int dpToPixelsInt(Context context, int dp) {
		float scaleFactor = context.getResources().getDisplayMetrics().density;
		// The cast truncates: at density 1.5, 3 dp gives 4.5 and returns 4.
		return (int)(dp * scaleFactor);
	}

	public static String booleanToString(boolean value) {
		return Boolean.toString(value);
	}

	public static String formatDate(long unixMilliseconds) {
		// A zero or negative timestamp gives an empty string; any other value uses the default
		// locale's short date format.
		if (unixMilliseconds <= 0)
			return "";
		return DateFormat.getDateInstance(DateFormat.SHORT).format(unixMilliseconds);
	}

	public static String formatDuration(long milliseconds) {
		// Negative input clamps to 0. Adding 999 rounds up to whole seconds: 1500 ms becomes 2499
		// and shows "00:00:02", while 0 ms stays "00:00:00".
		if (milliseconds < 0)
			milliseconds = 0;
		else
			milliseconds += 1000 - 1;

		long secondsTotal = milliseconds / 1000;
		long seconds = secondsTotal % 60;
		long minutesTotal = secondsTotal / 60;
		long minutes = minutesTotal % 60;
		// Hours are not wrapped, so 90000 seconds prints "25:00:00".
		long hoursTotal = minutesTotal / 60;

		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%02d:%02d:%02d", hoursTotal, minutes, seconds);
	}

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	public static String longToString(long value) {
		return Long.toString(value);
	}

	// Get the app's icon.
	public static Drawable getAppIcon(Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(context.getPackageName());
		}
		catch (Exception ex) {
			return null;
		}
	}

	// Get the app's version code.
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (Exception ex) {
			return 0;
		}
	}

	// Get the app's version name.
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (Exception ex) {
			return "";
		}
	}

	public static int getScreenHeightDp(Context context) {
		return context.getResources().getConfiguration().screenHeightDp;
	}

	public static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}

	public static int getSmallestScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	public static int getSmallestScreenWidthPx(Context context) {
		// The dp value goes through dpToPixelsInt, so the result is truncated to a whole pixel.
		return dpToPixelsInt(context, getSmallestScreenWidthDp(context));
	}

	// See if this is an Amazon device.
	public static boolean isAmazonDevice(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String installer = packageManager.getInstallerPackageName(context.getPackageName());
			// A null installer throws here and is caught, so the code falls through to the class
			// check.
			if (installer.startsWith("com.amazon"))
				return true;
		}
		catch (Exception ex) {}

		try {
			ClassLoader classLoader = AppUtils.class.getClassLoader();
			if (classLoader != null) {
				// This succeeds only if the class can be loaded; ClassNotFoundException is caught
				// and leads to false.
				classLoader.loadClass("com.amazon.android.Kiwi");
				return true;
			}
		}
		catch (Exception ex) {}

		return false;
	}

	// See if this device has network access.
	public static boolean isNetworkConnected(Context context) {
		try {
			// With no active network, getActiveNetworkInfo returns null; the NullPointerException
			// that follows is caught and gives false.
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
				return connectivityManager.getActiveNetworkInfo().isConnected();
		}
		catch (Exception ex) {}

		return false;
	}

	// See if this device has network access using a mobile connection.
	public static boolean isMobileNetwork(Context context) {
		try {
			ConnectivityManager connectivityManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				int networkType = connectivityManager.getActiveNetworkInfo().getType();
				// Any network type other than these three returns true, not only cellular types.
				if (networkType != ConnectivityManager.TYPE_BLUETOOTH &&
					networkType != ConnectivityManager.TYPE_ETHERNET &&
					networkType != ConnectivityManager.TYPE_WIFI)
					return true;
			}
		}
		catch (Exception ex) {}

		return false;
	}

	// See if the UI is in dark theme mode.
	public static boolean isDarkTheme(Context context) {
		// uiMode also holds other mode bits, so the night bits are masked before the comparison.
		return (context.getResources().getConfiguration().uiMode &
			Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	// Load an animation.
	public static Animation loadAnimation(Context context, int id) {
		return AnimationUtils.loadAnimation(context, id);
	}

	// Rotate the printable ASCII characters by 47 places (ROT47).
	public static String shiftChars(String s) {
		if (s != null) {
			char[] buffer = s.toCharArray();
			for (int i = 0; i < buffer.length; i++) {
				// Only the 94 printable characters from 33 to 126 change. For example 33 maps to
				// (33+14)%94+33 = 80. Because 47 is half of 94, a second call restores the input.
				if (buffer[i] >= 33 && buffer[i] <= 126)
					buffer[i] = (char)((buffer[i] + 14) % 94 + 33);
			}
			s = new String(buffer);
		}

		return s;
	}

	// Parse a boolean.
	public static boolean parseBoolean(String s) {
		// A null, empty or blank string reaches the throw at the end.
		if (s == null)
			s = "";
		s = s.trim();

		// The digits must match exactly, while the words ignore case after trimming, so " YES "
		// and "True" both give true.
		if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
			return true;
		if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
			return false;

		throw new IllegalArgumentException();
	}

	// Parse a boolean.
	public static boolean parseBooleanOr(String s, boolean errorValue) {
		try {
			return AppUtils.parseBoolean(s);
		}
		catch (IllegalArgumentException ex) {
			return errorValue;
		}
	}

	// Parse a file size of the form 12, 12K, 12Kb, 12M or 12Mb (or uppercase).
	public static int parseByteSize(String s) {
		if (s == null)
			s = "";
		s = s.trim();
		// Lowercasing first lets one suffix test cover K, k, Kb and KB.
		s = s.toLowerCase(Locale.US);

		int base;
		// The hex prefix is stripped before the suffix, so "0x10K" parses "10" in base 16 and
		// returns 16 × 1024 = 16384.
		if (s.startsWith("0x")) {
			s = s.substring(2);
			base = 16;
		}
		else
			base = 10;

		int factor;
		// Testing "k" before "kb" is fine: "12kb" ends in 'b', so it fails this test and reaches
		// the "kb" branch.
		if (s.endsWith("k")) {
			s = s.substring(0, s.length() - 1);
			factor = 1024;
		}
		else if (s.endsWith("kb")) {
			s = s.substring(0, s.length() - 2);
			factor = 1024;
		}
		else if (s.endsWith("m")) {
			s = s.substring(0, s.length() - 1);
			factor = 1024 * 1024;
		}
		else if (s.endsWith("mb")) {
			s = s.substring(0, s.length() - 2);
			factor = 1024 * 1024;
		}
		else
			factor = 1;

		// For example, "12Mb" leaves "12" with factor 1048576 and returns 12582912. If nothing is
		// left after the suffix is removed, parseInt throws NumberFormatException.
		return Integer.parseInt(s, base) * factor;
	}

	// Parse a file size of the form 12, 12K, 12Kb, 12M or 12Mb (or uppercase).
	public static int parseByteSizeIntOr(String s, int errorValue) {
		try {
			return AppUtils.parseByteSize(s);
		}
		catch (IllegalArgumentException ex) {
			return errorValue;
		}
	}

	// Parse a file size of the form 12, 12K, 12Kb, 12M or 12Mb (or uppercase).
	public static long parseByteSizeLong(String s) {
		if (s == null)
			s = "";
		s = s.trim();
		s = s.toLowerCase(Locale.US);

		int base;
		if (s.startsWith("0x")) {
			s = s.substring(2);
			base = 16;
		}
		else
			base = 10;

		int factor;
		if (s.endsWith("k")) {
			s = s.substring(0, s.length() - 1);
			factor = 1024;
		}
		else if (s.endsWith("kb")) {
			s = s.substring(0, s.length() - 2);
			factor = 1024;
		}
		else if (s.endsWith("m")) {
			s = s.substring(0, s.length() - 1);
			factor = 1024 * 1024;
		}
		else if (s.endsWith("mb")) {
			s = s.substring(0, s.length() - 2);
			factor = 1024 * 1024;
		}
		else
			factor = 1;

		// The steps match parseByteSize, but the number is parsed as a long and the int factor
		// widens to long before the multiplication.
		return Long.parseLong(s, base) * factor;
	}

}
