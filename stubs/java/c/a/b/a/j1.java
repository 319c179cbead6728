/* Stand-in (stubs/) for the player library's MediaMetadata; c_4 is the stream title. */
package c.a.b.a;

public final class j1 {
    public final CharSequence c_4;

    public j1(CharSequence title) {
        c_4 = title;
    }
}
