/*
 * Brings the stored launch count to ten, opens the player and checks that it starts
 * RatingActivity. rate picks a star count, presses the first action button, hands the rating
 * result back to the player and returns the activity the player starts next. It then checks that
 * the rating request is settled at -1 and that a later focus change does not ask again, even at
 * thirty launches. The two tests check that five stars lead to the store listing and two stars to
 * a feedback email.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.PlayerActivity;
import com.selvito.scanner.ui.RatingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** After ten launches the player screen asks for a rating; good ratings go to the store, others to email. */
public class RatingTest extends AppHarness {
    /** Counts the tenth launch, then rates with the given stars and the primary action; returns what opened. */
    private Intent rate(int stars) throws Exception {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        // Starting from nine, one stop and start of MainActivity, with six seconds of fake time in
        // between, must count as the tenth launch.
        settings.setLaunchCount(9);
        ActivityController<MainActivity> main = launchMain();
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.start();
        assertEquals(10, settings.getLaunchCount());

        ActivityController<PlayerActivity> player = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1"));
        ActivityController<RatingActivity> rating = follow(player.get(), RatingActivity.class);
        // The primary action button stays hidden until a star is chosen.
        assertEquals(View.GONE, rating.get().findViewById(R.id.rating_activity_action_button_1).getVisibility());
        // The array maps a star count to its button. Index 0 holds a filler value so that stars 1
        // to 5 index directly.
        rating.get().findViewById(new int[] {0, R.id.rating_activity_star_button_1, R.id.rating_activity_star_button_2,
            R.id.rating_activity_star_button_3, R.id.rating_activity_star_button_4, R.id.rating_activity_star_button_5}[stars]).performClick();
        assertEquals(View.GONE, rating.get().findViewById(R.id.rating_activity_action_button_3).getVisibility());
        rating.get().findViewById(R.id.rating_activity_action_button_1).performClick();
        // Robolectric does not pass results between activities on its own, so the rating's result
        // code is delivered to the player by hand.
        shadowOf(player.get()).receiveResult(rating.getIntent(), shadowOf(rating.get()).getResultCode(), null);
        Intent opened = shadowOf(player.get()).getNextStartedActivity();

        // -1 marks the request as done. The raised launch count below checks that the request is
        // not made again.
        assertEquals(-1, settings.getRatingRequest());
        settings.setLaunchCount(30);
        player.windowFocusChanged(false).windowFocusChanged(true);
        Intent next = shadowOf(player.get()).getNextStartedActivity();
        assertNotEquals(RatingActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        return opened;
    }

    @Test
    public void fiveStarsOpenTheStoreListing() throws Exception {
        Intent store = rate(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selvito.scanner", store.getDataString());
    }

    @Test
    public void twoStarsOpenTheFeedbackEmail() throws Exception {
        Intent email = rate(2);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@apps.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Police Scanner 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
