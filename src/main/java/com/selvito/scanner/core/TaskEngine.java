/*
 * Runs two kinds of background lookups against a web service: place suggestions for typed text,
 * and nearby scanners for a chosen place or the device location. Each result is reported as an
 * EventBus event on the main thread. Each begin call replaces a field that tracks the current
 * worker thread. When a worker finishes, it posts to the main looper and dispatches only if it is
 * still the tracked thread, so superseded or cancelled requests are dropped. Workers are never
 * interrupted. Begin, cancel and status calls must run on the main thread, which keeps the
 * tracking fields confined there.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.selvito.scanner.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskEngine {

  /**
   * Built at class load by AppUtils.shiftChars; the endpoint templates below append paths and
   * query strings to it.
   */
  static public final String BASE_URL = AppUtils.shiftChars("9EEAi^^HHH]IJH2C6]4@>^D42??6C\\2A:");

  /**
   * The %s slots are filled with URL-encoded values when a request is made.
   */
  static private final String SCANNERS_URL =
    BASE_URL + "/scanners?latitude=%s&longitude=%s&distance=%s";

  static private final String PLACES_SUGGEST_URL =
    BASE_URL + "/places/suggest/%s?latitude=%s&longitude=%s";

  static private final String PLACE_DETAILS_URL =
    BASE_URL + "/places/details/%s";

  private static TaskEngine instance;

  private Context appContext;
  /**
   * Each holds the most recently started worker of its kind, or null when none is current. They
   * are read and written only on the main thread.
   */
  private Thread placesThread;
  private Thread scannersThread;
  private Handler mainHandler;

  private TaskEngine(Context ctx) {
    appContext = ctx.getApplicationContext();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  private String cleanAddress(String s) {
    // Removes a trailing US country part, including any digits just before its comma,
    // case-insensitively. For example, "Austin, TX 78701, USA" becomes "Austin, TX".
    return s.replaceAll("(?ui)\\d*,\\s*(US|USA|United States)\\s*$", "").trim();
  }

  /**
   * The extra args are header name/value pairs, and an odd trailing name is ignored. Any status
   * other than 200 becomes an IOException. The body is decompressed when the server reports gzip
   * and is capped at 512 KiB.
   */
  private String download(String s, String... args) throws IOException {
    Logger.logFormat("TaskEngine - Downloading: %s", s);
    HttpURLConnection conn = (HttpURLConnection)new URL(s).openConnection();
    try {
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setUseCaches(true);
      if (args != null) {
        for (int i = 0; i + 1 < args.length; i += 2) {
          conn.setRequestProperty(args[i], args[i + 1]);
        }
      }
      // Set after the caller's headers, so it overrides any Accept-Encoding passed in args.
      // Because the header is set explicitly, gzip decoding is done by hand below.
      conn.setRequestProperty("Accept-Encoding", "gzip");
      int rc = conn.getResponseCode();
      Logger.logFormat("TaskEngine - Cache Stats: %d / %d", HttpCacheManager.getHitCount(), HttpCacheManager.getNetworkCount());
      if (rc != 200) {
        throw new IOException(rc + " " + conn.getResponseMessage());
      }
      InputStream nis = conn.getInputStream();
      try {
        String contentEncoding = conn.getHeaderField("Content-Encoding");
        if ("gzip".equals(contentEncoding)) {
          nis = new GZIPInputStream(nis);
        }
        byte[] buf = readLimited(nis, 512 * 1024);
        return new String(buf, "UTF-8");
      } finally {
        try {
          nis.close();
        } catch (Exception ex) {
        }
      }
    } finally {
      try {
        conn.disconnect();
      } catch (Exception ex) {
      }
    }

  }

  /**
   * Throws on any other thread, guarding the main-thread-only tracking fields.
   */
  private void ensureMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new RuntimeException("Not Main Thread");
    }
  }

  /**
   * Attempts to obtain the device location. If successful, returns
   * the location; otherwise returns null
   *
   * @return location
   */
  private Location getDeviceLocation() {
    Location result;
    try {
      result = DeviceLocator.findLastLocation(appContext);
    } catch (Exception ex) {
      result = null;
    }
    if (result == null) {
      Logger.log("TaskEngine - getDeviceLocation() returning (null)");
    } else {
      Logger.logFormat(
        "TaskEngine - getDeviceLocation() returning %.4f %.4f %s",
        result.getLatitude(), result.getLongitude(), new Date(result.getTime()));
    }
    return result;
  }

  /**
   * Extracts an error message from an exception or returns a useful string
   * representation if the message is blank
   *
   * @param ex
   * @return errorMessage
   */
  private String errorMessage(Exception ex) {
    String result;
    result = ex.getMessage();
    if (result == null || result.length() == 0) {
      result = ex.toString();
    }
    return result;
  }

  public static synchronized TaskEngine getInstance(Context ctx) {
    if (instance == null) {
      instance = new TaskEngine(ctx);
    }
    return instance;
  }

  private float distanceMeters(double lat1, double lng1, double lat2,
    double lng2) {
    float[] d = new float[1];
    Location.distanceBetween(lat1, lng1, lat2, lng2, d);
    return d[0];
  }

  /**
   * Returns "City, State" from the first geocoder match. It falls back to four-decimal coordinates
   * when there is no match, the locality or admin area is missing, or the lookup throws.
   */
  private String resolveLocationName(double lat, double lng) {
    // Attempt to reverse geocode the device location
    String locationName;
    try {
      Geocoder gc = new Geocoder(appContext);
      List<Address> addressList = gc.getFromLocation(lat, lng, 1);
      if (addressList.size() > 0) {
        Address a = addressList.get(0);
        String city = a.getLocality();
        String state = a.getAdminArea();
        if (city != null && state != null) {
          locationName = String.format("%s, %s", city, state);
        } else {
          locationName = null;
        }
      } else {
        locationName = null;
      }
    } catch (Exception ex) {
      locationName = null;
    }

    // If we failed to reverse geocode the location, fall back to
    // the coordinates
    if (locationName == null) {
      locationName = String.format(Locale.US, "%.4f, %.4f", lat, lng);
    }

    Logger.logFormat(
      "TaskEngine - getLocationName(%.4f, %.4f) returning %s", lat,
      lng, locationName);

    return locationName;
  }

  private void performGetPlaces(final String input) {
    Logger.logFormat("TaskEngine - performGetPlaces(%s)", input);
    EventBus.Event event;
    try {
      String url;
      String result;

      Location loc = getDeviceLocation();
      // Without a location fix, the latitude and longitude parameters are sent empty.
      String lat = "";
      String lng = "";
      if (loc != null) {
        lat = String.format(Locale.US, "%.4f", loc.getLatitude());
        lng = String.format(Locale.US, "%.4f", loc.getLongitude());
      }

      url = String.format(PLACES_SUGGEST_URL,
        AppUtils.urlEncode(input),
        AppUtils.urlEncode(lat),
        AppUtils.urlEncode(lng));
      result = download(url);

      JSONObject root = new JSONObject(result);
      List<Station> places = new ArrayList<Station>();
      JSONArray placeArray = root.getJSONArray("places");

      for (int i = 0; i < placeArray.length(); ++i) {
        JSONObject place = placeArray.getJSONObject(i);
        Station p = new Station();
        p.setId(place.getString("id"));
        p.setName(cleanAddress(place.getString("name")));
        places.add(p);
      }

      event = new EventBus.Event("GetPlaces",
        "text", input,
        "places",
        places.toArray(new Station[0]));

      Logger.logFormat("TaskEngine - performGetPlaces(%s) SUCCESS", input);
    } catch (Exception ex) {
      Logger.logFormat("TaskEngine - performGetPlaces(%s) FAILURE (%s)",
        input, errorMessage(ex));
      // Network errors are replaced by a localized generic message; other exceptions keep their
      // own message.
      if (ex instanceof IOException) {
        ex = new Exception(appContext.getString(R.string.error_network_issue));
      }
      event = new EventBus.Event("GetPlaces",
        "error", errorMessage(ex));
    }

    // Captured so the main-thread callback can tell whether this worker is still the current one.
    final Thread me = Thread.currentThread();
    final EventBus.Event finalEvent = event;
    mainHandler.post(new Runnable() {
      public void run() {
        // A cancel or a newer begin call has changed placesThread, so this result is discarded.
        if (placesThread == me) {
          placesThread = null;
          EventBus.dispatch(finalEvent);
        }
      }
    });
  }

  private void performGetScanners(final String place) {
    Logger.logFormat("TaskEngine - performGetScanners(%s)", place);
    EventBus.Event event;
    try {
      double lat;
      double lng;
      String locationName;

      // A null or empty place means searching around the device. Otherwise place is an id that the
      // details endpoint resolves to an address and coordinates.
      if (place == null || place.length() == 0) {
        Location loc = getDeviceLocation();
        if (loc == null) {
          throw new Exception(appContext
            .getString(R.string.error_unknown_location));
        }
        lat = loc.getLatitude();
        lng = loc.getLongitude();
        locationName = resolveLocationName(lat, lng);
      } else {
        String url = String.format(PLACE_DETAILS_URL,
          AppUtils.urlEncode(place));
        String result = download(url);

        JSONObject root = new JSONObject(result);
        locationName = cleanAddress(root.getString("address"));
        lat = root.getDouble("latitude");
        lng = root.getDouble("longitude");
      }

      // Query the service for a list of nearby scanners
      String result = download(String.format(SCANNERS_URL,
        AppUtils.urlEncode(String.format(Locale.US, "%.4f", lat)),
        AppUtils.urlEncode(String.format(Locale.US, "%.4f", lng)),
        AppUtils.urlEncode("100")));

      // Decode the returned JSON structure based on our schema
      JSONObject root = new JSONObject(result);
      JSONArray array = root.getJSONArray("scanners");
      List<ScannerItem> scanners = new ArrayList<ScannerItem>();
      for (int i = 0; i < array.length(); ++i) {
        JSONObject obj = array.getJSONObject(i);
        ScannerItem si = new ScannerItem();
        si.setTitle(obj.getString("title"));
        si.setStream(obj.getString("stream"));
        si.setRegion1(obj.getString("region1"));
        si.setRegion2(obj.getString("region2"));
        si.setRegion3(obj.getString("region3"));
        si.setLatitude(obj.getDouble("latitude"));
        si.setLongitude(obj.getDouble("longitude"));

        // Distance is computed locally
        double dLat = si.getLatitude();
        double dLng = si.getLongitude();
        // Meters from the searched point, not from the device.
        si.setDistance(distanceMeters(lat, lng, dLat, dLng));

        // Only keep scanners under 100 miles
        if (si.getDistance() * 0.000621371 < 100.0) {
          scanners.add(si);
        }
      }

      // Sort the results by distance
      Collections.sort(scanners, new Comparator<ScannerItem>() {
        public int compare(ScannerItem lhs, ScannerItem rhs) {
          // Sorts by ascending distance, breaking exact ties by title. The sign is taken from the
          // double difference, so a gap such as 0.4 m is not truncated to 0 as an int cast would
          // do.
          double cmp = lhs.getDistance() - rhs.getDistance();
          if (cmp == 0) {
            cmp = lhs.getTitle().compareTo(rhs.getTitle());
          }
          return (cmp < 0.0) ? -1 : (cmp > 0.0) ? 1 : 0;
        }
      });

      // Post the results to our callers
      event = new EventBus.Event("GetScanners",
        "place", place,
        "location", locationName,
        "latitude", lat,
        "longitude", lng,
        "scanners",
        scanners.toArray(new ScannerItem[0]));

      Logger.logFormat("TaskEngine - performGetScanners(%s) SUCCESS", place);
    } catch (Exception ex) {
      Logger.logFormat("TaskEngine - performGetScanners(%s) FAILURE (%s)",
        place, errorMessage(ex));
      if (ex instanceof IOException) {
        ex = new Exception(appContext.getString(R.string.error_network_issue));
      }
      event = new EventBus.Event("GetScanners",
        "error", errorMessage(ex));
    }

    final Thread me = Thread.currentThread();
    final EventBus.Event finalEvent = event;
    mainHandler.post(new Runnable() {
      public void run() {
        if (scannersThread == me) {
          scannersThread = null;
          EventBus.dispatch(finalEvent);
        }
      }
    });
  }

  /**
   * Reads until read returns 0 or less, and throws as soon as the total would exceed maxLength. A
   * maxLength of 0 or less means no cap. With 524288, a 524289-byte body fails.
   */
  private byte[] readLimited(InputStream in, int maxLength) throws IOException {
    byte[] buf = new byte[16384];
    int len;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
    while ((len = in.read(buf)) > 0) {
      if (maxLength > 0 && baos.size() + len > maxLength) {
        throw new IOException();
      }
      baos.write(buf, 0, len);
    }
    return baos.toByteArray();
  }

  /**
   * Setting placesThread before starting means any earlier worker's result will be discarded when
   * it finishes.
   */
  public void beginGetPlaces(final String input) {
    Logger.logFormat("TaskEngine - beginGetPlaces(%s)", input);
    ensureMainThread();
    cancelGetPlaces();
    placesThread = new Thread("GetPlaces") {
      public void run() {
        performGetPlaces(input);
      }
    };
    placesThread.start();
  }

  public void beginGetScanners(final String place) {
    Logger.logFormat("TaskEngine - beginGetScanners(%s)", place);
    ensureMainThread();
    cancelGetScanners();
    scannersThread = new Thread("GetScanners") {
      public void run() {
        performGetScanners(place);
      }
    };
    scannersThread.start();
  }

  /**
   * Only clears the tracking field. A worker already running still completes its download, but its
   * event is never dispatched.
   */
  public void cancelGetPlaces() {
    Logger.log("TaskEngine - cancelGetPlaces()");
    ensureMainThread();
    placesThread = null;
  }

  public void cancelGetScanners() {
    Logger.log("TaskEngine - cancelGetScanners()");
    ensureMainThread();
    scannersThread = null;
  }
  /**
   * True from beginGetScanners until the result is dispatched or the request is cancelled.
   */
  public boolean isScannersRunning() {
    Logger.log("TaskEngine - queryGetScanners()");
    ensureMainThread();
    return this.scannersThread != null;
  }
}
