/*
 * Opens the ten-codes page from the player's popup menu and checks the HTML that CodesFragment
 * passes to its WebView, read through the shadow's last loadDataWithBaseURL call. openCodes also
 * closes the page and checks that PlayerFragment is back in the main frame. A direct call to the
 * private parseCodes checks how lines of codes.txt split into code and text.
 */
package com.selvito.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selvito.scanner.core.CodesPageBuilder;
import com.selvito.scanner.ui.CodesFragment;
import com.selvito.scanner.ui.PlayerActivity;
import com.selvito.scanner.ui.PlayerFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/** The player menu's ten-codes page, built from assets/codes.txt in the theme's colours. */
public class CodesTest extends AppHarness {
    static String openCodes() {
        PlayerActivity player = launchPlayer(scanner("Chicago Police Zone 1", "http://streams.example/stream/chicago-police-1")).get();
        player.findViewById(R.id.player_fragment_menu_button).performClick();
        clickMenuItem("Ten-codes");
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame) instanceof CodesFragment);
        // The shadow keeps the last data passed to loadDataWithBaseURL, which is the page as
        // built.
        String page = shadowOf((WebView) player.findViewById(R.id.codes_fragment_web_view)).getLastLoadDataWithBaseURL().data;
        player.findViewById(R.id.codes_fragment_close_button).performClick();
        idle();
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.player_activity_main_frame) instanceof PlayerFragment);
        return page;
    }

    @Test
    public void pageListsTheCodesInTheThemeColours() {
        String page = openCodes();
        assertTrue(page.contains("<tr><td class=\"code\">10-4</td><td>Message received, OK</td></tr>"));
        // Colours are written as rgba with the alpha as a fraction printed to six decimals.
        assertTrue(page.contains("background: rgba(250, 250, 250, 1.000000)"));
        assertTrue(page.contains("color: rgba(0, 0, 0, 0.870588)"));
    }

    @Test
    @Config(qualifiers = "w480dp")
    public void wideScreensGetTwoColumns() {
        assertTrue(openCodes().contains("<tr><td class=\"code\">10-1</td><td>Receiving poorly</td><td class=\"code\">10-2</td><td>Receiving well</td></tr>"));
    }

    @Test
    public void eachLineGivesItsCodeAndTheRestOfTheLine() {
        // The first token of each line is the code and the trimmed rest is its text; inner double
        // spaces stay. A line with no text, such as "lonely", and blank lines are dropped.
        List<String> codes = ReflectionHelpers.callStaticMethod(CodesPageBuilder.class, "parseCodes",
                ClassParameter.from(String.class, "  10-4   Message  received\nlonely\n\n10-7\tOut of service\n"));
        assertEquals(Arrays.asList("10-4", "Message  received", "10-7", "Out of service"), codes);
    }
}
