/* Stand-in (stubs/) for the player library's TransferListener; this stand-in reports no transfers. */
package c.a.b.a.v2;

public interface f0 {
}
