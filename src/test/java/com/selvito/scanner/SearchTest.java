/*
 * Opens SearchActivity from the first row of the Browse list and checks place search and its
 * history. The first test sets a device location and searches by text in either case. It picks a
 * place, checks the place id returned, feeds that result back to MainActivity and checks the
 * scanners listed for the place. Reopening the search shows the place in the history, and Back
 * first clears the text and only then closes the screen. The second test seeds a five-place
 * history in SettingsStore. It checks that picking an entry moves it to the front and that a new
 * place pushes out the oldest.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The Browse button opens the search; a picked place lists its scanners and joins the history. */
public class SearchTest extends AppHarness {
    /**
     * Row 0 of the Browse list opens the search, and follow then takes the SearchActivity that
     * main started.
     */
    static ActivityController<SearchActivity> openSearch(MainActivity main) {
        clickRow(main.findViewById(R.id.browse_fragment_list_view), 0, false);
        return follow(main, SearchActivity.class);
    }

    @Test
    public void pickedPlaceListsItsScannersAndJoinsHistory() throws Exception {
        setLocation(41.8781, -87.6298);
        MainActivity main = launchMain().get();
        ActivityController<SearchActivity> search = openSearch(main);
        RecyclerView results = search.get().findViewById(R.id.search_activity_list_view);
        // With empty text and no place picked yet, only the Use my location row is shown.
        assertEquals(Arrays.asList("Use my location"), texts(results));

        ((EditText) search.get().findViewById(R.id.search_activity_text_input)).setText("SPRING");
        waitFor("places", () -> texts(results).size() == 2);
        assertEquals(Arrays.asList("Springfield, IL", "Springfield, MO"), texts(results));
        ((EditText) search.get().findViewById(R.id.search_activity_text_input)).setText("chic");
        waitFor("places", () -> texts(results).equals(Arrays.asList("Chicago, IL")));
        clickRow(results, 0, false);
        assertTrue(search.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search.get()).getResultCode());
        // The result carries the place's id, not its display name.
        assertEquals("chicago-il", shadowOf(search.get()).getResultIntent().getStringExtra("place"));
        search.pause().stop().destroy();

        // Robolectric does not deliver the result to the caller on its own, so it is handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search.get()).getResultIntent());
        waitFor("scanners", () -> BrowseTest.rows(main).startsWith("Chicago, IL|"));
        // The Browse list then starts with the place name and a distance header, followed by the
        // place's scanners.
        assertTrue(BrowseTest.rows(main).startsWith("Chicago, IL|Within 25 miles|Chicago Police Zone 1|"));

        ActivityController<SearchActivity> again = openSearch(main);
        assertEquals(Arrays.asList("Use my location", "Chicago, IL"), texts(again.get().findViewById(R.id.search_activity_list_view)));
        ((EditText) again.get().findViewById(R.id.search_activity_text_input)).setText("x");
        // The first Back clears the typed text and keeps the screen open, and the second Back
        // finishes it.
        again.get().onBackPressed();
        assertEquals("", ((EditText) again.get().findViewById(R.id.search_activity_text_input)).getText().toString());
        assertFalse(again.get().isFinishing());
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void historyKeepsFiveNewestFirstWithoutRepeats() throws Exception {
        StringBuilder history = new StringBuilder();
        for (String id : new String[] {"a", "b", "c", "d", "e"}) {
            history.append(history.length() > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"name\":\"Place ").append(id).append("\"}");
        }
        MainActivity main = launchMain().get();
        SettingsStore.getInstance(main).setSearchState("{\"text\":\"\",\"history\":[" + history + "]}");
        ActivityController<SearchActivity> search = openSearch(main);
        // Row 0 is Use my location, so row 3 is the third history entry, c.
        clickRow(search.get().findViewById(R.id.search_activity_list_view), 3, false);
        assertEquals("c", shadowOf(search.get()).getResultIntent().getStringExtra("place"));
        search.pause().stop().destroy();

        search = openSearch(main);
        RecyclerView results = search.get().findViewById(R.id.search_activity_list_view);
        // Picking c moved it to the front without leaving a duplicate, and the other entries keep
        // their order.
        assertEquals(Arrays.asList("Use my location", "Place c", "Place a", "Place b", "Place d", "Place e"), texts(results));
        ((EditText) search.get().findViewById(R.id.search_activity_text_input)).setText("denver");
        waitFor("places", () -> texts(results).equals(Arrays.asList("Denver, CO")));
        clickRow(results, 0, false);
        search.pause().stop().destroy();
        // Denver goes first and the history is capped at five, so Place e, the last entry, is
        // dropped.
        assertEquals(Arrays.asList("Use my location", "Denver, CO", "Place c", "Place a", "Place b", "Place d"),
                texts(openSearch(main).get().findViewById(R.id.search_activity_list_view)));
    }
}
