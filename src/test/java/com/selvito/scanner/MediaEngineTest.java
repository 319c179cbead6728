/*
 * Checks two MediaEngine rules through its public API, with the main looper's fake clock standing
 * for time. The sleep timer is set while stopped and counts down only during playback. It pauses
 * its count on stopMedia, clamps negative values to zero and is dropped by unloadMedia. Amplifier
 * settings are clamped to the range 0 to max and survive a new engine built after the static
 * instance field is cleared. They fall back to disabled and zero when the stored JSON cannot be
 * parsed.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SettingsStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** MediaEngine's rules: the sleep timer held as a duration while stopped and a deadline while playing; effects saved and loaded. */
public class MediaEngineTest extends AppHarness {
    @Test
    public void sleepTimerCountsOnlyWhilePlayingAndUnloadDiscardsIt() throws Exception {
        MediaEngine engine = MediaEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.loadMedia("http://streams.example/stream/aurora-fire", scanner("Aurora Fire Rescue", "http://streams.example/stream/aurora-fire"));
        engine.setSleepTimer(600000);
        // 100 seconds of fake time pass with the engine stopped, and the timer still reads its
        // full 600000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(600000, engine.getSleepTimerRemaining());
        engine.playMedia();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // Only the 100 seconds spent playing count: 600000 − 100000 = 500000.
        assertEquals(500000, engine.getSleepTimerRemaining());
        engine.stopMedia();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(500000, engine.getSleepTimerRemaining());
        // A negative duration reads back as 0, never as a negative remainder.
        engine.setSleepTimer(-5);
        assertEquals(0, engine.getSleepTimerRemaining());
        engine.setSleepTimer(1000);
        engine.unloadMedia();
        assertEquals(0, engine.getSleepTimerRemaining());
    }

    @Test
    public void effectsAreClampedSavedAndLoadedAndBadSettingsReset() {
        MediaEngine engine = MediaEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.setAmplifierGain(engine.getAmplifierMaxLevel() + 100);
        assertEquals(engine.getAmplifierMaxLevel(), engine.getAmplifierGain());
        engine.setAmplifierGain(-100);
        assertEquals(0, engine.getAmplifierGain());
        engine.setAmplifierGain(1200);
        engine.setAmplifierEnabled(true);
        engine.saveAudioEffects();
        // Clearing the static field forces getInstance to build a new engine, which must read the
        // saved gain of 1200 back from SettingsStore.
        ReflectionHelpers.setStaticField(MediaEngine.class, "instance", null);
        engine = MediaEngine.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1200, engine.getAmplifierGain());

        // The stored JSON is cut off mid-value, so parsing fails and loadAudioEffects must reset
        // the amplifier to disabled with zero gain.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setAudioEffects("{\"amplifierEnabled\": tru");
        engine.loadAudioEffects();
        assertFalse(engine.isAmplifierEnabled());
        assertEquals(0, engine.getAmplifierGain());
    }
}
