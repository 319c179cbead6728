/*
 * Holds a station id and name that the setters and clear keep non-null, reads and writes them as a
 * JSON object with keys id and name, and compares stations by both fields.
 */
package com.selvito.scanner.core;

import org.json.JSONObject;

/**
 * Station
 */
public class Station {
    private String id;
    private String name;

    public Station() {
        clear();
    }

    /**
     * Station
     */
    public Station(JSONObject json) {
        readFromJson(json);
    }

    /**
     * readFromJson
     */
    public void readFromJson(JSONObject json) {
        clear();

        try {
            // Missing keys read as empty strings; a null json throws here, and the catch leaves
            // both fields empty.
            setId(json.optString("id", ""));
            setName(json.optString("name", ""));
        } catch (Exception e) {
            clear();
        }
    }

    /**
     * getters
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * clear
     */
    public void clear() {
        id = "";
        name = "";
    }

    /**
     * toJson
     */
    public JSONObject toJson() {
        JSONObject result;

        try {
            result = new JSONObject();
            result.put("id", getId());
            result.put("name", getName());
        } catch (Exception e) {
            // If building the object fails, an empty object is returned rather than a partial one.
            result = new JSONObject();
        }

        return result;
    }

    /**
     * equals
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Station) {
            Station that = (Station) o;

            // The setters and clear keep both fields non-null, so these calls cannot throw.
            if (getId().equals(that.getId()) && getName().equals(that.getName())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * setters
     */
    public void setId(String id) {
        this.id = id != null ? id : "";
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    @Override
    public int hashCode() {
        int hashCode = 0;

        // XOR of both field hashes agrees with equals, which compares the same two fields; equal
        // id and name cancel out, so id "a" with name "a" gives 0.
        hashCode ^= getId().hashCode();
        hashCode ^= getName().hashCode();

        return hashCode;
    }
}
