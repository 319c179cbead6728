/*
 * Returns the newest last-known device location across every location provider, and at most once
 * per half hour also asks each provider for one fresh fix. All work happens in one synchronized
 * static method. Its only shared state is the time of the last batch of update requests and one
 * listener reused for every request, which only logs incoming fixes. Permission or provider
 * failures are logged or swallowed per provider, so the call returns null instead of throwing when
 * nothing is available or the context is null.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class DeviceLocator {

    /**
     * Wall-clock millis of the last batch in which at least one update request succeeded; it
     * starts at 0, so the first call with a usable manager always requests updates.
     */
    private static long lastUpdateTime;
    /**
     * Shared by every requestSingleUpdate call; it stores nothing, so the returned location always
     * comes from getLastKnownLocation below.
     */
    private static LocationUpdateListener listener = new LocationUpdateListener();

    public synchronized static Location findLastLocation(Context c) {
        // Attempt To Load LocationManager
        LocationManager manager = null;
        if (c != null) {
            manager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        }

        // Attempt To Load Providers
        List<String> providers = null;
        if (manager != null) {
            try {
                providers = manager.getAllProviders();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Ensure Providers Were Accessible
        if (providers == null) {
            // An empty list lets both loops below run without null checks when providers could not
            // be read.
            providers = Collections.emptyList();
        }

        // Log Providers
        Logger.logFormat("DeviceLocator - Providers: %s", providers);

        // Request New Updates
        if (manager != null) {
            // Request Updates
            long currentTime = System.currentTimeMillis();
            // 30 * 60 * 1000 is 1,800,000 ms. Example: a last batch at 1,000,000 and now at
            // 2,500,000 gives 1,500,000, so no new requests are made.
            if (currentTime - lastUpdateTime > (30 * 60 * 1000)) {
                int requestCount = 0;
                for (String provider : providers) {
                    try {
                        Looper mainLooper = Looper.getMainLooper();
                        // Callbacks are delivered on the main looper, so this works even when the
                        // calling thread has no looper of its own.
                        manager.requestSingleUpdate(provider, listener, mainLooper);
                        requestCount += 1;
                        Logger.logFormat("DeviceLocator - Update Requested: %s", provider);
                    } catch (SecurityException e) {
                        Logger.logFormat("DeviceLocator - Update Request Denied: %s", provider);
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                // Store Last Update Time
                if (requestCount > 0) {
                    // Set only when a request went through, so a fully denied batch is tried again
                    // on the next call rather than after 30 minutes.
                    lastUpdateTime = currentTime;
                }
            }
        }

        // Acquire Last Location
        Location location = null;
        if (manager != null) {
            for (String provider : providers) {
                Location candidate = null;
                try {
                    candidate = manager.getLastKnownLocation(provider);
                    Logger.logFormat("DeviceLocator - Acquired Location: %s", provider);
                } catch (SecurityException e) {
                    Logger.logFormat("DeviceLocator - Location Request Denied: %s", provider);
                } catch (Exception e) {
                    // Ignore
                }
                if (candidate != null) {
                    // Keeps the newest fix by timestamp; on equal times the earlier provider in
                    // the list wins because the test is strict. Example: gps at 5000 and network
                    // at 7000 returns the network fix.
                    if (location == null || candidate.getTime() > location.getTime()) {
                        location = candidate;
                    }
                }
            }
        }

        // Log Final Location
        Logger.logFormat("DeviceLocator - Returning Location: %s", location == null ? "NONE" : location.getProvider());

        // Return Location
        return location;
    }

    private static class LocationUpdateListener implements LocationListener {

        public LocationUpdateListener() {
            super();
        }

        @Override
        public void onLocationChanged(Location location) {
            Logger.logFormat("DeviceLocator - Location Changed: %s", location.getProvider());
        }

        @Override
        public void onProviderDisabled(String provider) {
            // No Action
        }

        @Override
        public void onProviderEnabled(String provider) {
            // No Action
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // No Action
        }

    }

}
