/* Stand-in (stubs/) for the player library's DataSpec: what a DataSource opens. */
package c.a.b.a.v2;

import android.net.Uri;

public final class p {
    public final Uri a;

    public p(Uri uri) {
        a = uri;
    }
}
