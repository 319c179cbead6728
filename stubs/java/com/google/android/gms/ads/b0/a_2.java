/* Stand-in (stubs/) for the ads SDK's InterstitialAd: a load reports loaded on the main thread; d shows nothing. */
package com.google.android.gms.ads.b0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.f;

public class a_2 {
    /**
     * Never reports a failure, unlike the real ad load, which can call its failure callback.
     */
    public static void a(Context context, String adUnitId, f request, final b_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.b(new a_2());
            }
        });
    }

    public void d(Activity activity) {
    }
}
