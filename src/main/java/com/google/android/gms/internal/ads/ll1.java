/*
 * Invokes y0 on the given object, cast to jl, with the c value of the x63 passed at construction.
 */
package com.google.android.gms.internal.ads;

final class ll1 implements wj1 {

    private final x63 a;

    ll1(x63 source) {
        this.a = source;
    }

    @Override // com.google.android.gms.internal.ads.wj1
    public final void a(Object obj) {
        ((jl) obj).y0(this.a.c);
    }
}
