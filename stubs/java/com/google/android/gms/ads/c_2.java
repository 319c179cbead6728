/* Stand-in (stubs/) for the ads SDK's AdListener: m failed, p loaded. */
package com.google.android.gms.ads;

public abstract class c_2 {
    public void m(m error) {
    }

    public void p() {
    }
}
