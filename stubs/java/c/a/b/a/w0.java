/* Stand-in (stubs/) for the player library's playback error; its cause is the failure. */
package c.a.b.a;

public final class w0 extends Exception {
    public w0(Throwable cause) {
        super(cause);
    }
}
