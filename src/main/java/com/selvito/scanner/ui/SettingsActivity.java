/*
 * Settings screen with three mutually exclusive theme choices (dark, light, and follow system on
 * API 29 and later), a mobile-streaming switch, store and privacy links, and the app version.
 * Choosing a theme stores two flags in SettingsStore and recreates the activity 500 ms later, so
 * BaseActivity.onCreate applies the new theme and onCreate here ticks the matching choice. The
 * streaming switch saves its value at once and, when turned off, stops active playback on a mobile
 * connection. The screen closes itself after two minutes without interaction through
 * setIdleTimeout.
 */
package com.selvito.scanner.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.SettingsStore;

public class SettingsActivity extends BaseActivity {
    private SettingsStore appSettings;
    private MediaEngine engine;

    private View titleBar;
    private View backButton;
    private ImageView logoImage;
    private TextView versionText;
    private View darkThemeButton;
    private CompoundButton darkThemeChoice;
    private View lightThemeButton;
    private CompoundButton lightThemeChoice;
    private View systemThemeButton;
    private CompoundButton systemThemeChoice;
    private View streamingButton;
    private CompoundButton streamingSwitch;
    private TextView marketButton;
    private TextView privacyButton;

    /**
     * Works like a radio group. Returning early when the choice is already checked means tapping
     * the current theme causes no recreate.
     */
    private void selectTheme(CompoundButton button) {
        //
        //  Update UI
        if (button.isChecked()) {
            return;
        }
        // Exactly one choice ends up checked, and the next three lines leave only that choice
        // enabled.
        this.darkThemeChoice.setChecked(button == this.darkThemeChoice);
        this.lightThemeChoice.setChecked(button == this.lightThemeChoice);
        this.systemThemeChoice.setChecked(button == this.systemThemeChoice);
        this.darkThemeChoice.setEnabled(button == this.darkThemeChoice);
        this.lightThemeChoice.setEnabled(button == this.lightThemeChoice);
        this.systemThemeChoice.setEnabled(button == this.systemThemeChoice);
        //
        //  Apply theme
        this.appSettings.setDarkTheme(this.darkThemeChoice.isChecked());
        this.appSettings.setLightTheme(this.lightThemeChoice.isChecked());
        // The recreate is posted 500 ms later through the view's handler rather than called at
        // once.
        button.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        Logger.logFormat("SettingsActivity %08X - onBackPressed", System.identityHashCode(this));
        super.onBackPressed();
        // Sets the closing animation after the back navigation.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logFormat("SettingsActivity %08X - onCreate", System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        //
        //  Initialize
        setContentView(R.layout.settings_activity);
        // 120000 ms is two minutes; the BaseActivity timer counts only while the window has focus.
        setIdleTimeout(120000);
        this.appSettings = SettingsStore.getInstance(this);
        this.engine = MediaEngine.getInstance(this);
        //
        //  Show title bar
        titleBar = findViewById(R.id.settings_activity_title_bar);
        AppUtils.setElevationDp(titleBar, 4.0F);
        //
        //  Show back button
        this.backButton = findViewById(R.id.settings_activity_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //
        //  Show application logo
        this.logoImage = findViewById(R.id.settings_activity_logo_image);
        this.logoImage.setImageDrawable(AppUtils.getAppIcon(this));
        //
        //  Update version information
        this.versionText = findViewById(R.id.settings_activity_version_text);
        this.versionText.setText(getString(R.string.app_version, AppUtils.getVersionName(this)));
        //
        //  Configure dark theme button
        this.darkThemeButton = findViewById(R.id.settings_activity_dark_theme_button);
        this.darkThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice fields are assigned after their listeners are set, which works
                // because the listener reads the field only when a click happens.
                selectTheme(darkThemeChoice);
            }
        });
        this.darkThemeChoice = findViewById(R.id.settings_activity_dark_theme_choice);
        //
        //  Configure light theme button
        this.lightThemeButton = findViewById(R.id.settings_activity_light_theme_button);
        this.lightThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme(lightThemeChoice);
            }
        });
        this.lightThemeChoice = findViewById(R.id.settings_activity_light_theme_choice);
        //
        //  Configure system theme button
        this.systemThemeButton = findViewById(R.id.settings_activity_system_theme_button);
        this.systemThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTheme(systemThemeChoice);
            }
        });
        this.systemThemeChoice = findViewById(R.id.settings_activity_system_theme_choice);
        //
        //  Configure streaming button
        this.streamingButton = findViewById(R.id.settings_activity_mobile_streaming_button);
        this.streamingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row toggles the switch, which fires the change listener below.
                streamingSwitch.toggle();
            }
        });
        this.streamingSwitch = findViewById(R.id.settings_activity_mobile_streaming_switch);
        // The initial value is set before the listener is attached, so showing the stored value
        // neither writes it back nor stops playback.
        this.streamingSwitch.setChecked(this.appSettings.isMobileStreaming());
        this.streamingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appSettings.setMobileStreaming(checked);
                // Turning the switch off stops playback only when the engine is active and the
                // device is connected over a mobile network; turning it on only saves the setting.
                if (!checked) {
                    if (engine.isActive() && AppUtils.isNetworkConnected(SettingsActivity.this) && AppUtils.isMobileNetwork(SettingsActivity.this)) {
                        engine.stopMedia();
                    }
                }
            }
        });
        //
        //  Configure store button
        this.marketButton = findViewById(R.id.settings_activity_market_button);
        // Shows a different store label on devices AppUtils reports as Amazon.
        if (AppUtils.isAmazonDevice(this)) {
            this.marketButton.setText(R.string.settings_activity_market_button_amazon);
        }
        this.marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openStoreListing(SettingsActivity.this);
            }
        });
        //
        //  Configure privacy button
        this.privacyButton = findViewById(R.id.settings_activity_privacy_button);
        this.privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String privacyUrl = getString(R.string.app_privacy);
                AppUtils.openUrl(SettingsActivity.this, privacyUrl);
            }
        });
        //
        //  Apply initial state
        final CompoundButton initialTheme;
        // The dark flag wins. Below API 29, light is ticked unless dark is set, which matches
        // BaseActivity, where that case always resolves to light. Otherwise the system choice is
        // ticked.
        if (this.appSettings.isDarkTheme()) {
            initialTheme = this.darkThemeChoice;
        } else if (this.appSettings.isLightTheme() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            initialTheme = this.lightThemeChoice;
        } else {
            initialTheme = this.systemThemeChoice;
        }
        // Checked directly rather than through selectTheme, so restoring the display triggers no
        // recreate.
        initialTheme.setChecked(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Hidden below API 29, where BaseActivity never follows the system night mode.
            this.systemThemeButton.setVisibility(View.GONE);
        }
        //
        //  Initialize activity transition animation
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        }
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("SettingsActivity %08X - onDestroy", System.identityHashCode(this));
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.logFormat("SettingsActivity %08X - onPause", System.identityHashCode(this));
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logFormat("SettingsActivity %08X - onResume", System.identityHashCode(this));
        super.onResume();
    }

    @Override
    public void onStart() {
        Logger.logFormat("SettingsActivity %08X - onStart", System.identityHashCode(this));
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.logFormat("SettingsActivity %08X - onStop", System.identityHashCode(this));
        super.onStop();
    }
}
