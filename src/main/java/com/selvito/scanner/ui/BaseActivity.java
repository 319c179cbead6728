/*
 * Base class for the app's activities. It swaps the theme declared in the manifest for a dark
 * variant when stored settings or the system night mode call for one. In onStart it recreates the
 * activity if the applied theme no longer matches. It also runs an idle timer that finishes the
 * activity after a set time without user interaction. The timer is created in onCreate, rearmed on
 * every user interaction or window focus change, and cancelled in onDestroy. Subclasses turn it on
 * through setIdleTimeout, which works only after super.onCreate has created the timer.
 */
package com.selvito.scanner.ui;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.SettingsStore;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate runs, so setIdleTimeout must not be called before super.onCreate.
     */
    private InactivityTimer idleTimer;

    /**
     * Posts message 1 to the main looper, and handling that message finishes the activity; a
     * timeoutMillis of 0 leaves the timer disabled.
     */
    private class InactivityTimer {
        private Handler handler;
        private long timeoutMillis;

        public InactivityTimer() {
            this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    finish();
                    return true;
                }
            });
        }

        public void restart() {
            //
            //  Restart timer
            cancel();
            // Arms only while the window has focus, so losing focus cancels the countdown through
            // onWindowFocusChanged, and regaining it starts a full new period.
            if (timeoutMillis > 0 && hasWindowFocus()) {
                handler.sendEmptyMessageDelayed(1, timeoutMillis);
            }
        }

        public void start(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            restart();
        }

        public void cancel() {
            handler.removeMessages(1);
        }
    }

    public void setIdleTimeout(long timeoutMillis) {
        idleTimer.start(timeoutMillis);
    }

    /**
     * Resolution order: the explicit dark setting wins, then the explicit light setting, then the
     * system night mode on API 29 and later; anything else is light.
     */
    public boolean isDarkThemeActive() {
        SettingsStore appSettings = SettingsStore.getInstance(this);
        if (appSettings.isDarkTheme()) {
            return true;
        }
        if (appSettings.isLightTheme()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return AppUtils.isDarkTheme(this);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.idleTimer = new InactivityTimer();
        // Stays 0 if the lookup throws, which matches none of the styles below, so neither the
        // theme swap nor the portrait lock happens.
        int activityTheme = 0;
        try {
            final ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            activityTheme = activityInfo.getThemeResource();
        } catch (Exception e) { }
        // Mapping: AppTheme and AppTheme_Splash become AppTheme_Dark, and AppTheme_Dialog becomes
        // AppTheme_Dialog_Dark; in light mode only Splash is replaced, by AppTheme, and every
        // other theme is kept.
        if (isDarkThemeActive()) {
            int appTheme = R.style.AppTheme_Dark;
            if (activityTheme == R.style.AppTheme) {
                setTheme(appTheme);
            } else if (activityTheme == R.style.AppTheme_Dialog) {
                appTheme = R.style.AppTheme_Dialog_Dark;
                setTheme(appTheme);
            } else if (activityTheme == R.style.AppTheme_Splash) {
                setTheme(appTheme);
            }
        } else {
            if (activityTheme == R.style.AppTheme_Splash) {
                setTheme(R.style.AppTheme);
            }
        }
        // setTheme is called before super.onCreate so the chosen theme is already in place when
        // the activity builds its views.
        super.onCreate(savedInstanceState);
        // Compares against the manifest theme, not the swapped one, so only full-screen AppTheme
        // activities are locked to portrait, and only when the smallest screen side is under
        // 600dp.
        if (AppUtils.getSmallestScreenWidthDp(this) < 600 && activityTheme == R.style.AppTheme) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        // Hardware volume keys adjust the media stream on these screens.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.idleTimer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        final TypedValue lightThemeAttr = new TypedValue();
        // isLightTheme data of 0 means the applied theme is dark. If it disagrees with what the
        // settings now resolve to, for example after the setting or the system night mode changed
        // while the activity was stopped, the activity is recreated so onCreate can pick again.
        if (getTheme().resolveAttribute(R.attr.isLightTheme, lightThemeAttr, true)) {
            final boolean initialDarkTheme = isDarkThemeActive();
            final boolean currentDarkTheme = lightThemeAttr.data == 0;
            if (initialDarkTheme != currentDarkTheme) {
                // On API 24 and later, recreate is called directly; on older versions it is posted
                // to run on a later turn of the main looper instead of inside onStart.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    recreate();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        this.idleTimer.restart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.idleTimer.restart();
    }
}
