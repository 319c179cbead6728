/*
 * Checks the app's ad behaviour by reading AdHelper's private static interstitialAd field through
 * reflection. SettingsStore's launch count is raised past the threshold before any activity
 * starts, and the tests wait on the main looper until an instance of b0.a_2 appears in that field.
 * The tests then compare the timestamp and failure count in SettingsStore and the identity of the
 * field's value before and after playback.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.selvito.scanner.core.AdHelper;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The stand-in ads: the player footer's banner, and an interstitial after ten launches, at most hourly. */
public class AdsTest extends AppHarness {
    private static Object interstitial() {
        return ReflectionHelpers.getStaticField(AdHelper.class, "interstitialAd");
    }

    @Test
    public void bannerInFooterAndInterstitialShownHourly() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        // Eleven is one past the ten launches that the ads need.
        settings.setLaunchCount(11);
        // The load is asynchronous, so waitFor lets real and looper time pass until the field
        // holds a b0.a_2.
        waitFor("interstitial", () -> interstitial() instanceof com.google.android.gms.ads.b0.a_2);
        Object loaded = interstitial();
        PlayerActivity player = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1")).get();
        com.google.android.gms.ads.i banner = find(player.findViewById(R.id.player_activity_footer_frame), com.google.android.gms.ads.i.class);
        assertNotNull(banner);
        assertTrue(banner.getHeight() > 0);

        // Opening the player has already shown the loaded interstitial and recorded a non-zero
        // time.
        long shown = settings.getInterstitialShown();
        assertTrue(shown > 0);
        // After a show a new instance is loaded, so the test waits for an object other than the
        // one shown.
        waitFor("next interstitial", () -> interstitial() instanceof com.google.android.gms.ads.b0.a_2 && interstitial() != loaded);
        Object next = interstitial();
        // Two clicks start playback again; within the hour neither the stored show time nor the
        // loaded object may change.
        player.findViewById(R.id.player_fragment_play_button).performClick();
        player.findViewById(R.id.player_fragment_play_button).performClick();
        assertTrue(MediaEngine.getInstance(player).isActive());
        assertEquals(shown, settings.getInterstitialShown());
        assertSame(next, interstitial());
    }

    @Test
    public void failedShowIsRetriedWhenAnInterstitialLoads() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setLaunchCount(11);
        idle();
        // Cleared after idle() so that a load already under way does not fill the field before the
        // player opens.
        ReflectionHelpers.setStaticField(AdHelper.class, "interstitialAd", null);
        // Nothing is loaded when playback starts, so only the retry on "InterstitialAdLoaded" can show one.
        launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1"));
        assertEquals(0, settings.getInterstitialFailed());
        assertTrue(settings.getInterstitialShown() > 0);
    }
}
