/*
 * Runs MediaService under a Robolectric ServiceController and checks its foreground notification
 * and playback controls. Starting playback makes the engine start the service. command replays
 * that intent, or an intent carrying a given action, into onStartCommand and returns the
 * notification last put in the foreground. session calls the MediaSession's internal callback stub
 * by reflection, which is the route the system media controls take. The test steps through play,
 * pause, resume, session pause, play and stop. It then checks that the service stops itself once
 * nothing is loaded, and that STOP_ACTION unloads newly loaded media.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;

import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The media service that the engine starts shows the notification and obeys its actions and the session. */
public class MediaServiceTest extends AppHarness {
    /**
     * Created on the first command and reused afterwards, so every later intent reaches the same
     * service instance.
     */
    private ServiceController<MediaService> service;

    private Notification command(String action) {
        // With no action given, the intent the engine itself started is used. The first call
        // relies on this.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (action != null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), MediaService.class).setAction(action);
        }
        // The first call builds and creates the service with the intent. Later calls only swap the
        // new intent in with withIntent.
        service = service == null ? Robolectric.buildService(MediaService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
        idle();
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** The session callback, as the system's media controls reach it. */
    private void session(String command) {
        MediaSession session = ReflectionHelpers.getField(service.get(), "mediaSession");
        // mCbStub and its methods taking a package name, pid and uid are framework internals of
        // MediaSession, so this call depends on the framework classes Robolectric loads.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        idle();
    }

    @Test
    public void notificationActionsAndSessionControlPlayback() throws Exception {
        MediaEngine engine = MediaEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.loadMedia("http://streams.example/stream/chicago-police-1", scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1"));
        engine.playMedia();
        Notification notification = command(null);
        assertEquals("Chicago Police Zone 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chicago, Illinois", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);

        // After a pause the first action reads Play instead of Pause, so each command must rebuild
        // the notification.
        notification = command(MediaService.PAUSE_ACTION);
        assertFalse(engine.isActive());
        assertEquals("Play", notification.actions[0].title);
        command(MediaService.RESUME_ACTION);
        assertTrue(engine.isActive());

        session("onPause");
        assertFalse(engine.isActive());
        session("onPlay");
        assertTrue(engine.isActive());
        session("onStop");
        // onStop unloads the media rather than only pausing it, so the URL becomes null. The next
        // command then has nothing to show, and the service stops itself.
        assertEquals(null, engine.getMediaUrl());
        command(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        engine.loadMedia("http://streams.example/stream/aurora-fire", scanner("Aurora Fire Rescue", "http://streams.example/stream/aurora-fire"));
        command(null);
        command(MediaService.STOP_ACTION);
        assertEquals(null, engine.getMediaUrl());
    }
}
