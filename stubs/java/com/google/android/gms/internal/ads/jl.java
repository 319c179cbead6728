/* Stand-in (stubs/) for an ads SDK internal type, only as the app's ll1.java needs it to compile. */
package com.google.android.gms.internal.ads;

interface jl {
    void y0(Object obj);
}
