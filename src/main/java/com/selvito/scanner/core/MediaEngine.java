/*
 * Runs one stream playback session for the app: a lazily created singleton holds the loaded url
 * and tag, owns at most one StreamPlayer at a time, and reports changes as MediaEngineStatus
 * events on EventBus, also starting MediaService each time. Callers load a url with loadMedia.
 * playMedia then creates the player and takes the wake lock, wifi lock and audio focus. stopMedia
 * drops the player and the locks but keeps the url, and unloadMedia clears everything. One
 * EngineCallbacks object listens for player, network, noisy-audio and focus events and turns them
 * into stops, restarts or volume changes, while a main-thread handler re-posts status every 500 ms
 * during playback and enforces the sleep timer.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.selvito.scanner.R;

import java.io.IOException;

import org.json.JSONObject;

public class MediaEngine {
    /**
     * Created lazily by getInstance and only assigned there, so once built the same engine serves
     * every later caller.
     */
    private static MediaEngine instance;

    private Context context;
    private Handler handler;
    private WifiLockHelper wifiLock;
    private WakeLockHelper wakeLock;
    private SettingsStore preferences;
    private EngineCallbacks callbacks;
    private StreamPlayer player;
    private AudioEffects audioEffects;
    private String mediaUrl;
    private Object mediaTag;
    /**
     * elapsedRealtime at which the current player started, or 0 while none is running;
     * getPlaybackPosition, the 500 ms status ticks and the meaning of sleepTimerEnd all depend on
     * it.
     */
    private long playStartTime;
    /**
     * Holds two kinds of value: while stopped, the remaining sleep duration in milliseconds; while
     * playing, an absolute elapsedRealtime deadline. playMedia and stopMedia convert between them,
     * and 0 means no timer.
     */
    private long sleepTimerEnd;
    /**
     * Last failure text for the UI; cleared at the start of each play attempt and on unload.
     */
    private String errorMessage;

    private MediaEngine(Context context) {
        Logger.log("MediaEngine - Constructor");

        // Only the application context is kept, since the singleton outlives any activity that
        // first asks for it.
        this.context = context.getApplicationContext();

        // Any message on this main-thread handler, in practice the what=1 tick scheduled by
        // postStatus, posts status again, which schedules the next tick and keeps the loop going.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                postStatus();
                return true;
            }
        });

        // audioEffects and preferences must be assigned before loadAudioEffects runs at the end of
        // the constructor.
        audioEffects = new AudioEffects();

        preferences = SettingsStore.getInstance(this.context);

        callbacks = new EngineCallbacks();

        SoundPlayer.getInstance(this.context);
        new NoisyReceiver(this.context, callbacks);
        // The monitor is not stored; it registers its broadcast receiver in its own constructor
        // and reports through callbacks.
        new NetworkMonitor(this.context, callbacks);

        loadAudioEffects();

        Logger.log("MediaEngine - Constructor Complete");
    }

    /**
     * Receives network, noisy audio, player and audio focus callbacks
     */
    private class EngineCallbacks implements NoisyReceiver.NoisyListener, NetworkMonitor.NetworkChangeListener, StreamPlayer.StateListener, AudioManager.OnAudioFocusChangeListener {
        /*
         * NetworkMonitor.NetworkChangeListener Members
         */
        @Override
        public void onNetworkTypeChanged(int type) {
            Logger.logFormat("MediaEngine - Callbacks - onNetworkTypeChanged: %d", type);

            if (isActive()) {
                // A network switch restarts the stream on the new connection. The old start time
                // is kept so getPlaybackPosition counts from the first start, and it is restored
                // only if playMedia really started a player, since a failed restart leaves
                // playStartTime at 0.
                long playStartTime = MediaEngine.this.playStartTime;

                // stopMedia turns a running sleep deadline back into a remaining duration and
                // playMedia turns it into a new deadline, so the timer carries across the restart.
                stopMedia();
                playMedia();

                if (MediaEngine.this.playStartTime > 0) {
                    MediaEngine.this.playStartTime = playStartTime;
                }
            }
        }

        /*
         * StreamPlayer.StateListener Members
         */
        @Override
        public void onStateChanged(StreamPlayer player, int state) {
            // Events from a player that was already replaced or released are dropped, so a late
            // callback cannot stop the current stream.
            if (player != MediaEngine.this.player) {
                return;
            }

            switch (state) {
                case StreamPlayer.STATE_LOADING:
                    Logger.log("MediaEngine - Callbacks - onStateChanged: STATE_LOADING");
                    postStatus();
                    break;
                case StreamPlayer.STATE_PLAYING:
                    Logger.log("MediaEngine - Callbacks - onStateChanged: STATE_PLAYING");
                    postStatus();
                    break;
                // Any other state, STATE_STOPPED from ExoPlayer idle or ended, ends the session;
                // stopMedia already updates the notification, hence the early return.
                default:
                    Logger.log("MediaEngine - Callbacks - onStateChanged: STATE_STOPPED");
                    stopMedia();
                    return;
            }
            updateNotification();
        }

        @Override
        public void onError(StreamPlayer player, Exception e) {
            if (player != MediaEngine.this.player) {
                return;
            }

            // A null is treated as an IOException, so it is reported with the network message
            // below.
            if (e == null) {
                e = new IOException();
            }
            Logger.logFormat("MediaEngine - Callbacks - onError: %s", e.toString());

            // An I/O failure thrown directly or carried one level deep as the cause, as in a
            // PlaybackException, is shown as the localized network-issue text instead of its raw
            // message.
            if (e instanceof IOException || e.getCause() instanceof IOException) {
                e = new Exception(MediaEngine.this.context.getString(R.string.error_network_issue));
            }
            errorMessage = e.getMessage();

            // Exceptions with no message fall back to toString, so errorMessage is never null or
            // empty after this point.
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = e.toString();
            }

            // Extra arguments make postStatus dispatch an Event carrying "error" and the text
            // instead of the bare event name.
            postStatus("error", errorMessage);

            disconnectIfIdle();
        }

        /*
         * NoisyReceiver.NoisyListener Members
         */
        @Override
        public void onBecomingNoisy() {
            Logger.log("MediaEngine - Callbacks - onAudioBecomingNoisy");
            stopMedia();
        }

        /*
         * AudioManager.OnAudioFocusChangeListener Members
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // GAIN restores full volume and permanent LOSS stops playback. Both transient cases
            // mute to 0 but keep the player and its connection, so a later GAIN is heard again
            // without reconnecting. Other values are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.log("MediaEngine - Callbacks - onAudioFocusChange: AUDIOFOCUS_GAIN");

                    if (player != null) {
                        player.setVolume(1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.log("MediaEngine - Callbacks - onAudioFocusChange: AUDIOFOCUS_LOSS");
                    stopMedia();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.log("MediaEngine - Callbacks - onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");

                    if (player == null) {
                        break;
                    }
                    player.setVolume(0.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.log("MediaEngine - Callbacks - onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                    if (player == null) {
                        break;
                    }
                    player.setVolume(0.0f);
                    break;
            }
        }
    }

    /**
     * disconnectIfIdle
     */
    private void disconnectIfIdle() {
        // The disconnect sound plays only when AnalyticsTracker.getLaunchTime() returns 0;
        // sendDisconnect, called from playMedia and unloadMedia, stops the same sound.
        if (AnalyticsTracker.getLaunchTime() == 0) {
            SoundPlayer.getInstance(context).play("disconnect");
        }
    }

    /**
     * releaseAudioFocus
     */
    private void releaseAudioFocus() {
            Logger.log("MediaEngine - releaseAudioFocus");
        // Passes the same callbacks object that acquireAudioFocus hands to requestFocus.
        AudioFocusHelper.abandonFocus(context, callbacks);
    }

    /**
     * releaseWakeLocks
     */
    private void releaseWakeLocks() {
        Logger.log("MediaEngine - releaseWakeLocks");

        // Each lock is nulled after release, so acquireWakeLocks builds a fresh one next time and
        // a repeated release does nothing.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * postStatus
     */
    private void postStatus(Object... args) {
        // Without arguments only the event name is posted; with arguments, such as ("error",
        // message), they travel inside an EventBus.Event.
        if (args.length == 0) {
            EventBus.post("MediaEngineStatus");
        } else {
            EventBus.dispatch(new EventBus.Event("MediaEngineStatus", args));
        }

        // While playing, each post either ends playback once the sleep deadline has passed or
        // schedules the next tick in 500 ms, and removeMessages keeps one pending tick however
        // often status is posted. With no timer the remaining value is 0, which never stops.
        // Example: deadline 1,060,000 at now 1,060,200 gives -200, so stopMedia runs; it zeroes
        // playStartTime first, so its own postStatus schedules no further tick.
        if (playStartTime > 0) {
            if (getSleepTimerRemaining() < 0) {
                stopMedia();
            } else {
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }
    }

    /**
     * sendDisconnect
     */
    private void sendDisconnect() {
        SoundPlayer.getInstance(context).stop("disconnect");
    }

    /*
     * updateNotification
     */
    private void updateNotification() {
        Logger.log("MediaEngine - updateNotification");

        // Runs after most state changes; from API 26 a service started while the app is in the
        // background must go through startForegroundService.
        Intent service = new Intent(context, MediaService.class);
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(service);
        } else {
            context.startForegroundService(service);
        }
    }

    /*
     * acquireAudioFocus
     */
    private void acquireAudioFocus() {
        Logger.log("MediaEngine - acquireAudioFocus");
        // callbacks is passed as the focus listener, so focus changes reach
        // EngineCallbacks.onAudioFocusChange.
        AudioFocusHelper.requestFocus(context, callbacks);
    }

    /*
     * acquireWakeLocks
     */
    private void acquireWakeLocks() {
        Logger.log("MediaEngine - acquireWakeLocks");

        // The null checks make repeated acquisition harmless; the locks are held until stopMedia
        // calls releaseWakeLocks.
        if (wakeLock == null) {
            wakeLock = WakeLockHelper.acquire(context, "MediaEngine");
        }

        if (wifiLock == null) {
            wifiLock = WifiLockHelper.acquire(context, "MediaEngine");
        }
    }

    /**
     * getInstance
     */
    public static synchronized MediaEngine getInstance(Context context) {
        // synchronized makes concurrent first calls share one instance; the context passed by any
        // later call is ignored.
        if (instance == null) {
            instance = new MediaEngine(context);
        }

        return instance;
    }

    /**
     * getSleepTimerRemaining
     */
    public long getSleepTimerRemaining() {
        long result = sleepTimerEnd;

        // Returns the stored duration when stopped or when no timer is set, and deadline minus now
        // while playing; a negative result means the deadline has passed. Example: deadline
        // 1,060,000 at now 1,030,000 gives 30,000.
        if (result > 0 && playStartTime > 0) {
            result -= SystemClock.elapsedRealtime();
        }

        return result;
    }

    /**
     * isActive
     */
    public boolean isActive() {
        /*
         * Loading and playing are considered to be active.
         */
        if (player != null) {
            switch (player.getPlaybackState()) {
                case StreamPlayer.STATE_LOADING:
                case StreamPlayer.STATE_PLAYING:
                    return true;
            }
        }

        return false;
    }

    /**
     * isLoading
     */
    public boolean isLoading() {
        return player != null && player.getPlaybackState() == StreamPlayer.STATE_LOADING;
    }

    /**
     * isPlaying
     */
    public boolean isPlaying() {
        return player != null && player.getPlaybackState() == StreamPlayer.STATE_PLAYING;
    }

    /**
     * loadAudioEffects
     */
    public void loadAudioEffects() {
        Logger.log("MediaEngine - loadAudioEffects");

        // Resetting first leaves known settings if the stored JSON cannot be parsed; keys that are
        // missing fall back to disabled and level 0.
        resetAudioEffects();

        try {
            JSONObject config = new JSONObject(preferences.getAudioEffects());

            setEqualizerEnabled(config.optBoolean("equalizerEnabled", false));

            // Band levels are keyed by index, equalizerBandLevel0 up to one less than the current
            // band count; saveAudioEffects writes the same keys.
            for (int i = 0; i < getEqualizerBandCount(); i++) {
                setEqualizerBandLevel(i, config.optInt("equalizerBandLevel" + i, 0));
            }

            setAmplifierEnabled(config.optBoolean("amplifierEnabled", false));
            setAmplifierGain(config.optInt("amplifierGain", 0));
        } catch (Exception ignored) {
            // A failure midway may already have applied some values, so everything is reset again.
            resetAudioEffects();
        }
    }

    /**
     * loadMedia
     */
    public void loadMedia(String url, Object tag) {
        Logger.logFormat("MediaEngine - loadMedia: %s", url);

        // Loading replaces any current media: unloadMedia stops the player, drops the old url,
        // error and sleep timer, and releases audio focus, so a null url just unloads.
        unloadMedia();

        if (url == null) {
            return;
        }

        mediaUrl = url;
        mediaTag = tag;

        // Playback is not started here; playMedia does that.
        postStatus();
        updateNotification();
    }

    /**
     * playMedia
     */
    public void playMedia() {
        Logger.log("MediaEngine - playMedia");

        // Does nothing without a loaded url or while a player already exists; a restart needs
        // stopMedia first, as onNetworkTypeChanged does.
        if (mediaUrl == null) {
            return;
        }

        if (player != null) {
            return;
        }

        errorMessage = null;

        sendDisconnect();

        // These checks run before any player exists, so a refusal leaves the engine stopped, with
        // errorMessage set and an error event posted.
        if (!AppUtils.isNetworkConnected(context)) {
            errorMessage = context.getString(R.string.error_no_network_detected);
            postStatus("error", errorMessage);
            disconnectIfIdle();
            return;
        }

        // Mobile data is refused unless the mobile streaming setting allows it.
        if (!preferences.isMobileStreaming() && AppUtils.isMobileNetwork(context)) {
            errorMessage = context.getString(R.string.error_no_mobile_streaming);
            postStatus("error", errorMessage);
            disconnectIfIdle();
            return;
        }

        player = new StreamPlayer(context, callbacks);
        player.play(mediaUrl);

        playStartTime = SystemClock.elapsedRealtime();

        // A stored remaining duration becomes an absolute deadline. Example: 60,000 ms left and a
        // start at 1,000,000 give 1,060,000.
        if (sleepTimerEnd > 0) {
            sleepTimerEnd += playStartTime;
        }

        // Must follow play(), because getAudioSessionId returns 0 until the StreamPlayer has built
        // its ExoPlayer.
        audioEffects.setSessionId(player.getAudioSessionId());

        // playStartTime is already set, so this post starts the 500 ms tick loop.
        postStatus();
        acquireWakeLocks();
        acquireAudioFocus();
        updateNotification();
    }

    /**
     * resetAudioEffects
     */
    public void resetAudioEffects() {
        Logger.log("MediaEngine - resetAudioEffects");

        setEqualizerEnabled(false);

        int bandCount = getEqualizerBandCount();

        for (int i = 0; i < bandCount; i++) {
            // With five or more bands the first and last bands start at getEqualizerPresetLevel,
            // which returns that band's minimum level, and the rest at 0; with fewer bands every
            // band goes to 0. Example: 5 bands puts bands 0 and 4 at their minimum and bands 1 to
            // 3 at 0.
            if (bandCount >= 5 && (i == 0 || i == (bandCount - 1))) {
                setEqualizerBandLevel(i, getEqualizerPresetLevel(i));
            } else {
                setEqualizerBandLevel(i, 0);
            }
        }

        setAmplifierEnabled(false);
        setAmplifierGain(0);
    }

    /**
     * saveAudioEffects
     */
    public void saveAudioEffects() {
        Logger.log("MediaEngine - saveAudioEffects");

        // If building the JSON throws, null is what gets stored.
        String audioEffects = null;

        try {
            JSONObject config = new JSONObject();

            config.put("equalizerEnabled", isEqualizerEnabled());

            for (int i = 0; i < getEqualizerBandCount(); i++) {
                config.put("equalizerBandLevel" + i, getEqualizerBandLevel(i));
            }

            config.put("amplifierEnabled", isAmplifierEnabled());
            config.put("amplifierGain", getAmplifierGain());

            audioEffects = config.toString();
        } catch (Exception ignored) { }

        preferences.setAudioEffects(audioEffects);
    }

    /**
     * setAmplifierEnabled
     */
    public void setAmplifierEnabled(boolean enabled) {
        Logger.logFormat("MediaEngine - setAmplifierEnabled: %s", enabled);
        audioEffects.setLoudnessEnabled(enabled);
    }

    /**
     * setAmplifierGain
     */
    public void setAmplifierGain(int gainmB) {
        Logger.logFormat("MediaEngine - setAmplifierGain: %d", gainmB);
        audioEffects.setLoudnessGain(gainmB);
    }

    /**
     * setEqualizerBandLevel
     */
    public void setEqualizerBandLevel(int band, int levelmB) {
        Logger.logFormat("MediaEngine - setEqualizerBandLevel: %d, %d", band, levelmB);
        audioEffects.setBandLevel(band, levelmB);
    }

    /**
     * setEqualizerEnabled
     */
    public void setEqualizerEnabled(boolean enabled) {
        Logger.logFormat("MediaEngine - setEqualizerEnabled: %s", enabled);
        audioEffects.setEqualizerEnabled(enabled);
    }

    /**
     * setSleepTimer
     */
    public void setSleepTimer(long time) {
        Logger.logFormat("MediaEngine - setSleepTimer: %d", time);

        // While stopped the value is kept as a duration for playMedia to turn into a deadline;
        // while playing it becomes a deadline at once. Example: 600,000 requested at elapsed
        // 2,000,000 during playback gives 2,600,000. Zero or negative clears the timer.
        if (time > 0) {
            if (playStartTime <= 0) {
                sleepTimerEnd = time;
            } else {
                sleepTimerEnd = SystemClock.elapsedRealtime() + time;
            }
        } else {
            sleepTimerEnd = 0;
        }

        postStatus();
        updateNotification();
    }

    /**
     * stopMedia
     */
    public void stopMedia() {
        Logger.log("MediaEngine - stopMedia");

        // Without a player this is a no-op, so the several stop paths (focus loss, noisy output,
        // timer expiry, stopped state, network restart) can overlap.
        if (player == null) {
            return;
        }

        // Effects are reset before the player whose audio session they were given is released.
        audioEffects.reset();

        player.release();
        player = null;

        // Zeroing playStartTime before postStatus ends the tick loop and makes
        // getSleepTimerRemaining read sleepTimerEnd as a duration.
        playStartTime = 0;

        // The deadline turns back into the remaining duration, clamped at 0 so an expired timer is
        // cleared. Example: deadline 1,060,000 stopped at 1,030,000 leaves 30,000.
        if (sleepTimerEnd > 0) {
            sleepTimerEnd -= SystemClock.elapsedRealtime();

            if (sleepTimerEnd < 0) {
                sleepTimerEnd = 0;
            }
        }

        postStatus();
        // Audio focus is kept here; only unloadMedia gives it up.
        releaseWakeLocks();
        updateNotification();
    }

    /**
     * unloadMedia
     */
    public void unloadMedia() {
        Logger.log("MediaEngine - unloadMedia");

        // With nothing loaded there is nothing to release, which makes the call from loadMedia a
        // no-op the first time.
        if (mediaUrl == null) {
            return;
        }

        stopMedia();

        mediaUrl = null;
        mediaTag = null;
        errorMessage = null;
        // Unloading also discards any sleep timer, unlike stopMedia, which only pauses it.
        sleepTimerEnd = 0;

        postStatus();
        releaseAudioFocus();
        updateNotification();

        sendDisconnect();
    }

    /**
     * getters
     */
    public long getPlaybackPosition() {
        // Milliseconds since the current player started, 0 when stopped; after a network restart
        // the first start time is kept, so the count goes on.
        long result = 0;

        if (playStartTime > 0) {
            result = SystemClock.elapsedRealtime() - playStartTime;
        }

        return result;
    }

    public boolean isAmplifierEnabled() {
        return audioEffects.isLoudnessEnabled();
    }

    public int getAmplifierGain() {
        return audioEffects.getLoudnessGain();
    }

    public int getAmplifierMaxLevel() {
        return audioEffects.getLoudnessMax();
    }

    public int getEqualizerBandCount() {
        return audioEffects.getBandCount();
    }

    public int getEqualizerBandFrequency(int band) {
        return audioEffects.getBandCenterFreq(band);
    }

    public int getEqualizerBandLevel(int band) {
        return audioEffects.getBandLevel(band);
    }

    public int getEqualizerBandMaxLevel(int band) {
        return audioEffects.getBandMax(band);
    }

    /**
     * The preset level is the band's minimum; resetAudioEffects applies it to the outer bands.
     */
    public int getEqualizerPresetLevel(int band) {
        return audioEffects.getBandMin(band);
    }

    public boolean isEqualizerEnabled() {
        return audioEffects.isEqualizerEnabled();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getMediaTag() {
        return mediaTag;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getStreamTitle() {
        // StreamPlayer returns a title only while playing, so this is null when stopped or
        // loading.
        return player != null ? player.getStreamTitle() : null;
    }
}
