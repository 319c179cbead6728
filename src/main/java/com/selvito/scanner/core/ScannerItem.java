/*
 * Holds one scanner listing (title, stream, three region strings, coordinates, distance,
 * last-played time and favorite flag) and converts it to and from JSON using the same keys. String
 * fields never hold null, because the setters and clear() substitute "". Three display strings are
 * computed lazily and cached, and each setter that feeds a cache resets it to null so the next
 * getter recomputes it. Equality and hashing depend only on title and stream.
 */
package com.selvito.scanner.core;

import java.util.Locale;

import org.json.JSONObject;

public class ScannerItem {
  private boolean favorite;
  private double distance;
  private double latitude;
  private double longitude;
  private long played;
  private String region1;
  private String region2;
  private String region3;
  private String stream;
  private String title;

  /**
   * Lazy display caches; null means the value is rebuilt on the next getter call.
   */
  private String distanceText;
  private String regionText;
  private String playedText;

  public ScannerItem() {
    clear();
  }

  /**
   * Invalid JSON leaves the item cleared rather than throwing.
   */
  public ScannerItem(String s) {
    readJsonString(s);
  }

  public ScannerItem(JSONObject object) {
    readJson(object);
  }

  public void setStream(String s) {
    stream = (s != null ? s : "");
  }
  public void setTitle(String s) {
    title = (s != null ? s : "");
  }

  /**
   * Clearing first lets keys missing from the object fall back to defaults. An exception resets
   * the whole item instead of leaving it partly filled.
   */
  public void readJson(JSONObject object) {
    clear();
    try {
      setTitle(object.optString("title", ""));
      setStream(object.optString("stream", ""));
      setRegion1(object.optString("region1", ""));
      setRegion2(object.optString("region2", ""));
      setRegion3(object.optString("region3", ""));
      setLatitude(object.optDouble("latitude", 0.0));
      setLongitude(object.optDouble("longitude", 0.0));
      setDistance(object.optDouble("distance", 0.0));
      // Without explicit defaults, a missing key yields 0 and false.
      setPlayed(object.optLong("played"));
      setFavorite(object.optBoolean("favorite"));
    } catch (Exception ex) {
      clear();
    }
  }
  public String getDistanceText() {
    if (distanceText == null) {
      // Distance is stored in meters, and this factor converts it to miles, so 16093.4 m becomes
      // "10.0 mi".
      double dist = getDistance() * 0.000621371;
      distanceText = String.format(Locale.US, "%.1f mi", dist);
    }
    return distanceText;
  }

  public String getRegionText() {
    if (regionText == null) {
      // Joins region3 and region2, adding ", " only when both are non-empty; region1 is not part
      // of it. For example, "Austin" and "Texas" give "Austin, Texas", while "" and "Texas" give
      // "Texas".
      regionText = String.format("%s%s%s",
        getRegion3(), (getRegion3().length() > 0 && getRegion2().length() > 0) ? ", " : "", getRegion2());
    }
    return regionText;
  }

  public String getPlayedText() {
    if (playedText == null) {
      // Cached until setPlayed changes the timestamp.
      playedText = AppUtils.formatDate(getPlayed());
    }
    return playedText;
  }

  public double getDistance() {
    return distance;
  }
  /**
   * Consistent with hashCode: items with the same title and stream are equal whatever their
   * location, distance or favorite flag.
   */
  public boolean equals(Object o) {
    if (o instanceof ScannerItem) {
      ScannerItem other = (ScannerItem)o;
      if (!getTitle().equals(other.getTitle())) {
        return false;
      }
      if (!getStream().equals(other.getStream())) {
        return false;
      }
      return true;
    }
    return false;
  }
  public boolean isFavorite() {
    return favorite;
  }
  public double getLatitude() {
    return latitude;
  }
  public double getLongitude() {
    return longitude;
  }
  public int hashCode() {
    return 0 ^
      getTitle().hashCode() ^
      getStream().hashCode();
  }
  public long getPlayed() {
    return played;
  }
  public String getRegion1() {
    return region1;
  }
  public String getRegion2() {
    return region2;
  }
  public String getRegion3() {
    return region3;
  }
  public String getStream() {
    return stream;
  }
  public String getTitle() {
    return title;
  }
  public void readJsonString(String s) {
    clear();
    try {
      JSONObject object = new JSONObject(s);
      readJson(object);
    } catch (Exception ex) {
      clear();
    }
  }
  /**
   * Resets every field, including the three cached display strings, so stale text never survives a
   * reload.
   */
  public void clear() {
    title = "";
    stream = "";
    region1 = "";
    region2 = "";
    region3 = "";
    latitude = 0.0;
    longitude = 0.0;
    distance = 0.0;
    played = 0;
    favorite = false;
    regionText = null;
    distanceText = null;
    playedText = null;
  }
  /**
   * Falls back to "{}" if serialization throws.
   */
  public String toJsonString() {
    String result;
    try {
      result = toJson().toString();
    } catch (Exception ex) {
      result = "{}";
    }
    return result;
  }
  public JSONObject toJson() {
    JSONObject result;
    try {
      result = new JSONObject();
      result.put("title", getTitle());
      result.put("stream", getStream());
      result.put("region1", getRegion1());
      result.put("region2", getRegion2());
      result.put("region3", getRegion3());
      result.put("latitude", getLatitude());
      result.put("longitude", getLongitude());
      result.put("distance", getDistance());
      result.put("played", getPlayed());
      result.put("favorite", isFavorite());
    } catch (Exception ex) {
      // Any put failure yields an empty object rather than a partial one.
      result = new JSONObject();
    }
    return result;
  }
  public void setDistance(double distance) {
    this.distance = distance;
    this.distanceText = null;
  }

  public void setFavorite(boolean favorite) {
    this.favorite = favorite;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setPlayed(long played) {
    this.played = played;
    this.playedText = null;
  }

  public void setRegion1(String region1) {
    this.region1 = (region1 != null ? region1 : "");
    this.regionText = null;
  }

  public void setRegion2(String region2) {
    this.region2 = (region2 != null ? region2 : "");
    this.regionText = null;
  }

  public void setRegion3(String region3) {
    this.region3 = (region3 != null ? region3 : "");
    this.regionText = null;
  }
}
