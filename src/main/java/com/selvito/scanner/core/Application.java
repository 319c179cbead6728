/*
 * At process start, sets up the analytics tracker, HTTP cache, doze monitor and ad SDK, in that
 * order.
 */
package com.selvito.scanner.core;

/**
 * <p>CLASS: Application</p>
 */
@SuppressWarnings("WeakerAccess")
public class Application extends android.app.Application
{
	/**
	 * onCreate
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		AnalyticsTracker.initialize(this);
		HttpCacheManager.installCache(this);
		DozeMonitor.register(this);
		AdHelper.initialize(this);
	}
}
