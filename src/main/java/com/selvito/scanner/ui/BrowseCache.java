/*
 * Holds the last browse result (the chosen place, the resolved location text, the scanner list and
 * the times of the last update attempt and last success) and converts it to and from a JSON string
 * for storage. The string and array fields never hold null: reset and the matching setters
 * substitute empty values. load resets before parsing and resets again if parsing throws, so
 * malformed input yields an empty cache with zero timestamps.
 */
package com.selvito.scanner.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import com.selvito.scanner.core.ScannerItem;

public class BrowseCache {

    private String place;
    private String location;
    private ScannerItem[] scanners;
    private long lastUpdateAttempt;
    private long lastUpdateSuccess;

    public BrowseCache() {
        reset();
    }

    public long getLastUpdateAttempt() {
        return this.lastUpdateAttempt;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateSuccess;
    }

    public String getLocation() {
        return this.location;
    }

    public String getPlace() {
        return this.place;
    }

    public ScannerItem[] getScanners() {
        return this.scanners;
    }

    /**
     * Missing keys fall back to empty strings, no scanners and zero times; a scanners element that
     * is not an object leaves its slot in the array null.
     */
    public void load(String json) {

        reset();
        try {
            JSONObject jObject = new JSONObject(json);
            this.place = jObject.optString("place", "");
            this.location = jObject.optString("location", "");
            JSONArray jScanners = jObject.optJSONArray("scanners");
            if (jScanners != null) {
                this.scanners = new ScannerItem[jScanners.length()];
                for (int i = 0; i < jScanners.length(); i++) {
                    JSONObject jScan = jScanners.optJSONObject(i);
                    if (jScan != null) {
                        this.scanners[i] = new ScannerItem(jScan);
                    }
                }
            }
            this.lastUpdateAttempt = jObject.optLong("lastUpdateAttempt", 0L);
            this.lastUpdateSuccess = jObject.optLong("lastUpdateSuccess", 0L);
        } catch (Exception ignored) {
            reset();
        }
    }

    public void reset() {

        this.place = "";
        this.location = "";
        this.scanners = new ScannerItem[0];
        this.lastUpdateAttempt = 0L;
        this.lastUpdateSuccess = 0L;
    }

    /**
     * Writes the same keys load reads, so load(toJson()) restores the state. If serialization
     * throws, an empty string is returned, and load treats that as a parse failure and resets.
     */
    public String toJson() {

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("place", this.place);
            jObject.put("location", this.location);
            JSONArray jScanners = new JSONArray();
            for (ScannerItem scanner : this.scanners) {
                jScanners.put(scanner.toJson());
            }
            jObject.put("scanners", jScanners);
            jObject.put("lastUpdateAttempt", this.lastUpdateAttempt);
            jObject.put("lastUpdateSuccess", this.lastUpdateSuccess);
            return jObject.toString();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Times are stored exactly as given; BrowseFragment passes System.currentTimeMillis values.
     */
    public void setLastUpdateAttempt(long timeIsMsUTC) {
        this.lastUpdateAttempt = timeIsMsUTC;
    }

    public void setLastUpdateTime(long timeIsMsUTC) {
        this.lastUpdateSuccess = timeIsMsUTC;
    }

    public void setLocation(String value) {
        this.location = (value != null) ? value : "";
    }

    public void setPlace(String value) {
        this.place = (value != null) ? value : "";
    }

    public void setScanners(ScannerItem[] value) {
        this.scanners = (value != null) ? value : new ScannerItem[0];
    }
}
