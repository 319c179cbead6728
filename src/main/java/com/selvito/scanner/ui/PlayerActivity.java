/*
 * Hosts the player screen for one ScannerItem built from the "scanner" intent extra. A
 * PlayerFragment fills the main frame, an ad banner fills the footer, and overlay fragments pushed
 * onto the back stack replace the main frame in turn. Key, back and focus events go first to
 * whatever BaseFragment is in the main frame. Each focus gain may launch an update prompt or,
 * failing that, a rating request, and onActivityResult handles their answers under request codes 1
 * and 2. Interstitials are rate-limited by launch count and by times kept in SettingsStore.
 */
package com.selvito.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AdHelper;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.core.UpdateChecker;

public class PlayerActivity extends BaseActivity implements EventBus.EventSubscriber {

	private SettingsStore preferences;
	private ScannerItem scanner;

	/**
	 * Returns whichever fragment currently fills the main frame, an overlay included, or null when
	 * the frame is empty or holds a different kind of fragment.
	 */
	private BaseFragment getPlayerFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame);
		if (fragment instanceof BaseFragment) {
			return (BaseFragment) fragment;
		}
		return null;
	}

	/**
	 * The stored request is the launch count at the last prompt, and a negative value means
	 * requests are cancelled. For example, with a request of 0 and 12 launches, 12 minus 0 is at
	 * least 10, so the prompt opens and 12 is stored; the next prompt comes at 22 launches.
	 * Returns whether the rating activity was launched.
	 */
	private boolean maybeShowRating() {
		// Get app rating request and launch count
		int appRatingRequest = preferences.getRatingRequest();
		if (appRatingRequest < 0) {
			// Rating request is cancelled
			return false;
		}
		// Compare current launch count with app rating request
		int launchCount = preferences.getLaunchCount();
		if (launchCount - appRatingRequest < 10) {
			// Rating request has not passed the minimum wait number (10 launches)
			return false;
		}
		// Update rating prompt
		preferences.setRatingRequest(launchCount);
		// Launch rating activity
		Intent intent = new Intent(this, RatingActivity.class);
		// Set true only for the very first prompt, when the stored request is still 0.
		intent.putExtra("hide_action3", appRatingRequest == 0);
		startActivityForResult(intent, 2);
		return true;
	}

	private boolean maybeShowUpdatePrompt() {
		// Check if update available
		String updateStore = AppUtils.isAmazonDevice(this) ? "amazon" : "google";
		if (!UpdateChecker.isUpdateAvailable(this, updateStore)) {
			return false;
		}
		// Make sure we did not prompt the user for an update recently, we only
		// prompt once a week
		long curTime = System.currentTimeMillis();
		long updateTime = preferences.getUpdatePrompt();
		// One week is 604,800,000 ms, which fits in an int. A stored time of 0, as MainActivity
		// writes on a version change, always passes this check.
		if (curTime - updateTime < 7 * 24 * 60 * 60 * 1000) {
			return false;
		}
		// Show message allowing the user to navigate to the store and update the application
		preferences.setUpdatePrompt(curTime);
		// Launch update prompt activity
		Intent intent = new Intent(this, PromptActivity.class);
		// The prompt time was saved before launching, so a focus change while the prompt is open
		// does not open it again.
		intent.putExtra("title", getString(R.string.version_update_title, getString(R.string.app_name)));
		intent.putExtra("message", getString(R.string.version_update_prompt));
		intent.putExtra("confirm", getString(R.string.version_update_button_confirm));
		intent.putExtra("dismiss", getString(R.string.version_update_button_dismiss));
		startActivityForResult(intent, 1);
		return true;
	}

	/**
	 * Each show method replaces the main frame and adds the change to the back stack, so Back
	 * restores the previous fragment. The second pair of animations plays when that entry is
	 * popped.
	 */
	public void showCodesFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_bottom)
				.addToBackStack(null)
				.replace(R.id.player_activity_main_frame, CodesFragment.newInstance(scanner))
				.commit();
	}

	public void showDiagnoseFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_bottom)
				.addToBackStack(null)
				.replace(R.id.player_activity_main_frame, DiagnoseFragment.newInstance(scanner))
				.commit();
	}

	public void showEffectsFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_bottom)
				.addToBackStack(null)
				.replace(R.id.player_activity_main_frame, EffectsFragment.newInstance())
				.commit();
	}

	/**
	 * Needs more than 10 launches and more than an hour (3,600,000 ms) since the last show. A
	 * successful show records its time and clears the failure mark. A failed show records the
	 * failure time, which onEventBusEvent uses to retry.
	 */
	public void maybeShowInterstitial() {
		// Only show after more than 10 launches
		if (preferences.getLaunchCount() <= 10) {
			return;
		}
		// Show is only done hourly
		long curTime = System.currentTimeMillis();
		long adTime = preferences.getInterstitialShown();
		if (curTime - adTime <= 60 * 60 * 1000) {
			return;
		}
		if (AdHelper.showInterstitial(this)) {
			// Mark interstitial as shown
			preferences.setInterstitialShown(curTime);
			preferences.setInterstitialFailed(0);
		}
		else {
			// Mark interstitial failure time so we can show on future load
			preferences.setInterstitialFailed(curTime);
		}
	}

	/**
	 * Same flag pair as in MainActivity: an existing SettingsActivity on the stack is brought
	 * forward rather than duplicated.
	 */
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void showTimerFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_bottom)
				.addToBackStack(null)
				.replace(R.id.player_activity_main_frame, TimerFragment.newInstance(scanner))
				.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logFormat("PlayerActivity %08X - onCreate", System.identityHashCode(this));
		super.onCreate(savedInstanceState);
		// Initialise user interface
		setContentView(R.layout.player_activity);
		// Obtain references
		this.preferences = SettingsStore.getInstance(this);
		// Obtain extras from creation intent
		this.scanner = new ScannerItem(getIntent().getStringExtra("scanner"));
		// Add main frame fragment to activity if first run
		if (savedInstanceState == null) {
			// scanner is rebuilt from the intent on every creation, so the show methods always
			// have it. The fragment itself is added only on a fresh start, because the fragment
			// manager restores it after recreation.
			getSupportFragmentManager().beginTransaction().replace(
					R.id.player_activity_main_frame,
					PlayerFragment.newInstance(scanner))
					.commit();
		}
		// Add banner frame fragment to activity if first run
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(
					R.id.player_activity_footer_frame,
					AdHelper.createBannerFragment())
					.commit();
		}
		// Setup entry transition for new activity
		if (savedInstanceState == null) {
			// The slide-in entry animation plays only on first creation, and onBackPressed
			// reverses it.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		// Subscribe to the global event bus
		EventBus.subscribe(this);
	}

	@Override
	public void onDestroy() {
		Logger.logFormat("PlayerActivity %08X - onDestroy", System.identityHashCode(this));
		super.onDestroy();
		// Unsubscribe from the global event bus
		EventBus.unsubscribe(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logFormat("PlayerActivity %08X - onKeyDown: %d", System.identityHashCode(this), keyCode);
		// Relay to player fragment
		if ((getPlayerFragment() != null) && getPlayerFragment().onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.logFormat("PlayerActivity %08X - onKeyUp: %d", System.identityHashCode(this), keyCode);
		// Relay to player fragment
		if ((getPlayerFragment() != null) && getPlayerFragment().onKeyUp(event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		Logger.logFormat("PlayerActivity %08X - onPause", System.identityHashCode(this));
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.logFormat("PlayerActivity %08X - onResume", System.identityHashCode(this));
		super.onResume();
	}

	@Override
	public void onStart() {
		Logger.logFormat("PlayerActivity %08X - onStart", System.identityHashCode(this));
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.logFormat("PlayerActivity %08X - onStop", System.identityHashCode(this));
		super.onStop();
	}

	@Override
	public void onEventBusEvent(EventBus.Event event) {
		if (!event.isNamed("MediaEngineStatus")) {
			Logger.logFormat("PlayerActivity %08X - onEventBusEvent: %s", System.identityHashCode(this), event.getName());
		}
		// Handle interstitial probe
		if (event.isNamed("InterstitialAdLoaded")) {
			// Retry the interstitial if it failed to show shortly before
			long interstitialFailed = preferences.getInterstitialFailed();
			// Retries only when the failed show was under 10 seconds ago and the window has focus;
			// maybeShowInterstitial still applies its own launch and hourly limits.
			if ((interstitialFailed > 0) && (System.currentTimeMillis() - interstitialFailed < 10000)) {
				if (hasWindowFocus()) {
					maybeShowInterstitial();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logFormat("PlayerActivity %08X - onActivityResult: %d, %d", System.identityHashCode(this), requestCode, resultCode);
		// Handle update request response
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Open the store listing of the application
				AppUtils.openStoreListing(this);
			}
		}
		// Handle rating request response
		else if (requestCode == 2) {
			// The result code carries the star count plus one. For example, 5 means 4 stars and
			// opens the store listing, 2 means 1 star and opens an email, and 1 means 0 stars and
			// opens neither; all three cancel future requests. Codes below 1, including
			// RESULT_CANCELED and RESULT_OK, leave the request in place, so the prompt can return
			// 10 launches later.
			if (resultCode >= 1) {
				// Calculate actual star rating
				int starRating = resultCode - 1;
				// Check if rating has 4 or 5 stars, show store listing
				if (starRating >= 4) {
					// Open the store listing of the application
					AppUtils.openStoreListing(this);
				}
				else if (starRating > 0) {
					// Feedback for ratings below 4 stars is sent by email
					AppUtils.sendEmail(this,
							getString(R.string.app_support),
							getString(R.string.app_name) + " " + AppUtils.getVersionName(this));
				}
				// Cancel future rating requests
				preferences.setRatingRequest(-1);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		Logger.logFormat("PlayerActivity %08X - onBackPressed", System.identityHashCode(this));
		// Check if current fragment wants to handle the back button
		if ((getPlayerFragment() != null) && getPlayerFragment().handleBackPressed()) {
			return;
		}
		super.onBackPressed();
		// Check if we reached the last back stack entry
		int stackEntries = getSupportFragmentManager().getBackStackEntryCount();
		// No entries remaining, including the case where Back finished the activity, uses the left
		// and right slide that reverses the entry animation.
		if (stackEntries == 0) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		Logger.logFormat("PlayerActivity %08X - onWindowFocusChanged: %s", System.identityHashCode(this), focused);
		super.onWindowFocusChanged(focused);
		// Relay window focus changes to fragment
		if (getPlayerFragment() != null) {
			// Focus changes go to whatever fragment currently fills the main frame.
			getPlayerFragment().onFocusChanged(focused);
		}
		// When focused, prompt for update, or else for rating
		if (focused && !maybeShowUpdatePrompt()) {
			maybeShowRating();
		}
	}
}
