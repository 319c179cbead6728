/*
 * Stand-in (stubs/) for the ads SDK's banner AdView: a plain grey placeholder of the ad size's
 * height that reports loaded on the main thread. No network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class i extends View {
    private g size;
    private c_2 listener;

    public i(Context context) {
        super(context);
        setBackgroundColor(0xFFE0E0E0);
    }

    public void setAdSize(g size) {
        this.size = size;
    }

    /**
     * Ignores the ID, which the real AdView keeps for its requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /**
     * Makes no request and always reports loaded, unlike the real AdView, which can fail.
     */
    public void b(f request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.p();
                }
            }
        });
    }

    public void a() {
        listener = null;
    }

    public void c() {
    }

    public void d() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), size != null ? size.c(getContext()) : 0);
    }
}
