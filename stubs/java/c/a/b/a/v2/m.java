/*
 * Stand-in (stubs/) for the player library's DataSource, under the shrunk name the app uses:
 * e opens, b reads, g gives the response headers, l the URI, k takes a transfer listener.
 */
package c.a.b.a.v2;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface m {
    long e(p dataSpec) throws IOException;

    int b(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    Map<String, List<String>> g();

    void k(f0 transferListener);

    Uri l();

    /** The DataSource factory. */
    interface a_2 {
        m a();
    }
}
