/*
 * Opens URLs through StreamPlayer.PlaylistDataSource and reads back the URI it settles on. open
 * always closes the source, even when resolveAndOpen throws. assertFails expects an IOException
 * whose message starts with the HTTP status and a space. The tests cover M3U, PLS, XSPF and HTML
 * playlists, a redirect chain at and past its limit, and a plain 404.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvito.scanner.core.StreamPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** StreamPlayer.PlaylistDataSource's rules: each playlist kind, redirects (the last one relative) and their limit, other statuses. */
public class PlaylistDataSourceTest extends AppHarness {
    private static String open(String url) throws IOException {
        StreamPlayer.PlaylistDataSource source = new StreamPlayer.PlaylistDataSource(RuntimeEnvironment.getApplication());
        try {
            source.resolveAndOpen(url);
            return source.getUri().toString();
        } finally {
            source.close();
        }
    }

    private static void assertFails(String url, String status) {
        try {
            open(url);
            fail("Opened " + url);
        } catch (IOException e) {
            // The trailing space keeps a status such as 302 from matching a longer number that
            // only starts with those digits.
            assertTrue(e.getMessage(), e.getMessage().startsWith(status + " "));
        }
    }

    @Test
    public void everyPlaylistKindResolvesToItsStream() throws Exception {
        assertEquals("http://streams.example/stream/chicago-fire", open("http://streams.example/playlist/chicago-fire.m3u"));
        assertEquals("http://streams.example/stream/evanston", open("http://streams.example/playlist/evanston.pls"));
        assertEquals("http://streams.example/stream/joliet", open("http://streams.example/playlist/joliet.xspf"));
        assertEquals("http://streams.example/stream/rockford", open("http://streams.example/playlist/rockford.html"));
    }

    @Test
    public void tenRedirectsAreFollowedAndAnEleventhFails() throws Exception {
        // By the test's name, the chain under /9/ is followed all the way to its stream, while the
        // chain under /10/ is one redirect too many and ends in its 302 as the error.
        assertEquals("http://streams.example/stream/boulder-sheriff", open("http://streams.example/redirect/9/boulder-sheriff"));
        assertFails("http://streams.example/redirect/10/boulder-sheriff", "302");
    }

    @Test
    public void otherStatusesFail() {
        assertFails("http://streams.example/gone/peoria", "404");
    }
}
