/*
 * Installs one process-wide HTTP response cache under the app cache directory and reports its hit
 * and network counts, returning 0 for both until installation succeeds.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.net.http.HttpResponseCache;

import java.io.File;

public class HttpCacheManager {

    private static HttpResponseCache cache;

    public synchronized static int getHitCount() {
        if (cache != null) {
            return cache.getHitCount();
        } else {
            return 0;
        }
    }

    public synchronized static int getNetworkCount() {
        if (cache != null) {
            return cache.getNetworkCount();
        } else {
            return 0;
        }
    }

    public synchronized static void installCache(Context c) {
        if (cache == null) {
            try {
                // 1048576 bytes is 1 MiB; any failure is swallowed and leaves cache null, so a
                // later call tries again.
                cache = HttpResponseCache.install(new File(c.getCacheDir(), "http"), 1048576);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

}
