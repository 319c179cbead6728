/*
 * Drives the shared MediaEngine through system events and checks how playback reacts. Each test
 * first starts a stream with play, which loads a scanner, starts it and waits until the engine
 * reports playing. The test then fires a broadcast, a network change or an audio focus callback,
 * and checks isActive, the player object or its volume. The engine's inner player is reached by
 * reflection, so renaming the fields player or exoPlayer breaks these tests. The last test starts
 * a stream that fails and looks in the SoundPlayer singleton's pool for a played sound.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;

import com.google.android.exoplayer2.Player;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SoundPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The engine reacts to unplugged headphones, network changes, audio focus and background failures. */
public class EngineTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * getInstance takes only a context and hands back the static instance that MediaEngineTest
     * clears to force a new engine, so this is the same engine the app's screens use.
     */
    private final MediaEngine engine = MediaEngine.getInstance(app);

    /**
     * playMedia does not leave the engine playing at once, so the helper waits on isPlaying before
     * any event is fired.
     */
    private void play(String stream) throws Exception {
        engine.loadMedia(stream, scanner("Chicago Police Zone 1", stream));
        engine.playMedia();
        waitFor("playing", engine::isPlaying);
    }

    /**
     * Reads the volume that ExoPlayer itself holds, two reflective hops down: first the engine's
     * player field, then that object's exoPlayer field.
     */
    private float volume() {
        return ReflectionHelpers.<Player>getField(ReflectionHelpers.getField(engine, "player"), "exoPlayer").getVolume();
    }

    @Test
    public void unpluggedHeadphonesStopPlayback() throws Exception {
        play("http://streams.example/stream/chicago-police-1");
        // Unplugged headphones are simulated with the broadcast the platform sends. idle lets the
        // main looper deliver it before the check.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(engine.isActive());
    }

    @Test
    public void networkTypeChangeRestartsTheStream() throws Exception {
        play("http://streams.example/stream/chicago-police-1");
        Object player = ReflectionHelpers.getField(engine, "player");
        // Recorded before the switch, so the test can show that the new player resumes from the
        // same point.
        long position = engine.getPlaybackPosition();
        // Switching to mobile data must make the engine build a new player object, hence
        // assertNotSame on the field, while the engine stays active.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertNotSame(player, ReflectionHelpers.getField(engine, "player"));
        assertTrue(engine.isActive());
        assertEquals(position, engine.getPlaybackPosition());
    }

    @Test
    public void audioFocusLossStopsAndTransientLossMutes() throws Exception {
        play("http://streams.example/stream/chicago-police-1");
        // The listener comes from the last focus request the engine made to the shadow
        // AudioManager, so it is the very callback the system would call.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss mutes to volume 0 and keeps playing, and regaining focus restores 1.
        // Only the permanent loss below stops the engine.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0.0f, volume(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, volume(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(engine.isActive());
    }

    @Test
    public void failureWithNoActivityStartedPlaysDisconnectSound() throws Exception {
        // No activity is started in this test, so the failure of this stream is signalled by the
        // disconnect sound.
        engine.loadMedia("http://streams.example/gone/peoria", scanner("Peoria County Dispatch", "http://streams.example/gone/peoria"));
        engine.playMedia();
        waitFor("error", () -> engine.getErrorMessage() != null);
        // The pool belongs to the SoundPlayer singleton. The shadow's playedSounds list records
        // each play, and exactly one is expected for the single failure.
        SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(app), "pool");
        assertEquals(1, ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size());
    }
}
