/*
 * Shows the browse screen: a button row at position 0, followed by scanners grouped under distance
 * headers. The list is backed by a BrowseCache that is loaded from SettingsStore when the view is
 * created and saved back on every pause. Fetches start on the shared TaskEngine with a place name,
 * or with an empty place, which the code sends only when location permission is held. Results
 * arrive later as a GetScanners event on the EventBus, which refreshes the cache and rebuilds the
 * list. Updates start on resume when enough time has passed, after a search returns, or once
 * permission is granted; without a place and without permission, a prompt activity comes first.
 */
package com.selvito.scanner.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.core.TaskEngine;

public class BrowseFragment extends BaseFragment implements
        EventBus.EventSubscriber, BrowseAdapter.ItemClickListener {

    private BrowseAdapter adapter;
    private BrowseCache cache;
    private SettingsStore preferences;
    private RecyclerView recyclerView;
    private TaskEngine updater;

    /**
     * Below API 23, permissions are granted at install time, so only newer releases check; either
     * fine or coarse location is enough.
     */
    private boolean hasLocationPermission() {

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (AppUtils.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        if (AppUtils.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }
        return false;
    }

    /**
     * Request code 1 is shared with requestLocationPermission; onActivityResult treats an OK
     * result for code 1 as consent and then asks the system for the permissions.
     */
    private void showLocationPrompt() {

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        int requestCode = 1;
        Intent intent = new Intent(getActivity(), PromptActivity.class);
        intent.putExtra("title", getString(R.string.location_permission_title));
        intent.putExtra("message", getString(R.string.location_permission_prompt));
        intent.putExtra("confirm", getString(R.string.location_permission_proceed));
        intent.putExtra("neutral", getString(R.string.location_permission_decline));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Returns early unless the view exists, the fragment is resumed and no fetch is already
     * running, then applies two time gates before starting a fetch.
     */
    private void maybeAutoUpdate() {

        Logger.logFormat("BrowseFragment %08X - maybeAutoUpdate - 1",
                System.identityHashCode(this));

        if (getView() == null) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        if (this.updater.isScannersRunning()) {
            return;
        }

        Logger.logFormat("BrowseFragment %08X - maybeAutoUpdate - 2",
                System.identityHashCode(this));

        long nowTime = System.currentTimeMillis();
        long lastAttemptTime = this.cache.getLastUpdateAttempt();
        long lastSuccessTime = this.cache.getLastUpdateTime();

        long elapsedTime = nowTime - lastAttemptTime;
        // At least 15 minutes (900000 ms) must pass since the last attempt, whether or not that
        // attempt succeeded.
        if (elapsedTime < 900000L) { // 15 minutes.
            return;
        }

        // The success gate depends on whether a place is stored: with a place it is 240 × 60000 ×
        // 6 = 86,400,000 ms (24 hours), without one 240 × 60000 = 14,400,000 ms (4 hours).
        // Example: a last success 5 hours ago refreshes a location-based list but not a
        // place-based one.
        int minutesDefined = 4 * 60; // 4 hours.
        int placeCount = this.cache.getPlace().length();
        elapsedTime = nowTime - lastSuccessTime;
        if (placeCount > 0) {
            if (elapsedTime < (minutesDefined * 60000L * 6L)) { // 24 hours.
                return;
            }
        } else if (elapsedTime < (minutesDefined * 60000L)) {
            return;
        }

        Logger.logFormat("BrowseFragment %08X - maybeAutoUpdate - 3",
                System.identityHashCode(this));

        // The attempt time is recorded before the prompt as well, so declining the prompt still
        // holds off the next automatic try for 15 minutes.
        this.cache.setLastUpdateAttempt(System.currentTimeMillis());
        this.updater.cancelGetScanners();
        if ((this.cache.getPlace().length() <= 0) && !hasLocationPermission()) {
            showLocationPrompt();
        } else {
            this.updater.beginGetScanners(this.cache.getPlace());
            // Called after beginGetScanners so the button can show the busy text if the updater
            // now reports a fetch running.
            updateListButton();
        }
    }

    private void openScanner(int position) {

        Logger.logFormat("BrowseFragment %08X - openScanner: %d",
                System.identityHashCode(this), position);

        if (getActivity() == null) {
            return;
        }
        // Only type 2 rows carry a ScannerItem; the player receives it serialized as JSON in the
        // scanner extra.
        BrowseItem item = this.adapter.getItem(position);
        if (item.getType() != 2) {
            return;
        }
        ScannerItem detail = (ScannerItem) item.getContent();
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("scanner", detail.toJsonString());
        startActivity(intent);
    }

    private void openSearch() {

        Logger.logFormat("BrowseFragment %08X - openSearch",
                System.identityHashCode(this));

        if (getActivity() == null) {
            return;
        }
        // Request code 2 is the one onActivityResult checks to handle the search result.
        int requestCode = 2;
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    private void requestLocationPermission() {

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        int requestCode = 1;
        String[] permissions = new String[2];
        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
        requestPermissions(permissions, requestCode);
    }

    /**
     * Position 0 is reserved for the button row: it is inserted when the list is empty and
     * replaced otherwise. Its text is the stored location, or the idle string when none is stored,
     * and the busy string overrides both whenever a fetch is running.
     */
    private void updateListButton() {

        Logger.logFormat("BrowseFragment %08X - updateListButton",
                System.identityHashCode(this));

        String location = this.cache.getLocation();
        String text = (location.length() > 0) ? location :
                getString(R.string.browse_fragment_button_idle);
        if (this.updater.isScannersRunning()) {
            text = getString(R.string.browse_fragment_button_busy);
        }
        BrowseItem item = new BrowseItem(0, text);
        if (this.adapter.getItemCount() == 0) {
            this.adapter.addItem(item, 0);
        } else {
            this.adapter.setItem(item, 0);
        }
    }

    private void updateListDetails() {

        Logger.logFormat("BrowseFragment %08X - updateListDetails",
                System.identityHashCode(this));

        // Removes rows from the end until only the button row at position 0 remains.
        while (this.adapter.getItemCount() > 1) {
            this.adapter.removeItem(this.adapter.getItemCount() - 1);
        }

        // -1 matches no resource id, so the first scanner always gets a header.
        int prevRid = -1;
        BrowseItem item = null;

        ScannerItem[] scanners = this.cache.getScanners();
        for (ScannerItem scanner : scanners) {
            // Treats getDistance as meters and converts to miles (1 m = 0.000621371 mi), then
            // buckets at 25, 50, 75 and 100 miles; for example, 60,000 m is about 37.3 miles and
            // lands in the 50 bucket, and anything at or above 100 miles uses the far header.
            double miles = 0.000621371 * scanner.getDistance();
            int rid = R.string.browse_fragment_header_far;
            if (miles < 25.0) {
                rid = R.string.browse_fragment_header_25;
            } else if (miles < 50.0) {
                rid = R.string.browse_fragment_header_50;
            } else if (miles < 75.0) {
                rid = R.string.browse_fragment_header_75;
            } else if (miles < 100.0) {
                rid = R.string.browse_fragment_header_100;
            }
            // A header is added only when the bucket differs from the previous scanner's, so
            // consecutive scanners in one bucket share a header; grouping follows the order the
            // cache holds.
            if (rid != prevRid) {
                item = new BrowseItem(1, getString(rid));
                this.adapter.addItem(item, this.adapter.getItemCount());
                prevRid = rid;
            }
            item = new BrowseItem(2, scanner);
            this.adapter.addItem(item, this.adapter.getItemCount());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        Logger.logFormat("BrowseFragment %08X - onRequestPermissionsResult: %d",
                System.identityHashCode(this), requestCode);

        // Code 1 matches requestLocationPermission; if either permission is now held, a
        // location-based fetch starts with an empty place.
        if (requestCode == 1) {
            if (hasLocationPermission()) {
                this.cache.setLastUpdateAttempt(System.currentTimeMillis());
                this.updater.beginGetScanners("");
                updateListButton();
            }
        }
    }

    @Override
    public void onResume() {

        Logger.logFormat("BrowseFragment %08X - onResume",
                System.identityHashCode(this));

        super.onResume();
        maybeAutoUpdate();
    }

    @Override
    public void onStart() {

        Logger.logFormat("BrowseFragment %08X - onStart",
                System.identityHashCode(this));

        super.onStart();
    }

    @Override
    public void onStop() {

        Logger.logFormat("BrowseFragment %08X - onStop",
                System.identityHashCode(this));

        super.onStop();
    }

    @Override
    public void onItemLongClick(BrowseAdapter adapter, View v, int position) {

        Logger.logFormat("BrowseFragment %08X - onItemLongClick: %d",
                System.identityHashCode(this), position);

        // Only scanner rows get the popup, and its listen entry opens the player for the same
        // position.
        this.recyclerView.smoothScrollToPosition(position);
        BrowseItem item = this.adapter.getItem(position);
        if (item.getType() != 2) {
            return;
        }
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.browse_item);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_listen) {
                    openScanner(position);
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // -1 is the value of Activity.RESULT_OK.
        int resultOk = -1;
        int searchRequestCode = 2;

        Logger.logFormat("BrowseFragment %08X - onActivityResult: %d, %d",
                System.identityHashCode(this), requestCode, resultCode);

        // Accepting the location prompt leads straight to the system permission dialog, whose
        // answer arrives in onRequestPermissionsResult.
        if (requestCode == 1) {
            if (resultCode == resultOk) {
                requestLocationPermission();
            }
        }
        if (requestCode == searchRequestCode) {
            if (resultCode == resultOk) {
                if (data != null) {
                    String place = data.getStringExtra("place");
                    // A missing place becomes empty, which means a location-based fetch and
                    // therefore needs permission; a named place is fetched directly.
                    if (place == null) {
                        place = "";
                    }
                    this.cache.setLastUpdateAttempt(System.currentTimeMillis());
                    if ((place.length() <= 0) && !hasLocationPermission()) {
                        showLocationPrompt();
                    } else {
                        this.updater.beginGetScanners(place);
                        updateListButton();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(BrowseAdapter adapter, View v, int position) {

        Logger.logFormat("BrowseFragment %08X - onItemClick: %d",
                System.identityHashCode(this), position);

        this.recyclerView.smoothScrollToPosition(position);
        BrowseItem item = this.adapter.getItem(position);
        if (item.getType() == 0) {
            openSearch();
        } else if (item.getType() == 2) {
            openScanner(position);
        }
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {

        ScannerItem[] scanners;
        String error;
        String place;
        String location;

        // Only the log line skips MediaEngineStatus events; every event is then matched by name.
        if (!event.isNamed("MediaEngineStatus")) {
            Logger.logFormat("BrowseFragment %08X - onEventBusEvent: %s",
                    System.identityHashCode(this), event.getName());
        }
        if (event.isNamed("GetScanners")) {
            place = (String) event.getProperty("place", null);
            location = (String) event.getProperty("location", null);
            scanners = (ScannerItem[]) event.getProperty("scanners", null);
            // The cache and both list parts are replaced only when the event carries both a
            // location and a scanner array; the place may be absent, and setPlace stores it as
            // empty.
            if ((location != null) && (scanners != null)) {
                this.cache.setPlace(place);
                this.cache.setLocation(location);
                this.cache.setScanners(scanners);
                this.cache.setLastUpdateTime(System.currentTimeMillis());
                updateListButton();
                updateListDetails();
            }
            // An error leaves the cached list as it was. The toast shows only while the activity
            // window has focus, and the button is redrawn from the current running state.
            error = (String) event.getProperty("error", null);
            if (error != null) {
                if ((getActivity() != null) && getActivity().hasWindowFocus()) {
                    AppUtils.showToast(getActivity(), error);
                }
                updateListButton();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.logFormat("BrowseFragment %08X - onCreateView",
                System.identityHashCode(this));

        View view = inflater.inflate(R.layout.browse_fragment, container, false);
        // A fresh cache is created and loaded from the saved browse state on each view creation,
        // so the list shows stored results before any fetch. Subscribing here pairs with the
        // unsubscribe in onDestroyView, so events are handled only while a view exists.
        this.cache = new BrowseCache();
        this.preferences = SettingsStore.getInstance(view.getContext());
        this.updater = TaskEngine.getInstance(view.getContext());
        this.adapter = new BrowseAdapter(this);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.browse_fragment_list_view);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        this.cache.load(this.preferences.getBrowseState());
        updateListButton();
        updateListDetails();
        EventBus.subscribe(this);
        return view;
    }

    @Override
    public void onDestroyView() {

        Logger.logFormat("BrowseFragment %08X - onDestroyView",
                System.identityHashCode(this));

        super.onDestroyView();
        EventBus.unsubscribe(this);
    }

    @Override
    public void onPause() {

        Logger.logFormat("BrowseFragment %08X - onPause",
                System.identityHashCode(this));

        super.onPause();
        // Saving on every pause also persists the attempt time recorded just before a prompt or
        // search activity takes over the screen.
        this.preferences.setBrowseState(this.cache.toJson());
    }
}
