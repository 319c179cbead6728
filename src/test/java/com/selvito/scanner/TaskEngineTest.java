/*
 * Calls TaskEngine's begin methods with place ids and checks what it publishes on EventBus. The
 * checks cover scanner lists sorted nearest first with a readable location, place suggestions,
 * error messages for failures, and that cancelled or superseded requests publish nothing. Results
 * arrive asynchronously, so a subscriber added before each test collects the events and next()
 * waits for the oldest one. Each test reads exactly the events it expects, and some then require
 * the list to be empty.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.Station;
import com.selvito.scanner.core.TaskEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** TaskEngine's rules: distance filter and order, address cleaning, errors, superseded requests. */
public class TaskEngineTest extends AppHarness {
    /**
     * Shared by the subscriber and next(). Only events whose names start with Get are kept, so
     * unrelated bus traffic can't be taken for a result.
     */
    private final List<EventBus.Event> events = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.subscribe(event -> {
            if (event.getName().startsWith("Get")) {
                events.add(event);
            }
        });
    }

    /**
     * Waits through the harness's waitFor until an event has arrived, then removes and returns the
     * oldest, so results are read in arrival order.
     */
    private EventBus.Event next() throws Exception {
        waitFor("result", () -> !events.isEmpty());
        return events.remove(0);
    }

    @Test
    public void placeScannersAreNearestFirstWithCleanedAddress() throws Exception {
        TaskEngine engine = TaskEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.beginGetScanners("denver-co");
        EventBus.Event event = next();
        assertEquals("Denver, CO", event.getProperty("location", null));
        ScannerItem[] scanners = (ScannerItem[]) event.getProperty("scanners", null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < scanners.length; i++) {
            titles.add(scanners[i].getTitle());
            // Each distance must be no less than the one before it; the first item has nothing to
            // compare with.
            assertTrue(i == 0 || scanners[i - 1].getDistance() <= scanners[i].getDistance());
        }
        assertEquals(List.of("Denver Police District 6", "Aurora Fire Rescue", "Boulder County Sheriff", "Colorado Springs Police"), titles);
    }

    @Test
    public void suggestionsAreCleanedOfTheCountry() throws Exception {
        TaskEngine.getInstance(RuntimeEnvironment.getApplication()).beginGetPlaces("spring");
        Station[] places = (Station[]) next().getProperty("places", null);
        // The id must stay as served, while the shown names must be only the city and state.
        assertEquals("springfield-il", places[0].getId());
        assertArrayEquals(new String[] {"Springfield, IL", "Springfield, MO"}, new String[] {places[0].getName(), places[1].getName()});
    }

    @Test
    public void failuresBecomeErrorMessages() throws Exception {
        TaskEngine engine = TaskEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.beginGetScanners("atlantis");
        // An unknown place id must surface as the general network message, not as an error of its
        // own.
        assertEquals("There is a problem with the network connection.", next().getProperty("error", null));
        engine.beginGetScanners("");
        // An empty id gets its own message. Afterwards no event may be left over, so each request
        // yields exactly one.
        assertEquals("Your location is not known yet. Please try again.", next().getProperty("error", null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void onlyTheLatestUncancelledRequestIsDelivered() throws Exception {
        TaskEngine engine = TaskEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.beginGetScanners("denver-co");
        engine.beginGetScanners("seattle-wa");
        // Denver's request is superseded by Seattle's. Had Denver's result been published, next()
        // would have returned it first and this check would fail.
        assertEquals("Seattle, WA", next().getProperty("location", null));
        engine.beginGetScanners("boulder-co");
        // A cancelled request must publish nothing. The one-second sleep and the idle give a late
        // result time to arrive before the list is checked.
        engine.cancelGetScanners();
        Thread.sleep(1000);
        idle();
        assertTrue(events.isEmpty());
    }
}
