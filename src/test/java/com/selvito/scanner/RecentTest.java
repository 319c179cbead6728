/*
 * Plays scanners through PlayerActivity and checks the Recent tab and its stored state. The first
 * test plays two scanners and marks one as favorite. It expects that one under a Favorites header,
 * before the Recently played header. It then opens a row with a tap and uses a row menu to listen
 * and to remove. The second test seeds fifty played scanners, one of them a favorite, into
 * SettingsStore as JSON. It checks that a new play lands right after the favorite while the list
 * stays at fifty.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.PlayerActivity;
import com.selvito.scanner.ui.RecentAdapter;
import com.selvito.scanner.ui.ScannerList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Played scanners top the Recent tab; favorites go first under their header; rows open, listen and remove. */
public class RecentTest extends AppHarness {
    static final ScannerItem CHICAGO = scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1");
    static final ScannerItem AURORA = scanner("Aurora Fire Rescue", "http://streams.example/stream/aurora-fire");

    @Test
    public void playedAndFavoriteScannersListedOpenedAndRemoved() throws Exception {
        PlayerActivity chicago = launchPlayer(CHICAGO).get();
        launchPlayer(AURORA);
        chicago.findViewById(R.id.player_fragment_favorite_button).performClick();
        idle();
        assertTrue(chicago.findViewById(R.id.player_fragment_favorite_button).isActivated());

        MainActivity main = launchMain().get();
        ((ViewPager) main.findViewById(R.id.main_activity_view_pager)).setCurrentItem(1);
        idle();
        RecyclerView list = main.findViewById(R.id.recent_fragment_list_view);
        // Rows mix headers and scanners, so the positions below count the header rows: row 1 is
        // Chicago and row 3 is Aurora.
        assertEquals(Arrays.asList("Favorites", "Chicago Police Zone 1", "Recently played", "Aurora Fire Rescue"), titles(list));

        clickRow(list, 3, false);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(AURORA, new ScannerItem(opened.getStringExtra("scanner")));

        // Here clickRow is called with true and a menu item is picked after it, unlike the plain
        // tap on row 3 above.
        clickRow(list, 1, true);
        clickMenuItem("Listen");
        assertEquals(CHICAGO, new ScannerItem(shadowOf(main).getNextStartedActivity().getStringExtra("scanner")));
        clickRow(list, 1, true);
        clickMenuItem("Remove");
        // With Chicago removed only Aurora remains, and neither header is shown any more.
        assertEquals(Arrays.asList("Aurora Fire Rescue"), titles(list));
    }

    @Test
    public void newPlayGoesFirstAfterFavoritesAndTheListKeepsFifty() throws Exception {
        ScannerList stored = new ScannerList();
        ScannerItem[] items = new ScannerItem[50];
        for (int i = 0; i < 50; i++) {
            items[i] = scanner("Scanner " + (50 - i), "http://streams.example/gone/" + i);
            // Played values run from 50 down to 1, so items[0] is the newest play and items[49],
            // Scanner 1, the oldest.
            items[i].setPlayed(50 - i);
        }
        items[0].setFavorite(true);
        stored.setScanners(items);
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setRecentState(stored.toJson());

        launchPlayer(AURORA);
        stored.loadJson(SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getRecentState());
        assertEquals(50, stored.getScanners().length);
        assertEquals("Scanner 50", stored.getScanners()[0].getTitle());
        // Aurora, the new play, goes right after the favorite. To keep fifty entries the oldest,
        // Scanner 1, is dropped, which leaves Scanner 2 last.
        assertEquals("Aurora Fire Rescue", stored.getScanners()[1].getTitle());
        assertEquals("Scanner 2", stored.getScanners()[49].getTitle());
    }

    /** The list's rows: headers, then the scanners' titles. */
    static List<String> titles(RecyclerView list) {
        RecentAdapter adapter = (RecentAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header rows hold their label as a String value, and scanner rows hold a ScannerItem.
            Object value = adapter.getItem(i).getValue();
            titles.add(value instanceof ScannerItem ? ((ScannerItem) value).getTitle() : (String) value);
        }
        return titles;
    }
}
