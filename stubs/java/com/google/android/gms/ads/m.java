/* Stand-in (stubs/) for the ads SDK's LoadAdError; this stand-in's loads never fail. */
package com.google.android.gms.ads;

/**
 * Empty, unlike the real LoadAdError, which holds a code and a message.
 */
public class m {
}
