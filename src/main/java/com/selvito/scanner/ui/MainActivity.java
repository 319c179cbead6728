/*
 * Hosts the app's main screen, a two-page ViewPager with a PagerTabs strip above it, a popup
 * overflow menu that leads to settings, and a frame holding a MediaFragment. onCreate wires the
 * views, binds the strip to the pager, reopens the page index saved in SettingsStore and
 * subscribes to EventBus. onPause writes the current page back, so the next launch returns to it.
 * A RecentStateUpdated event bounces the second tab; when the window lacks focus, the tab index
 * waits in the strip's view tag until onWindowFocusChanged replays it.
 */
package com.selvito.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.SettingsStore;

public class MainActivity extends BaseActivity implements EventBus.EventSubscriber {

	private SettingsStore preferences;
	private View titleBar;
	private View menuButton;
	private ViewPager viewPager;
	private PagerTabs pagerTabs;

	/**
	 * Fixed two-page adapter: position 0 gives the browse page, any other position gives the
	 * recent page. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment
	 * reaches the resumed state.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter() {
			super(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			// Must agree with the two branches in getPageTitle and getItem, because PagerTabs
			// builds one tab per counted page.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(R.string.main_activity_page_browse);
			}
			else {
				return getString(R.string.main_activity_page_recent);
			}
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new BrowseFragment();
			}
			else {
				return new RecentFragment();
			}
		}
	}

	/**
	 * CLEAR_TOP together with SINGLE_TOP reuses a SettingsActivity already on the task stack
	 * instead of stacking a second copy.
	 */
	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void showMenu() {
		// Anchored to menuButton and styled with the theme's overflow-menu attribute, so it opens
		// next to the button that triggered it.
		PopupMenu overflow = new PopupMenu(this, menuButton, 0, R.attr.actionOverflowMenuStyle, 0);
		overflow.inflate(R.menu.main_activity);
		overflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.menu_settings) {
					openSettings();
				}
				// Returns true for every item, so a click is consumed even when it is not the
				// settings entry.
				return true;
			}
		});
		overflow.show();
	}

	/**
	 * When the stored version code differs from the installed one, the new code is saved and the
	 * update prompt time is reset to 0. PlayerActivity measures its one-week gap from that time,
	 * so its next check passes at once.
	 */
	private void checkVersionChange() {
		// Check if version changed
		int oldVersion = preferences.getAppVersion();
		int newVersion = AppUtils.getVersionCode(this);
		if (oldVersion != newVersion) {
			// Version was changed, so save new version and reset update prompt
			preferences.setAppVersion(newVersion);
			preferences.setUpdatePrompt(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logFormat("MainActivity %08X - onCreate", System.identityHashCode(this));
		super.onCreate(savedInstanceState);
		// Finish if this activity is not the task root
		if (!isTaskRoot()) {
			// Calling finish inside onCreate sends the system straight to onDestroy, so onPause
			// never runs with the fields left unset.
			finish();
			return;
		}
		// Create main view from layout
		setContentView(R.layout.main_activity);
		// Obtain references
		preferences = SettingsStore.getInstance(this);
		titleBar = findViewById(R.id.main_activity_title_bar);
		menuButton = findViewById(R.id.main_activity_menu_button);
		viewPager = (ViewPager) findViewById(R.id.main_activity_view_pager);
		pagerTabs = (PagerTabs) findViewById(R.id.main_activity_pager_tabs);
		// Setup user interface and event handlers
		AppUtils.setElevationDp(titleBar, 4);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu();
			}
		});
		// The adapter has to be set before pagerTabs.setViewPager, which reads the adapter's count
		// and titles to build tabs; otherwise the strip would stay empty.
		viewPager.setAdapter(new MainPagerAdapter());
		// Each of these setters rebuilds the tabs, but the strip is not yet bound, so they only
		// store settings until setViewPager below.
		pagerTabs.setTabTextCaps(true);
		pagerTabs.setStretchTabs(true);
		pagerTabs.setDividerColor(0x80FFFFFF);
		pagerTabs.setIndicatorColor(0xFFFFFFFF);
		pagerTabs.setViewPager(viewPager);
		// Restores the saved page only after the strip is bound, so its registered page listener
		// can follow the switch.
		viewPager.setCurrentItem(preferences.getMainTab());
		// Check if new version of the app
		if (savedInstanceState == null) {
			// Runs only on a fresh start, not when the activity is recreated after a configuration
			// change.
			checkVersionChange();
		}
		// Add media frame fragment to activity if first run
		if (savedInstanceState == null) {
			// After recreation the fragment manager restores MediaFragment by itself; replacing
			// again would create a second instance.
			getSupportFragmentManager().beginTransaction().replace(
					R.id.main_activity_media_frame,
					new MediaFragment())
					.commit();
		}
		// Subscribe to the global event bus
		EventBus.subscribe(this);
	}

	@Override
	public void onDestroy() {
		Logger.logFormat("MainActivity %08X - onDestroy", System.identityHashCode(this));
		super.onDestroy();
		// Unsubscribe from the global event bus
		EventBus.unsubscribe(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logFormat("MainActivity %08X - onKeyDown: %d", System.identityHashCode(this), keyCode);
		// The Menu key is consumed on the way down so the framework does not act on it; the popup
		// opens on key up instead.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.logFormat("MainActivity %08X - onKeyUp: %d", System.identityHashCode(this), keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Stores the visible page index each time the activity pauses, and onCreate reads it back
	 * through getMainTab.
	 */
	@Override
	public void onPause() {
		Logger.logFormat("MainActivity %08X - onPause", System.identityHashCode(this));
		super.onPause();
		// Save last view pager position
		preferences.setMainTab(viewPager.getCurrentItem());
	}

	@Override
	public void onResume() {
		Logger.logFormat("MainActivity %08X - onResume", System.identityHashCode(this));
		super.onResume();
	}

	@Override
	public void onStart() {
		Logger.logFormat("MainActivity %08X - onStart", System.identityHashCode(this));
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.logFormat("MainActivity %08X - onStop", System.identityHashCode(this));
		super.onStop();
	}

	@Override
	public void onEventBusEvent(EventBus.Event event) {
		// MediaEngineStatus is skipped in the log because onWindowFocusChanged dispatches it on
		// every focus gain.
		if (!event.isNamed("MediaEngineStatus")) {
			Logger.logFormat("MainActivity %08X - onEventBusEvent: %s", System.identityHashCode(this), event.getName());
		}
		// Handle recent state updated events
		if (event.isNamed("RecentStateUpdated")) {
			// Acts only when page 1, the recent page, is not already showing. With window focus
			// the tab bounces now; otherwise the index 1 is parked in the strip's tag for
			// onWindowFocusChanged to replay.
			if (viewPager.getCurrentItem() != 1) {
				if (hasWindowFocus()) {
					pagerTabs.animateTab(1);
				}
				else {
					pagerTabs.setTag(1);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		Logger.logFormat("MainActivity %08X - onWindowFocusChanged: %s", System.identityHashCode(this), focused);
		super.onWindowFocusChanged(focused);
		// Trigger a media engine status event on window focus
		if (focused) {
			// Dispatched to every EventBus subscriber, this activity included, each time the
			// window gains focus.
			EventBus.dispatch(new EventBus.Event("MediaEngineStatus"));
		}
		// Check if we have pending tab animation to trigger
		if (focused && (pagerTabs.getTag() instanceof Integer)) {
			// The instanceof check skips the step when nothing is pending, and clearing the tag
			// afterward makes a parked animation play only once.
			pagerTabs.animateTab((Integer) pagerTabs.getTag());
			pagerTabs.setTag(null);
		}
	}
}
