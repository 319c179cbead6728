/*
 * Opens the effects screen from the player and checks that it has one equalizer row per band of
 * MediaEngine. It then turns on the equalizer and the amplifier, raises the amplifier slider with
 * key presses and compares the label with the engine's state. Finally it drops the engine
 * singleton so a freshly built engine must load the same settings from storage.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The effects screen shows the device's equalizer and the amplifier, drives the engine and is saved. */
public class EffectsTest extends AppHarness {
    @Test
    public void switchesAndSlidersReachTheEngineAndAreRestored() throws Exception {
        PlayerActivity player = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1")).get();
        MediaEngine engine = MediaEngine.getInstance(player);
        player.findViewById(R.id.player_fragment_effects_button).performClick();
        idle();
        // The equalizer rows come from the engine's band count, so the two must match.
        assertEquals(engine.getEqualizerBandCount(), ((LinearLayout) player.findViewById(R.id.effects_fragment_equalizer_rows)).getChildCount());
        assertTrue(engine.getEqualizerBandCount() > 0);
        assertEquals(View.GONE, player.findViewById(R.id.effects_fragment_unavailable_view).getVisibility());

        player.findViewById(R.id.effects_fragment_equalizer_button).performClick();
        // Clicking a row's button toggles its switch, so each button should leave one feature on.
        player.findViewById(R.id.effects_fragment_amplifier_button).performClick();
        assertTrue(((CompoundButton) player.findViewById(R.id.effects_fragment_equalizer_switch)).isChecked());
        SeekBar amplifier = player.findViewById(R.id.effects_fragment_amplifier_slider);
        // The slider runs in steps of 100 engine units, so its maximum is the engine's maximum
        // level divided by 100.
        assertEquals(engine.getAmplifierMaxLevel() / 100, amplifier.getMax());
        for (int i = 0; i < 5; i++) {
            // Each key press raises the slider by its key increment; five presses here read 5 dB
            // and a gain of 500. One step is therefore 1 dB, and the gain is in hundredths of a
            // dB.
            amplifier.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("5 dB", ((TextView) player.findViewById(R.id.effects_fragment_amplifier_text)).getText().toString());
        assertTrue(engine.isEqualizerEnabled() && engine.isAmplifierEnabled());
        assertEquals(500, engine.getAmplifierGain());

        player.findViewById(R.id.effects_fragment_close_button).performClick();
        idle();
        // With the instance gone, getInstance builds a new engine, which can only know the
        // settings from what the close saved.
        ReflectionHelpers.setStaticField(MediaEngine.class, "instance", null);
        MediaEngine reloaded = MediaEngine.getInstance(player);
        assertTrue(reloaded.isEqualizerEnabled() && reloaded.isAmplifierEnabled());
        assertEquals(500, reloaded.getAmplifierGain());
    }
}
