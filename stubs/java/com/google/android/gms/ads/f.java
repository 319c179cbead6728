/* Stand-in (stubs/) for the ads SDK's AdRequest and its builder; ad services are not rebuilt. */
package com.google.android.gms.ads;

public class f {
    public static class a_2 {
        public f c() {
            return new f();
        }
    }
}
