/*
 * Place-search screen. Each edit of the input runs applyQuery, which stores the trimmed text in
 * SearchState and asks TaskEngine to fetch matching places. Results arrive later as "GetPlaces"
 * events on EventBus, are stored in the state and are drawn by refreshResults. With an empty
 * query, the list shows a locate button followed by the recent stations. Picking a station moves
 * it to the front of the history, which is capped at five, and returns its id in the "place"
 * extra. SearchState is loaded from SettingsStore as JSON in onCreate and saved in onDestroy.
 */
package com.selvito.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.core.Station;
import com.selvito.scanner.core.TaskEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SearchActivity extends BaseActivity implements EventBus.EventSubscriber, SearchAdapter.OnItemClickListener {
    /**
     * Holds the query text, the latest results and the history, and outlives each activity
     * instance through the JSON kept in SettingsStore.
     */
    private SearchState searchState;
    private SettingsStore appSettings;
    private TaskEngine placeSearcher;

    private View titleBar;
    private View backButton;
    private EditText searchInput;
    private View clearButton;
    private SearchAdapter adapter;
    private RecyclerView resultsList;
    private View emptyView;

    /**
     * Runs after every edit, including a clear. Because the text is trimmed, an edit such as
     * "rome" to "rome " starts no new search, but the list is still refreshed.
     */
    private void applyQuery() {
        final String text = searchInput.getText().toString().trim();
        if (!text.equals(searchState.getText())) {
            //
            //  Update state
            searchState.setText(text);
            //
            //  Search for stations
            if (text.length() > 0) {
                // The search is asynchronous; its results come back through onEventBusEvent. An
                // empty query cancels any pending search instead.
                placeSearcher.beginGetPlaces(text);
            } else {
                placeSearcher.cancelGetPlaces();
            }
        }
        //
        //  Display results
        refreshResults();
    }

    /**
     * Rebuilds the whole list from the state on each call.
     */
    private void refreshResults() {
        //
        //  Update view
        final String text = searchState.getText();
        // This visibility also decides what the back key does in onBackPressed.
        clearButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        //
        //  Create list data (kind 0: location button, kind 1: place)
        final List<SearchItem> listItems = new ArrayList<>();
        // With an empty query, the locate button is always added, so the empty view can only
        // appear for a non-empty query with no places.
        if (text.length() == 0) {
            //
            //  Show location button
            listItems.add(new SearchItem(SearchItem.BUTTON, getString(R.string.search_activity_locate_button)));
            //
            //  Show recently-played stations
            for (Station item : searchState.getHistory()) {
                listItems.add(new SearchItem(SearchItem.DETAIL, item));
            }
        } else {
            //
            //  Show search results
            for (Station item : searchState.getPlaces()) {
                listItems.add(new SearchItem(SearchItem.DETAIL, item));
            }
        }
        //
        //  Populate list
        adapter.setItems(listItems);
        //
        //  Show list (or placeholder view)
        resultsList.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEventBusEvent(EventBus.Event e) {
        if (!e.isNamed("MediaEngineStatus")) {
            Logger.logFormat("SearchActivity %08X - onEventBusEvent: %s", System.identityHashCode(this), e.getName());
        }
        if (e.isNamed("GetPlaces")) {
            //
            //  Update results list
            final Station[] places = (Station[]) e.getProperty("places", null);
            // Places and error are handled independently, so one event may update the list, show a
            // message, or both.
            if (places != null) {
                searchState.setPlaces(places);
                refreshResults();
            }
            //
            //  Notify user of failure
            final String error = (String) e.getProperty("error", null);
            // The message is shown only while this window has focus.
            if (error != null && hasWindowFocus()) {
                AppUtils.showToast(this, error);
            }
        }
    }

    @Override
    public void onItemClick(SearchAdapter adapter, View view, int position) {
        Logger.logFormat("SearchActivity %08X - onItemClick: %d", System.identityHashCode(this), position);
        final Intent results = new Intent();
        // Reads from the activity's own adapter field, not the adapter parameter.
        final SearchItem item = this.adapter.getItem(position);
        // The locate button skips the history and adds no extra, so the caller gets RESULT_OK
        // without "place".
        if (item.getKind() == SearchItem.DETAIL) {
            //
            //  Update recently-played stations
            final Station selectedPlace = (Station) item.getValue();
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot
            // be changed in size.
            final List<Station> places = new ArrayList<>(Arrays.asList(searchState.getHistory()));
            // Removes any entry with the same id, inserts the pick at the front and trims to five.
            // For example, with [A,B,C,D,E], picking C gives [C,A,B,D,E], and picking a new F
            // gives [F,A,B,C,D].
            for (Iterator<Station> itr = places.iterator(); itr.hasNext();) {
                final Station nextPlace = itr.next();
                if (nextPlace.getId().equals(selectedPlace.getId())) {
                    itr.remove();
                }
            }
            places.add(0, selectedPlace);
            while (places.size() > 5) {
                places.remove(places.size() - 1);
            }
            searchState.setHistory(places.toArray(new Station[0]));
            results.putExtra("place", selectedPlace.getId());
        }
        //
        //  Close activity
        setResult(Activity.RESULT_OK, results);
        finish();
        // Called after finish to set this screen's closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.scale_out_bottom);
    }

    @Override
    public void onBackPressed() {
        Logger.logFormat("SearchActivity %08X - onBackPressed", System.identityHashCode(this));
        //
        //  Clear search text first
        if (clearButton.getVisibility() == View.VISIBLE) {
            clearButton.callOnClick();
            return;
        }
        //
        //  Handle navigation
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logFormat("SearchActivity %08X - onCreate", System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        //
        //  Initialize
        setContentView(R.layout.search_activity);
        searchState = new SearchState();
        appSettings = SettingsStore.getInstance(this);
        placeSearcher = TaskEngine.getInstance(this);
        //
        //  Show title bar
        titleBar = findViewById(R.id.search_activity_title_bar);
        AppUtils.setElevationDp(titleBar, 4.0F);
        //
        //  Show back button
        backButton = findViewById(R.id.search_activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //
        //  Configure search input field
        searchInput = findViewById(R.id.search_activity_text_input);
        // Only afterTextChanged does work, so each completed edit triggers one applyQuery.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i1) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i1) { }

            @Override
            public void afterTextChanged(Editable editable) {
                applyQuery();
            }
        });
        //
        //  Show clear button
        clearButton = findViewById(R.id.search_activity_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText(null);
            }
        });
        //
        //  Configure place list
        adapter = new SearchAdapter(this);
        resultsList = findViewById(R.id.search_activity_list_view);
        resultsList.setAdapter(adapter);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findViewById(R.id.search_activity_empty_view);
        //
        //  Focus input for text entry
        searchInput.requestFocus();
        //
        //  Restore state
        searchState.loadJson(appSettings.getSearchState());
        refreshResults();
        //
        //  Subscribe to events
        EventBus.subscribe(this);
        //
        //  Initialize activity transition animation
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("SearchActivity %08X - onDestroy", System.identityHashCode(this));
        super.onDestroy();
        //
        //  Reset state
        if (!isChangingConfigurations()) {
            searchState.setText(null);
            searchState.setPlaces(null);
            placeSearcher.cancelGetPlaces();
        }
        //
        //  Persist state
        appSettings.setSearchState(searchState.toJson());
        //
        //  Unsubscribe from events
        EventBus.unsubscribe(this);
    }

    @Override
    public void onPause() {
        Logger.logFormat("SearchActivity %08X - onPause", System.identityHashCode(this));
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logFormat("SearchActivity %08X - onResume", System.identityHashCode(this));
        super.onResume();
    }

    @Override
    public void onStart() {
        Logger.logFormat("SearchActivity %08X - onStart", System.identityHashCode(this));
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.logFormat("SearchActivity %08X - onStop", System.identityHashCode(this));
        super.onStop();
    }
}
