/*
 * Runs the player's diagnostics and returns their output text once the busy view is hidden. The
 * checks run in turn: network status, an internet round trip, then the scanner's own stream. The
 * first failure ends the output with an explanation, as the dead-stream case shows.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selvito.scanner.ui.PlayerActivity;

import org.junit.Test;

/** The diagnostics check the network, the internet and the scanner's server, in turn. */
public class DiagnoseTest extends AppHarness {
    static String diagnose(String title, String stream) throws Exception {
        PlayerActivity player = launchPlayer(scanner(title, stream)).get();
        // Called directly on the activity; idle() then attaches the fragment so its views can be
        // found.
        player.showDiagnoseFragment();
        idle();
        View busy = player.findViewById(R.id.diagnose_fragment_busy_view);
        TextView output = player.findViewById(R.id.diagnose_fragment_output_view);
        // The busy view goes to GONE when the checks end, pass or fail.
        waitFor("diagnostics", () -> busy.getVisibility() == View.GONE);
        return output.getText().toString();
    }

    @Test
    public void liveScannerPassesEveryCheck() throws Exception {
        String output = diagnose("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1");
        // (?s) lets the pattern span lines; timings are matched as \d+ms since they vary from run
        // to run.
        assertTrue(output, output.matches("(?s)\n• Checking network status\\.\\.\\. OK! \\(WIFI\\)\n"
                + "\n• Checking internet connection\\.\\.\\. OK! \\(\\d+ms\\)\n"
                + "\n• Checking connection to Chicago Police Zone 1\\.\\.\\. OK! \\(\\d+ms\\)\n"));
    }

    @Test
    public void deadStreamStopsAtTheServerCheck() throws Exception {
        // This stream fails the server check even though the network and internet checks pass.
        String output = diagnose("Peoria County Dispatch", "http://streams.example/gone/peoria");
        assertTrue(output, output.contains("Checking internet connection... OK!"));
        assertTrue(output, output.endsWith("Checking connection to Peoria County Dispatch... FAILED\n\n"
                + "The server providing this scanner's audio is not responding. Please try a different scanner or wait for this scanner to come back online.\n"));
    }
}
