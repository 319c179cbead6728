/*
 * Drives PlayerActivity through Robolectric with scanners served by the test stream server. The
 * first test records each text the duration label shows, with its digits masked, to check the
 * order of states from loading to playing. It then checks that elapsed time follows the looper's
 * fake clock and that the play button stops and restarts playback. The second test checks that an
 * XSPF playlist resolves to a playing stream. The third lets a dead stream fail, checks that the
 * error text and the diagnose button are fully on screen, and checks that the button opens
 * DiagnoseFragment.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.ui.DiagnoseFragment;
import com.selvito.scanner.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen plays a scanner's stream, shows its state and title, and offers diagnostics on failure. */
public class PlayerTest extends AppHarness {
    /**
     * Any id passed here must refer to a TextView, or the cast throws.
     */
    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void focusPlaysStreamWithTitleAndButtonToggles() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                playerIntent(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1"))).setup();
        PlayerActivity player = controller.get();
        assertEquals("Chicago Police Zone 1", text(player, R.id.player_fragment_scanner_title));
        assertEquals("Chicago, Illinois", text(player, R.id.player_fragment_scanner_location));
        List<String> states = new ArrayList<>();
        ((TextView) player.findViewById(R.id.player_fragment_duration_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Every digit becomes 0, so labels such as Playing 00:00:07 and Playing 00:00:00
                // compare equal whatever the position.
                states.add(s.toString().replaceAll("\\d", "0"));
            }
        });
        // Playback starts only once the window gains focus, so the watcher is attached before this
        // call to catch the first state.
        controller.windowFocusChanged(true);

        // The message shows the stream's ICY title followed by (live), which shows that the stream
        // is really playing.
        waitFor("ICY title", () -> text(player, R.id.player_fragment_message_text).equals("Chicago Police Zone 1 (live)"));
        assertEquals("Loading…", states.get(0));
        assertEquals("Playing 00:00:00", states.get(states.size() - 1));
        long position = MediaEngine.getInstance(player).getPlaybackPosition();
        // Three seconds of fake time must move the label exactly 3000 ms past the position read
        // just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Playing " + AppUtils.formatDuration(position + 3000), text(player, R.id.player_fragment_duration_text));

        player.findViewById(R.id.player_fragment_play_button).performClick();
        idle();
        // A stopped player shows an empty duration label.
        assertEquals("", text(player, R.id.player_fragment_duration_text));
        assertFalse(MediaEngine.getInstance(player).isActive());
        player.findViewById(R.id.player_fragment_play_button).performClick();
        waitFor("playing again", () -> MediaEngine.getInstance(player).isPlaying());
    }

    @Test
    public void playlistStreamResolvesAndPlays() throws Exception {
        PlayerActivity player = launchPlayer(scanner("Joliet Public Safety", "http://streams.example/playlist/joliet.xspf")).get();
        waitFor("ICY title", () -> text(player, R.id.player_fragment_message_text).equals("Joliet Public Safety (live)"));
    }

    /** Native graphics gives text its real height, so the check below sees what a user sees on the default 320×470dp screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deadStreamShowsNetworkIssueAndDiagnoseButton() throws Exception {
        PlayerActivity player = launchPlayer(scanner("Peoria County Dispatch", "http://streams.example/gone/peoria")).get();
        View diagnose = player.findViewById(R.id.player_fragment_diagnose_button);
        waitFor("error", () -> diagnose.getVisibility() == View.VISIBLE);
        assertEquals("There is a problem with the network connection.", text(player, R.id.player_fragment_message_text));
        // Both views must be wholly on screen. The visible rect has to be as tall as the view
        // measured at its own width with unbounded height, so clipped or cut-off text fails the
        // check.
        for (View shown : new View[] {player.findViewById(R.id.player_fragment_message_text), diagnose}) {
            Rect onScreen = new Rect();
            assertTrue(shown.getGlobalVisibleRect(onScreen));
            shown.measure(MeasureSpec.makeMeasureSpec(shown.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            assertEquals(shown.getMeasuredHeight(), onScreen.height());
        }
        diagnose.performClick();
        idle();
        // Pressing the diagnose button puts DiagnoseFragment in the main frame.
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame) instanceof DiagnoseFragment);
    }
}
