package com.selvito.scanner.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * <p>CLASS: AnalyticsTracker</p>
 * <p>Tracks started activities and counts application launches.</p>
 */
@SuppressWarnings("WeakerAccess")
public class AnalyticsTracker
{
	// Class references
	private static SettingsStore preferences;
	private static MediaEngine engine;
	
	// Track number of running activities
	private static long activityCount;
	
	// Last time an activity was stopped
	private static long lastStopTime;
	
	
	/**
	 * <p>CLASS: ActivityLifecycleTracker</p>
	 */
	private static class ActivityLifecycleTracker implements android.app.Application.ActivityLifecycleCallbacks
	{
		/**
		 * activityCreated
		 */
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			// Not used
		}
	
		/**
		 * activityStarted
		 */
		@Override
		public void onActivityStarted(Activity activity)
		{
			AnalyticsTracker.activityStarted();
		}
	
		/**
		 * activityResumed
		 */
		@Override
		public void onActivityResumed(Activity activity)
		{
			// Not used
		}
	
		/**
		 * activityPaused
		 */
		@Override
		public void onActivityPaused(Activity activity)
		{
			// Not used
		}
	
		/**
		 * activityStopped
		 */
		@Override
		public void onActivityStopped(Activity activity)
		{
			AnalyticsTracker.activityStopped();
		}
	
		/**
		 * activitySaveInstanceState
		 */
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
			// Not used
		}
	
		/**
		 * activityDestroyed
		 */
		@Override
		public void onActivityDestroyed(Activity activity)
		{
			// Not used
		}
	}
	
	
	/**
	 * Called when an activity is started
	 */
	static void activityStarted()
	{
		trackActivityStart();
	}
	
	/**
	 * Called when an activity is stopped
	 */
	static void activityStopped()
	{
		trackActivityStop();
	}
	
	/**
	 * Returns the number of currently started activities
	 * @return Number of started activities
	 */
	public synchronized static long getLaunchTime()
	{
		return AnalyticsTracker.activityCount;
	}
	
	/**
	 * Initialize instance reference and activity tracker
	 */
	public synchronized static void initialize(android.app.Application app)
	{
		// Check if already initialized
		if (AnalyticsTracker.preferences != null)
		{
			return;
		}
		
		// Store the class references
		AnalyticsTracker.preferences = SettingsStore.getInstance(app);
		AnalyticsTracker.engine = MediaEngine.getInstance(app);
		
		// Track the activities
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
	}
	
	/**
	 * Called when an activity is launched
	 */
	@SuppressWarnings("unused")
	private synchronized static void trackActivityStart()
	{
		// Increase the tracked activity count
		AnalyticsTracker.activityCount++;
		Logger.logFormat("Analytics - Activity Started: %d", AnalyticsTracker.activityCount);
		
		// Determine if a launch happened
		if (AnalyticsTracker.activityCount == 1 && SystemClock.elapsedRealtime() - lastStopTime > 5000)
		{
			// Track the number of scanner launches
			int oldLaunchCount = preferences.getLaunchCount();
			// The new count is saved right away, so it persists across process restarts.
			int newLaunchCount = oldLaunchCount + 1;
			preferences.setLaunchCount(newLaunchCount);
			Logger.logFormat("Analytics - Launch Detected: %d", newLaunchCount);
		}
	}
	
	/**
	 * Called when an activity is stopped
	 */
	private synchronized static void trackActivityStop()
	{
		// Decrease the tracked activity count
		AnalyticsTracker.activityCount--;
		// Records the stop time that the next start compares against its 5000 ms window.
		lastStopTime = SystemClock.elapsedRealtime();
		Logger.logFormat("Analytics - Activity Stopped: %d", AnalyticsTracker.activityCount);

		// Determine if all activities are stopped
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			/**
			 * runnable method
			 */
			@Override
			public void run()
			{
				if (getLaunchTime() == 0)
				{
					Logger.log("Analytics - Application Closed");
					
					// Unload all media
					if (!engine.isActive())
					{
						AnalyticsTracker.engine.unloadMedia();
					}
				}
			}
		}, 1000);
	}
}
