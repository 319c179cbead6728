/* Stand-in (stubs/) for the player library's MediaItem: the URI of what to play. */
package c.a.b.a;

import android.net.Uri;

public final class i1 {
    public final Uri uri;

    private i1(Uri uri) {
        this.uri = uri;
    }

    public static i1 b(String uri) {
        return new i1(Uri.parse(uri));
    }
}
