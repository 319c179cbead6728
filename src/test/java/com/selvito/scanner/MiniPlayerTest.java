/*
 * Starts a stream from PlayerActivity, then opens MainActivity and checks that its mini player bar
 * follows the shared engine. The bar must be visible, titled with the scanner and in its playing
 * state. The play button toggles between the stopped and playing views. A tap on the bar opens
 * PlayerActivity with the scanner passed as a string extra, and the stop button unloads the media
 * and hides the bar.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.PlayerActivity;

import org.junit.Test;

import java.time.Duration;

/** MainActivity's mini player bar shows the loaded scanner, plays, stops and opens the player. */
public class MiniPlayerTest extends AppHarness {
    @Test
    public void barShowsLoadedMediaAndActsOnTheEngine() throws Exception {
        ScannerItem chicago = scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1");
        // The engine is looked up from the player activity, but it is the same singleton that the
        // main activity's bar reads.
        MediaEngine engine = MediaEngine.getInstance(launchPlayer(chicago).get());
        waitFor("playing", engine::isPlaying);
        MainActivity main = launchMain().get();
        View bar = main.findViewById(R.id.media_fragment_open_button);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Chicago Police Zone 1", ((TextView) main.findViewById(R.id.media_fragment_title_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.media_fragment_playing_view).getVisibility());

        main.findViewById(R.id.media_fragment_play_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.media_fragment_stopped_view).getVisibility());
        main.findViewById(R.id.media_fragment_play_button).performClick();
        waitFor("playing", () -> main.findViewById(R.id.media_fragment_playing_view).getVisibility() == View.VISIBLE);

        bar.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The extra holds the scanner in string form, and a ScannerItem rebuilt from it must equal
        // the original.
        assertEquals(chicago, new ScannerItem(opened.getStringExtra("scanner")));

        main.findViewById(R.id.media_fragment_stop_button).performClick();
        // One second of fake time lets the stop and the hiding of the bar run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, engine.getMediaUrl());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
