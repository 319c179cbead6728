package com.selvito.scanner.core;

import android.content.Context;
import android.net.wifi.WifiManager;

// Helper to hold a Wi-Fi Lock.
public class WifiLockHelper {

	// Acquire and hold a Wi-Fi Lock.
	private WifiLockHelper(Context context, String tag) {
		// A null context or WifiManager leaves wifiLock null, and release then does nothing.
		if (context != null) {
			context = context.getApplicationContext();
			if (context != null) {
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
					// Held until release; there is no timeout.
					wifiLock.acquire();
				}
			}
		}
	}

	// Acquire and hold a Wi-Fi Lock.
	public static WifiLockHelper acquire(Context context, String tag) {
		// A helper is always returned, even when no lock was taken.
		return new WifiLockHelper(context, tag);
	}

	// Release the Wi-Fi Lock.
	public synchronized void release() {
		if (wifiLock != null) {
			// Cleared so that a second release does nothing.
			wifiLock.release();
			wifiLock = null;
		}
	}

	private WifiManager.WifiLock wifiLock;

}
