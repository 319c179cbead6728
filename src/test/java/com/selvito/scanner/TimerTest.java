/*
 * Plays a stream in the player screen, opens the sleep timer keypad, and checks how typed digits
 * show as hours and minutes. It also checks how delete and long delete edit them, and that
 * confirming stores the time and counts down until playback stops. Digits go in by clicking keypad
 * buttons, and after each step the test reads the hours and minutes text back. A zero time must
 * leave the keypad open, and pressing the timer button while a timer runs must leave no time
 * remaining.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.PlayerActivity;
import com.selvito.scanner.ui.TimerFragment;

import org.junit.Test;

import java.time.Duration;

/** The sleep timer keypad sets the engine's timer, which stops playback when it runs out. */
public class TimerTest extends AppHarness {
    /**
     * Indexed by digit, so KEYS[c - '0'] is the button for character c; only the characters 0 to 9
     * are valid input to type().
     */
    private static final int[] KEYS = {R.id.timer_fragment_keypad_0, R.id.timer_fragment_keypad_1, R.id.timer_fragment_keypad_2,
        R.id.timer_fragment_keypad_3, R.id.timer_fragment_keypad_4, R.id.timer_fragment_keypad_5, R.id.timer_fragment_keypad_6,
        R.id.timer_fragment_keypad_7, R.id.timer_fragment_keypad_8, R.id.timer_fragment_keypad_9};

    static PlayerActivity playing() throws Exception {
        PlayerActivity player = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1")).get();
        waitFor("playing", MediaEngine.getInstance(player)::isPlaying);
        return player;
    }

    static void openKeypad(PlayerActivity player) {
        player.findViewById(R.id.player_fragment_timer_button).performClick();
        idle();
        assertEquals(TimerFragment.class, player.getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame).getClass());
    }

    /**
     * Clicks one key per character, then returns the display as hours:minutes with the minutes
     * text trimmed. An empty string clicks nothing and only reads the display.
     */
    static String type(PlayerActivity player, String keys) {
        for (char key : keys.toCharArray()) {
            player.findViewById(KEYS[key - '0']).performClick();
        }
        return ((TextView) player.findViewById(R.id.timer_fragment_hours_text)).getText() + ":"
                + ((TextView) player.findViewById(R.id.timer_fragment_minutes_text)).getText().toString().trim();
    }

    @Test
    public void timerCountsDownStopsPlaybackAndCanBeCancelled() throws Exception {
        PlayerActivity player = playing();
        MediaEngine engine = MediaEngine.getInstance(player);
        openKeypad(player);
        // Digits shift in from the right: 1 gives 00:01, 13 gives 00:13 and 130 gives 01:30.
        assertEquals("01:30", type(player, "130"));
        // Delete drops the last digit, turning 01:30 back into 00:13.
        player.findViewById(R.id.timer_fragment_delete_button).performClick();
        assertEquals("00:13", type(player, ""));
        // A long press clears the entry, so a following 1 gives 00:01, which is one minute.
        player.findViewById(R.id.timer_fragment_delete_button).performLongClick();
        assertEquals("00:01", type(player, "1"));
        player.findViewById(R.id.timer_fragment_confirm_button).performClick();
        idle();
        assertEquals(60000, SettingsStore.getInstance(player).getSleepTimer());
        assertEquals("Sleeping in 00:01:00", PlayerTest.text(player, R.id.player_fragment_duration_text));
        // After 30 s the label shows half the time left. Another 31 s passes the one-minute mark,
        // and by then playback must have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Sleeping in 00:00:30", PlayerTest.text(player, R.id.player_fragment_duration_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(engine.isActive());

        player.findViewById(R.id.player_fragment_play_button).performClick();
        openKeypad(player);
        // The keypad opens on the stored minute rather than blank.
        assertEquals("00:01", type(player, ""));
        player.findViewById(R.id.timer_fragment_confirm_button).performClick();
        idle();
        // With the new timer running, pressing the timer button again must leave the engine with
        // no time remaining.
        player.findViewById(R.id.player_fragment_timer_button).performClick();
        idle();
        assertEquals(0, engine.getSleepTimerRemaining());
    }

    @Test
    public void digitsShiftInFromTheRightUpToFourAndReplaceTheStoredTime() throws Exception {
        PlayerActivity player = playing();
        SettingsStore.getInstance(player).setSleepTimer(150 * 60000);
        openKeypad(player);
        // The 150 stored minutes must show as 02:30, so a stored time is split into hours and
        // minutes.
        assertEquals("02:30", type(player, ""));
        // The first typed digit replaces the shown time instead of being appended to it.
        assertEquals("00:07", type(player, "7"));
        // After 7, the digits 8, 9 and 0 fill the four places and the extra 1 is dropped. The
        // minutes read 90 as typed, not carried into hours.
        assertEquals("78:90", type(player, "8901"));
        player.findViewById(R.id.timer_fragment_delete_button).performLongClick();
        player.findViewById(R.id.timer_fragment_delete_button).performClick();
        // Delete on an entry already cleared by the long press stays at 00:00.
        assertEquals("00:00", type(player, ""));
        player.findViewById(R.id.timer_fragment_confirm_button).performClick();
        // Confirming 00:00 must leave the keypad in place.
        assertEquals(TimerFragment.class, player.getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame).getClass());
    }
}
