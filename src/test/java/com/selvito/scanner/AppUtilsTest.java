/*
 * Pins AppUtils' parsing and formatting rules with plain JUnit and no Android runtime.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvito.scanner.core.AppUtils;

import org.junit.Test;

/** AppUtils' parsing and formatting, which the stored settings and the status texts rest on. */
public class AppUtilsTest {
    @Test
    public void sizesParseWithSuffixesHexAndErrors() {
        // Input is trimmed and K means 1024, so " 12K " gives 12 × 1024 = 12288.
        assertEquals(12288, AppUtils.parseByteSize(" 12K "));
        // A 0X prefix reads hex in any case: 0x10 = 16, times 1024 gives 16384.
        assertEquals(16384, AppUtils.parseByteSize("0X10k"));
        assertEquals(2 * 1024 * 1024, AppUtils.parseByteSize("2Mb"));
        assertEquals(-1024, AppUtils.parseByteSize("-1k"));
        // 4096 × 1024 × 1024 = 2^32 wraps to 0 as an int; the long form below keeps 4294967296.
        assertEquals(0, AppUtils.parseByteSize("4096m"));
        assertEquals(4294967296L, AppUtils.parseByteSizeLong("4096m"));
        // Text that does not parse, or null, gives the caller's default.
        assertEquals(7, AppUtils.parseByteSizeIntOr("seven", 7));
        assertEquals(9L, AppUtils.parseByteSizeLongOr(null, 9L));
    }

    @Test
    public void booleansParseWordsAndDigits() {
        // Words are trimmed and case-insensitive; "0" reads as false, while an unknown word or an
        // empty string gives the default.
        assertTrue(AppUtils.parseBooleanOr(" YES", false));
        assertFalse(AppUtils.parseBooleanOr("0", true));
        assertTrue(AppUtils.parseBooleanOr("maybe", true));
        assertFalse(AppUtils.parseBooleanOr("", false));
    }

    @Test
    public void durationsRoundUpToWholeSeconds() {
        // Negative durations clamp to zero, and any part of a second rounds up: 1 ms gives 1 s and
        // 1001 ms gives 2 s.
        assertEquals("00:00:00", AppUtils.formatDuration(-5));
        assertEquals("00:00:01", AppUtils.formatDuration(1));
        assertEquals("00:00:02", AppUtils.formatDuration(1001));
        // 90,000,000 ms is 25 hours; hours do not wrap at 24.
        assertEquals("25:00:00", AppUtils.formatDuration(90000000L));
        // Spaces encode as %20, not +, and a literal + becomes %2B.
        assertEquals("a%20b%2Bc", AppUtils.urlEncode("a b+c"));
        assertEquals("", AppUtils.formatDate(0));
    }
}
