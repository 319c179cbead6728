/*
 * Shows the player screen for one scanner stream and drives the shared MediaEngine for it. The
 * scanner arrives as JSON in the fragment arguments, is rebuilt in onCreateView, and is then
 * merged with the played time and favorite flag stored in the recent list in SettingsStore. Play
 * buttons, media keys and the one-time autoplay on focus all go through togglePlayback and
 * stopPlayback, which act only when the engine's media tag equals this scanner. Between onStart
 * and onStop the fragment listens for "MediaEngineStatus" events and volume-change broadcasts, and
 * each one redraws every control through updateView. Playing or favoriting rewrites the stored
 * recent list and dispatches "RecentStateUpdated".
 */
package com.selvito.scanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PlayerFragment extends BaseFragment implements EventBus.EventSubscriber {
    /**
     * Packs the scanner as a JSON string under "scanner"; a null scanner leaves the key out, so
     * onCreateView passes null to the ScannerItem constructor. No "autoplay" key is written, so
     * onFocusChanged reads its default of true on the first focus gain.
     */
    public static Fragment newInstance(ScannerItem scanner) {
        Bundle args = new Bundle();
        if (scanner != null) args.putString("scanner", scanner.toJsonString());
        Fragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private SettingsStore preferences;
    private ScannerItem scanner;
    private MediaEngine mediaEngine;
    private AudioManager audioManager;
    private VolumeReceiverController volumeReceiver;

    private View titleBar;
    private View backButton, favoriteButton, menuButton;
    private ImageView scannerIcon;
    private TextView titleText, locationText;
    private ImageView volumeIcon;
    private SeekBar volumeSlider;
    private ImageView playButton;
    private PlayPauseIconDrawable playIcon;
    private ImageView effectsButton, timerButton;
    private TextView messageText, durationText, diagnoseButton;

    /**
     * Copies the played time and favorite flag from the stored recent entry equal to this scanner,
     * so the screen shows saved state rather than whatever the argument JSON held. Only the first
     * match is used; with no match the scanner keeps its own values.
     */
    private void refreshCurrentScanner() {
        ScannerList scanners = new ScannerList();
        scanners.loadJson(preferences.getRecentState());
        for (ScannerItem item : scanners.getScanners()) {
            if (!scanner.equals(item)) continue;
            scanner.setPlayed(item.getPlayed());
            scanner.setFavorite(item.isFavorite());
            break;
        }
    }

    /**
     * Returns true only when it actually stopped this scanner; if another scanner is loaded or
     * this one is inactive it does nothing and returns false.
     */
    private boolean stopPlayback() {
        if (!scanner.equals(mediaEngine.getMediaTag()) || !mediaEngine.isActive()) return false;

        mediaEngine.stopMedia();
        return true;
    }

    /**
     * Returns true only when it started playback; if this scanner is already active it returns
     * false, which callers use to fall through to stopPlayback and so form a toggle. Loading a
     * different scanner first stamps it as played now and moves it to the top of the recent list.
     */
    private boolean togglePlayback() {
        // If the current scanner is not loaded, load it
        if (!scanner.equals(mediaEngine.getMediaTag())) {
            mediaEngine.loadMedia(scanner.getStream(), scanner);
            scanner.setPlayed(System.currentTimeMillis());
            updateRecent();
        }

        // If the scanner isn't playing, start it
        if (!mediaEngine.isActive()) {
            mediaEngine.playMedia();

            // The interstitial is offered only when the host is a PlayerActivity, and only on a
            // start, not on a stop.
            if (getActivity() instanceof PlayerActivity) ((PlayerActivity)getActivity()).maybeShowInterstitial();

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the stored recent list: removes every copy equal to this scanner, inserts it at the
     * front, trims to 50 entries, then sorts. Trimming runs on the pre-sort order, where this
     * scanner sits at index 0, so it is never the entry dropped.
     */
    private void updateRecent() {
        ScannerList scanners = new ScannerList();
        scanners.loadJson(preferences.getRecentState());

        List<ScannerItem> items = new ArrayList<>(Arrays.asList(scanners.getScanners()));
        for (Iterator<ScannerItem> it = items.iterator(); it.hasNext(); ) {
            ScannerItem item = it.next();
            if (item.equals(scanner)) it.remove();
        }
        items.add(0, scanner);
        while (items.size() > 50) items.remove(items.size() - 1);

        // Favorites come first, then newest played first within each group. Example: a favorite
        // played at 100 sorts before a non-favorite played at 900, and two non-favorites at 900
        // and 100 sort 900 first. Collections.sort is stable, so entries comparing equal keep
        // their order.
        Collections.sort(items, new Comparator<ScannerItem>() {
            @Override
            public int compare(ScannerItem o1, ScannerItem o2) {
                boolean f1 = o1.isFavorite(), f2 = o2.isFavorite();
                if (f1 && !f2) return -1;
                if (!f1 && f2) return 1;

                long p1 = o1.getPlayed(), p2 = o2.getPlayed();
                if (p1 < p2) return 1;
                if (p2 < p1) return -1;
                return 0;
            }
        });
        scanners.setScanners(items.toArray(new ScannerItem[0]));

        preferences.setRecentState(scanners.toJson());

        // Lets subscribers that show the recent list know that the stored JSON changed.
        EventBus.dispatch(new EventBus.Event("RecentStateUpdated"));
    }

    /**
     * Engine state is read only when the engine holds this scanner; otherwise the defaults give a
     * blue button, no duration text, a play icon, no message and a hidden diagnose button. Playing
     * takes priority over loading.
     */
    private void updateView() {
        boolean playing = false, loading = false;
        long position = 0, remaining = 0;
        String errorMessage = null, streamTitle = null;
        if (scanner.equals(mediaEngine.getMediaTag())) {
            playing = mediaEngine.isPlaying();
            loading = mediaEngine.isLoading();
            position = mediaEngine.getPlaybackPosition();
            remaining = mediaEngine.getSleepTimerRemaining();
            errorMessage = mediaEngine.getErrorMessage();
            streamTitle = mediaEngine.getStreamTitle();
        }

        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the top padding is saved first and reapplied on all four sides.
        int padding = playButton.getPaddingTop();
        if (playing) {
            playButton.setBackgroundResource(R.drawable.circle_button_green);

            // A sleep timer with time left replaces the elapsed position in the duration line.
            if (remaining > 0) {
                durationText.setText(getString(R.string.player_fragment_sleeping, AppUtils.formatDuration(remaining)));
            } else {
                durationText.setText(getString(R.string.player_fragment_playing, AppUtils.formatDuration(position)));
            }
        } else if (loading) {
            playButton.setBackgroundResource(R.drawable.circle_button_yellow);
            durationText.setText(R.string.player_fragment_loading);
        } else {
            playButton.setBackgroundResource(R.drawable.circle_button_blue);
            durationText.setText(null);
        }
        playButton.setPadding(padding, padding, padding, padding);

        if (playing || loading) {
            // The second argument is true only when the icon actually changes state: open to
            // closed here, closed to open in the other branch.
            playIcon.setOpen(false, playIcon.isOpen());
            playButton.setContentDescription(getString(R.string.action_pause));
        } else {
            playIcon.setOpen(true, !playIcon.isOpen());
            playButton.setContentDescription(getString(R.string.action_play));
        }

        timerButton.setImageResource(remaining > 0 ? R.drawable.icon_timer_off : R.drawable.icon_timer_set);

        // An empty error message falls back to the stream title, as a null one does.
        if (errorMessage != null && errorMessage.length() > 0) {
            messageText.setText(errorMessage);
        } else {
            messageText.setText(streamTitle);
        }

        // The diagnose button shows only when idle with a non-null error; an empty error still
        // shows it while the message line shows the stream title.
        if (playing || loading || errorMessage == null) {
            diagnoseButton.setVisibility(View.GONE);
        } else {
            diagnoseButton.setVisibility(View.VISIBLE);
        }

        int volume = getVolume(), maxVolume = getMaxVolume();
        // Scales the volume to 0–100 for the drawable level, e.g. volume 7 of max 15 gives 7 * 100
        // / 15 = 46 with integer division.
        volumeIcon.getDrawable().setLevel(volume * 100 / maxVolume);
        volumeSlider.setProgress(volume);

        favoriteButton.setActivated(scanner.isFavorite());
    }

    @Override
    public boolean handleBackPressed() {
        Logger.logFormat("PlayerFragment %08X - onBackPressed", System.identityHashCode(this));

        // Leaving while this scanner is loaded but inactive unloads it from the engine; a scanner
        // that is still active keeps its media loaded.
        if (scanner.equals(mediaEngine.getMediaTag()) && !mediaEngine.isActive()) mediaEngine.unloadMedia();

        return super.handleBackPressed();
    }

    @Override
    public void onResume() {
        Logger.logFormat("PlayerFragment %08X - onResume", System.identityHashCode(this));
        super.onResume();

        // Selection is on only between onResume and onPause, which clears it.
        titleText.setSelected(true);
    }

    @Override
    public boolean onKeyDown(KeyEvent event) {
        Logger.logFormat("PlayerFragment %08X - onKeyDown: %d", System.identityHashCode(this), event.getKeyCode());
        // Keys act on the first down event only (repeat count 0), so holding a key does not toggle
        // repeatedly. Play-pause and headset hook toggle, PLAY only starts, PAUSE only stops, and
        // MENU is consumed here but acted on in onKeyUp.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (event.getRepeatCount() == 0 && !togglePlayback()) stopPlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (event.getRepeatCount() == 0) togglePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (event.getRepeatCount() == 0) stopPlayback();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                return super.onKeyDown(event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(KeyEvent event) {
        Logger.logFormat("PlayerFragment %08X - onKeyUp: %d", System.identityHashCode(this), event.getKeyCode());
        // Consumes the key-up events of the media keys handled in onKeyDown so they do not reach
        // the base class; MENU opens the popup on release.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                break;
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                break;
            default:
                return super.onKeyUp(event);
        }
        return true;
    }

    @Override
    public void onStart() {
        Logger.logFormat("PlayerFragment %08X - onStart", System.identityHashCode(this));
        super.onStart();

        // Redraws before subscribing, because status events sent while stopped were not received.
        updateView();
        EventBus.subscribe(this);
        volumeReceiver.register();
    }

    @Override
    public void onFocusChanged(boolean focused) {
        Logger.logFormat("PlayerFragment %08X - onWindowFocusChanged: %s", System.identityHashCode(this), focused);
        super.onFocusChanged(focused);

        // Autoplay runs once: the flag defaults to true when absent and is set to false in the
        // arguments bundle before toggling, so later focus gains do not start playback again.
        if (focused) {
            Bundle args = getArguments();
            if (args != null &&  args.getBoolean("autoplay", true)) {
                args.putBoolean("autoplay", false);

                togglePlayback();
            }
        }
    }

    @Override
    public void onStop() {
        Logger.logFormat("PlayerFragment %08X - onStop", System.identityHashCode(this));
        super.onStop();

        EventBus.unsubscribe(this);
        // Pairs with register in onStart; unregister swallows the error raised when the receiver
        // is not registered.
        volumeReceiver.unregister();
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // Status events are not logged; every other event name is logged and otherwise ignored.
        if (!event.isNamed("MediaEngineStatus")) {
            Logger.logFormat("PlayerFragment %08X - onEventBusEvent: %s", System.identityHashCode(this), event.getName());
        }

        if (event.isNamed("MediaEngineStatus")) {
            updateView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logFormat("PlayerFragment %08X - onCreateView", System.identityHashCode(this));

        View view = inflater.inflate(R.layout.player_fragment, container, false);

        Bundle args = getArguments();
        // Missing arguments become an empty bundle, so the scanner is built from a null string.
        if (args == null) args = new Bundle();

        preferences = SettingsStore.getInstance(view.getContext());
        scanner = new ScannerItem(args.getString("scanner"));
        mediaEngine = MediaEngine.getInstance(view.getContext());
        audioManager = (AudioManager)view.getContext().getSystemService(Context.AUDIO_SERVICE);
        // These must be set before the views below, which read the volume and engine, and before
        // onStart registers the receiver.
        volumeReceiver = new VolumeReceiverController();

        titleBar = view.findViewById(R.id.player_fragment_title_bar);
        AppUtils.setElevationDp(titleBar, 4);

        backButton = view.findViewById(R.id.player_fragment_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) getActivity().onBackPressed();
            }
        });

        favoriteButton = view.findViewById(R.id.player_fragment_favorite_button);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        menuButton = view.findViewById(R.id.player_fragment_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        scannerIcon = (ImageView)view.findViewById(R.id.player_fragment_scanner_icon);

        titleText = (TextView)view.findViewById(R.id.player_fragment_scanner_title);
        titleText.setText(scanner.getTitle());

        locationText = (TextView)view.findViewById(R.id.player_fragment_scanner_location);
        locationText.setText(scanner.getRegionText());

        volumeIcon = (ImageView)view.findViewById(R.id.player_fragment_volume_icon);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute toggle: a non-zero volume is stored in the icon's tag and set to 0, and a
                // tap at zero restores the stored level once and clears it. Example: volume 6
                // gives tag 6 and volume 0, then the next tap gives 6 and no tag. If the volume
                // reached zero some other way there is no tag and the tap does nothing.
                if (getVolume() > 0) {
                    volumeIcon.setTag(getVolume());
                    setVolume(0);
                } else if (volumeIcon.getTag() instanceof Integer) {
                    setVolume((int)volumeIcon.getTag());
                    volumeIcon.setTag(null);
                }
            }
        });

        volumeSlider = (SeekBar)view.findViewById(R.id.player_fragment_volume_slider);
        // The slider range equals the music stream's maximum, so progress maps one to one onto
        // volume steps, and each key press moves one step.
        volumeSlider.setMax(getMaxVolume());
        volumeSlider.setThumbOffset(AppUtils.dpToPixelsInt(view.getContext(), 3));
        volumeSlider.setKeyProgressIncrement(1);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes, so the setProgress call in updateView does not
                // call setVolume again.
                if (fromUser) setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        playIcon = new PlayPauseIconDrawable(Color.WHITE);
        // Starts from the engine's overall activity, not from whether this scanner is the one
        // loaded; updateView in onStart then sets the icon for this scanner.
        playIcon.setOpen(!mediaEngine.isActive(), false);

        playButton = (ImageView)view.findViewById(R.id.player_fragment_play_button);
        playButton.setImageDrawable(playIcon);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts this scanner if it can, otherwise stops it.
                if (!togglePlayback()) stopPlayback();
            }
        });
        AppUtils.setElevationStates(playButton, 6, 12);

        effectsButton = (ImageView)view.findViewById(R.id.player_fragment_effects_button);
        effectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PlayerActivity) ((PlayerActivity)getActivity()).showEffectsFragment();
            }
        });
        AppUtils.setElevationStates(effectsButton, 2, 8);

        timerButton = (ImageView)view.findViewById(R.id.player_fragment_timer_button);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running sleep timer is cancelled with 0; otherwise the timer picker is opened,
                // but only in a PlayerActivity.
                if (mediaEngine.getSleepTimerRemaining() > 0) {
                    mediaEngine.setSleepTimer(0);
                } else if (getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity)getActivity()).showTimerFragment();
                }
            }
        });
        AppUtils.setElevationStates(timerButton, 2, 8);

        messageText = (TextView)view.findViewById(R.id.player_fragment_message_text);
        durationText = (TextView)view.findViewById(R.id.player_fragment_duration_text);

        diagnoseButton = (TextView)view.findViewById(R.id.player_fragment_diagnose_button);
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PlayerActivity) ((PlayerActivity)getActivity()).showDiagnoseFragment();
            }
        });
        AppUtils.setElevationStates(diagnoseButton, 2, 8);

        // Hide the volume controls on short screens
        if (AppUtils.getScreenHeightDp(view.getContext()) <= 432) {
            ((View)volumeIcon.getParent()).setVisibility(View.GONE);
        }

        // Runs after the title and location are set from the argument JSON; only the played time
        // and favorite flag are merged, and they first show in the updateView call in onStart.
        refreshCurrentScanner();

        return view;
    }

    @Override
    public void onDestroyView() {
        Logger.logFormat("PlayerFragment %08X - onDestroyView", System.identityHashCode(this));
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.logFormat("PlayerFragment %08X - onPause", System.identityHashCode(this));
        super.onPause();

        titleText.setSelected(false);
    }

    private int getMaxVolume() {
        // Every volume read and write uses the music stream.
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setVolume(int volume) {
        // Flags 0 changes the volume without showing the system volume UI; updateView then syncs
        // the icon and slider.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        updateView();
    }

    private void showMenu() {
        // Both the menu button and the MENU key reach here; with no activity attached the popup
        // cannot be built.
        if (getActivity() == null) return;

        PopupMenu menu = new PopupMenu(getActivity(), menuButton, 0, R.attr.actionOverflowMenuStyle, 0);
        menu.inflate(R.menu.player_fragment);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_settings) {
                    if (getActivity() instanceof PlayerActivity) ((PlayerActivity)getActivity()).openSettings();
                    return true;
                }
                if (item.getItemId() == R.id.menu_tencodes) {
                    if (getActivity() instanceof PlayerActivity) ((PlayerActivity)getActivity()).showCodesFragment();
                    return true;
                }
                // Unknown item ids return false, leaving the click unhandled.
                return false;
            }
        });

        menu.show();
    }

    private void toggleFavorite() {
        // Flips the flag, then persists it to the recent list, where favorites sort first, and
        // redraws the favorite button.
        scanner.setFavorite(!scanner.isFavorite());
        updateRecent();
        updateView();
    }

    /**
     * Wraps one receiver so register and unregister can be called in any order: register always
     * unregisters first, so repeated onStart calls never register it twice.
     */
    private class VolumeReceiverController {
        private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateView();
            }
        };

        public void register() {
            unregister();

            try {
                // Registers on the activity, so nothing happens while detached; any registration
                // error is swallowed and volume changes are then not followed.
                if (getActivity() != null) getActivity().registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            } catch (Exception e) {
                // ignore
            }
        }

        public void unregister() {
            try {
                if (getActivity() != null) getActivity().unregisterReceiver(volumeReceiver);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
