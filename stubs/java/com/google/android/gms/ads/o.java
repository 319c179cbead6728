/* Stand-in (stubs/) for the ads SDK's MobileAds: nothing to start, mute or turn down. */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * These do nothing here, whereas the real MobileAds initializes the SDK, mutes the app and sets
 * its volume.
 */
public class o {
    public static void a(Context context) {
    }

    public static void b(boolean muted) {
    }

    public static void c(float volume) {
    }
}
