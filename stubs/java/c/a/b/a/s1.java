/*
 * Stand-in (stubs/) for the player library's Player interface. Its listener e hears P(state)
 * (1 idle, 2 buffering, 3 ready, 4 ended) and u(error), on the main thread.
 */
package c.a.b.a;

public interface s1 {
    interface e {
        default void P(int state) {
        }

        default void u(w0 error) {
        }
    }
}
