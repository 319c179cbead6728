/* Stand-in (stubs/) for the ads SDK's AdSize: an anchored banner as wide as asked, 50 to 90 dp high. */
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private final int width;
    private final int height;

    private g(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static g a(Context context, int widthDp) {
        // Ignores the context, unlike the real adaptive size: 400 dp gives 50 and 640 dp gives 80.
        return new g(widthDp, Math.max(50, Math.min(90, widthDp / 8)));
    }

    public int d() {
        return width;
    }

    public int b() {
        return height;
    }

    public int c(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density);
    }
}
