/*
 * A base for the app's Robolectric tests that wires the app to a backend server in this JVM
 * through the http.proxyPort property. It also sets a connected Wi-Fi network and registers a
 * silent MP3 decoder before each test. After each test it unloads media, clears EventBus
 * subscribers, closes the settings database and nulls the singletons and static fields the app
 * keeps. The static helpers start activities the way Android would, find views, click menus and
 * list rows, and set location. waitFor advances real time and the main looper's clock together, so
 * background threads and delayed posts both progress.
 */
package com.selvito.scanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.selvito.scanner.core.AdHelper;
import com.selvito.scanner.core.AnalyticsTracker;
import com.selvito.scanner.core.DeviceLocator;
import com.selvito.scanner.core.DozeMonitor;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.HttpCacheManager;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;
import com.selvito.scanner.core.SoundPlayer;
import com.selvito.scanner.core.TaskEngine;
import com.selvito.scanner.core.UpdateChecker;
import com.selvito.scanner.ui.MainActivity;
import com.selvito.scanner.ui.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric with the backend stand-in on this machine. The app keeps its
 * state in singletons, which outlive a Robolectric test, so each test ends by putting them back
 * as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * The name under which the decoder below is listed in ShadowMediaCodecList and registered with
     * ShadowMediaCodec; both calls must use the same name.
     */
    private static final String MP3_DECODER = "c2.android.mp3.decoder";
    /**
     * Zero until the first test starts the server; later tests that see this value reuse its port
     * rather than starting another server.
     */
    private static int backendPort;

    @Before
    public void startBackend() throws Exception {
        if (backendPort == 0) {
            backendPort = BackendServer.start(new File("stubs/backend/data")).getAddress().getPort();
        }
        // Set again before every test because breakBackend replaces the port with one where
        // nothing listens.
        System.setProperty("http.proxyPort", Integer.toString(backendPort));
        // Every test starts on a connected Wi-Fi network; tests that need mobile call setNetwork
        // themselves.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The device's MP3 decoder, which Robolectric lacks: each frame gives its 1152 stereo samples, silent.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()).build());
        // The config gives an 8192-byte input buffer and a 4608-byte output buffer; the processor
        // writes zeros, so each decoded frame is silence.
        ShadowMediaCodec.addDecoder(MP3_DECODER, new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> {
            // Moving the position to the limit marks the whole input as consumed, so the codec
            // hands the buffer back instead of waiting on it.
            in.position(in.limit());
            out.put(new byte[4608]);
        }));
    }

    /** The device's active network becomes a connected one of the given type, and the system says so. */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name that getTypeName reports, which the diagnostics print, for example
        // "(WIFI)".
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(manager).setActiveNetworkInfo(info);
        // The broadcast lets the app's connectivity receivers react, and idle() delivers it before
        // the method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @After
    public void resetProcess() {
        // Media is unloaded while the engine singleton still exists, before its instance field is
        // nulled below.
        MediaEngine.getInstance(RuntimeEnvironment.getApplication()).unloadMedia();
        // Subscribers left from this test's activities would otherwise receive the next test's
        // events.
        ReflectionHelpers.<List<?>>getField(ReflectionHelpers.getStaticField(EventBus.class, "listeners"), "subscribers").clear();
        SettingsStore settings = ReflectionHelpers.getStaticField(SettingsStore.class, "instance");
        if (settings != null) {
            // The database is closed before the instance is dropped, so the next test's
            // getInstance opens its own. When no test created the store, the field is null and
            // this step is skipped.
            ReflectionHelpers.<SQLiteDatabase>getField(settings, "database").close();
        }
        for (Class<?> type : new Class<?>[] {MediaEngine.class, SettingsStore.class, TaskEngine.class, SoundPlayer.class}) {
            // With instance null, the next getInstance call builds a fresh object, as a new
            // process would.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "preferences", null);
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "activityCount", 0L);
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "lastStopTime", 0L);
        ReflectionHelpers.setStaticField(AdHelper.class, "initialized", false);
        ReflectionHelpers.setStaticField(AdHelper.class, "interstitialAd", null);
        ReflectionHelpers.setStaticField(UpdateChecker.class, "preferences", null);
        ReflectionHelpers.setStaticField(UpdateChecker.class, "updateThread", null);
        ReflectionHelpers.setStaticField(DozeMonitor.class, "registered", false);
        ReflectionHelpers.setStaticField(HttpCacheManager.class, "cache", null);
        ReflectionHelpers.setStaticField(DeviceLocator.class, "lastUpdateTime", 0L);
    }

    /** Lets time pass, on the main looper's clock too, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Timeout after 750 rounds of 20 ms, that is about 15 seconds of real time and the same
        // span on the looper clock.
        for (int i = 0; !condition.call(); i++) {
            if (i == 750) {
                fail("Timed out waiting for " + what);
            }
            // The real sleep lets worker threads run; idleFor then advances the main looper's
            // clock by the same 20 ms, so delayed messages fire as well.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity for the intent and gives its window focus, as Android shows it. */
    private static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and makes the window visible. Focus is
        // given as well, and idle() runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        idle();
        return controller;
    }

    /** The launcher's activity, started as the launcher starts it. */
    public static ActivityController<MainActivity> launchMain() {
        return show(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The intent that opens the player screen for a scanner, as the app's lists make it. */
    public static Intent playerIntent(ScannerItem scanner) {
        // The scanner travels as a JSON string in the "scanner" extra, the same form
        // PlayerActivity reads.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("scanner", scanner.toJsonString());
    }

    public static ActivityController<PlayerActivity> launchPlayer(ScannerItem scanner) {
        return show(PlayerActivity.class, playerIntent(scanner));
    }

    /** Starts the activity that the given one asked for last, as Android would, and returns it. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // fail throws, so past this check intent is non-null and names the expected class.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return show(type, intent);
    }

    /** Clicks the item of the popup menu on screen that has the given title. */
    public static void clickMenuItem(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(window.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares the CharSequence title by content, whatever its concrete
            // type.
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // The row view is built from the adapter because the popup's list may not be laid
                // out, so the click does not depend on an attached child.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("No menu item " + title);
    }

    /**
     * Searches depth-first in layout order and returns the first match, the view itself included,
     * or null when none matches.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps (or long-presses) the list's row at the position, as a finger would. */
    public static void clickRow(RecyclerView list, int position, boolean longPress) {
        // Scrolling alone does not bind rows until a layout pass; measuring and laying out at the
        // list's current exact size binds the row at the position. Without that,
        // findViewHolderForAdapterPosition returns null and the next line throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        idle();
    }

    /** The device's last known place, with location permission granted. */
    public static void setLocation(double latitude, double longitude) {
        // Permission is granted before the last known location is set, so the app may read it as
        // soon as it asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time is stamped now so the location counts as fresh to any code that checks its age.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A port where nothing listens: the app's HTTP then fails as with no server. */
    public static void breakBackend() throws Exception {
        // Port 0 makes the system pick a free port; the socket closes when the block ends, so the
        // port set in the property has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        }
    }

    public static ScannerItem scanner(String title, String stream) {
        ScannerItem scanner = new ScannerItem();
        scanner.setTitle(title);
        scanner.setStream(stream);
        // Both regions are fixed so every scanner the tests build has the same place.
        scanner.setRegion2("Illinois");
        scanner.setRegion3("Chicago");
        return scanner;
    }

    /** The texts of the views that show on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // Only isShown is checked, not the on-screen rectangle as in Start's printTexts, so shown
        // rows scrolled outside a list's bounds still count.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
