package com.selvito.scanner.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

// Helper to hold a Wake Lock.
public class WakeLockHelper {

	// Acquire and hold a Wake Lock.
	@SuppressLint("WakelockTimeout")
	private WakeLockHelper(Context context, String tag) {
		// Any null context or service leaves wakeLock null, and release then does nothing.
		if (context != null) {
			context = context.getApplicationContext();
			if (context != null) {
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
					// No timeout: the CPU stays awake until release is called.
					wakeLock.acquire();
				}
			}
		}
	}

	// Acquire and hold a Wake Lock.
	public static WakeLockHelper acquire(Context context, String tag) {
		// A helper is always returned, even when no lock was taken.
		return new WakeLockHelper(context, tag);
	}

	// Release the Wake Lock.
	public synchronized void release() {
		if (wakeLock != null) {
			// Clearing the field makes later release calls no-ops.
			wakeLock.release();
			wakeLock = null;
		}
	}

	private PowerManager.WakeLock wakeLock;

}
