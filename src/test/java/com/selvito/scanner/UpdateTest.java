/*
 * Launches the player screen and waits for UpdateChecker's background thread to finish. It then
 * checks that regaining window focus opens the update prompt and that confirming it opens the
 * store page. A second focus cycle must not bring the prompt back.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvito.scanner.core.UpdateChecker;
import com.selvito.scanner.ui.PlayerActivity;
import com.selvito.scanner.ui.PromptActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Once the background check has seen a newer version, the player screen offers the update, once a week. */
public class UpdateTest extends AppHarness {
    @Test
    public void newerServedVersionPromptsOnceAndOpensStore() throws Exception {
        ActivityController<PlayerActivity> controller = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1"));
        PlayerActivity player = controller.get();
        // The check counts as done once the private static updateThread is null again. The field
        // is read by reflection, so renaming it breaks this wait.
        waitFor("update check", () -> ReflectionHelpers.getStaticField(UpdateChecker.class, "updateThread") == null);
        // Drops the intents started so far, so follow and getNextStartedActivity see only what the
        // focus change starts.
        shadowOf(player).clearNextStartedActivities();

        controller.windowFocusChanged(false).windowFocusChanged(true);
        ActivityController<PromptActivity> prompt = follow(player, PromptActivity.class);
        assertEquals("Police Scanner update", ((android.widget.TextView) prompt.get().findViewById(R.id.prompt_activity_title_text)).getText().toString());
        prompt.get().findViewById(R.id.prompt_activity_confirm_button).performClick();
        // Robolectric doesn't pass results between activities by itself, so the prompt's result
        // code and intent are handed to the player by hand.
        shadowOf(player).receiveResult(prompt.getIntent(), shadowOf(prompt.get()).getResultCode(), shadowOf(prompt.get()).getResultIntent());
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selvito.scanner", store.getDataString());

        controller.windowFocusChanged(false).windowFocusChanged(true);
        Intent next = shadowOf(player).getNextStartedActivity();
        // A null intent, meaning nothing was started, also passes; only a new prompt fails.
        assertNotEquals(PromptActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
