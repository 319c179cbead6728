/*
 * Drives the Browse tab from MainActivity. allowLocation follows the prompt activity that Browse
 * starts, confirms it and hands its result back. It then sets a last known location and answers
 * the permission request, after which the list shows a searching row. The tests then wait for the
 * backend's nearby list, or for the error toast when the backend port has no listener. rows
 * flattens the adapter's items into one pipe-separated string for comparison.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.ui.BrowseAdapter;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.PromptActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Browse asks for location, then lists the scanners near the device under distance headers. */
public class BrowseTest extends AppHarness {
    /** The Browse list's rows: the button's text, the headers and the scanners' titles. */
    static String rows(MainActivity main) {
        BrowseAdapter adapter = (BrowseAdapter) ((RecyclerView) main.findViewById(R.id.browse_fragment_list_view)).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object content = adapter.getItem(i).getContent();
            // Scanners contribute their title and other items, the button and distance headers,
            // contribute their content's toString; every item ends with '|'.
            rows.append(content instanceof ScannerItem ? ((ScannerItem) content).getTitle() : content).append('|');
        }
        return rows.toString();
    }

    /** Confirms the location prompt that Browse opens, then grants the permission it asks for. */
    static void allowLocation(MainActivity main) {
        ActivityController<PromptActivity> prompt = follow(main, PromptActivity.class);
        assertTrue(texts(prompt.get().getWindow().getDecorView()).contains("Location access"));
        prompt.get().findViewById(R.id.prompt_activity_confirm_button).performClick();
        // Hands the prompt's result code and data back to MainActivity as the system does after
        // startActivityForResult.
        shadowOf(main).receiveResult(prompt.get().getIntent(), shadowOf(prompt.get()).getResultCode(), shadowOf(prompt.get()).getResultIntent());

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.ACCESS_FINE_LOCATION"));
        // The location is in place before the permission result arrives, so the search that the
        // grant triggers finds it.
        setLocation(41.8781, -87.6298);
        // Two zeros grant both requested permissions, since PERMISSION_GRANTED is 0; this expects
        // exactly two entries in the request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        // Right after the grant, before any response, the list holds only the button in its
        // searching state.
        assertEquals("Searching…|", rows(main));
    }

    @Test
    public void locationPromptThenPermissionThenNearbyScanners() throws Exception {
        MainActivity main = launchMain().get();
        allowLocation(main);
        waitFor("scanners", () -> rows(main).contains("Chicago Police Zone 1"));
        // Scanners are grouped under 25, 50 and 100 mile headers, and the button row now shows the
        // coordinates.
        assertEquals("41.8781, -87.6298|Within 25 miles|Chicago Police Zone 1|Chicago Fire Dispatch|Evanston Police and Fire|"
                + "Within 50 miles|Joliet Public Safety|Within 100 miles|Rockford Area Fire|Milwaukee County Sheriff|", rows(main));
        // texts gives each row's strings in layout order; the first scanner row shows its place
        // and a distance of 0.0 mi.
        assertEquals(Arrays.asList("41.8781, -87.6298", "Within 25 miles", "Chicago Police Zone 1", "Chicago, Illinois", "0.0 mi"),
                texts(main.findViewById(R.id.browse_fragment_list_view)).subList(0, 5));
    }

    @Test
    public void backendFailureToastsAndResetsButton() throws Exception {
        MainActivity main = launchMain().get();
        // The port has no listener before the search starts, so the nearby request fails.
        breakBackend();
        allowLocation(main);
        waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_network_issue), ShadowToast.getTextOfLatestToast());
        // After the failure the list falls back to the idle button alone.
        assertEquals("Tap to find scanners near you|", rows(main));
    }
}
