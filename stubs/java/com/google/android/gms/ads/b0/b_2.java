/* Stand-in (stubs/) for the ads SDK's InterstitialAdLoadCallback: a failed, b loaded. */
package com.google.android.gms.ads.b0;

import com.google.android.gms.ads.m;

public abstract class b_2 {
    public void a(m error) {
    }

    public void b(a_2 interstitial) {
    }
}
