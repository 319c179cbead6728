/*
 * Holds the search text plus two Station arrays, places and history, and converts them to and from
 * one JSON object with the keys "text", "places" and "history". loadJson resets first and resets
 * again on any failure, and the setters turn null into empty values. As a result, text and both
 * arrays are never null after any shown call.
 */
package com.selvito.scanner.ui;

import com.selvito.scanner.core.Station;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchState
{
    private Station[] history;
    private Station[] places;
    private String text;

    public SearchState()
    {
       reset();
    }

    public Station[] getHistory()
    {
        return history;
    }

    public Station[] getPlaces()
    {
        return places;
    }

    public String getText()
    {
        return text;
    }

    /**
     * A missing "text" becomes "", and a missing array stays empty. Because any exception resets
     * the whole state, a failure while reading history also discards places and text already read.
     * Array elements that are not objects leave null slots.
     */
    public void loadJson(String data)
    {
        reset();

        try
        {
            JSONObject search_obj = new JSONObject(data);
            text = search_obj.optString("text", "");

            JSONArray stations_arr = search_obj.optJSONArray("places");

            if (stations_arr != null)
            {
                places = new Station[stations_arr.length()];

                for (int i = 0; i < stations_arr.length(); ++i)
                {
                    JSONObject station_obj = stations_arr.optJSONObject(i);

                    if (station_obj != null)
                    {
                        places[i] = new Station(station_obj);
                    }
                }
            }

            stations_arr = search_obj.optJSONArray("history");

            if (stations_arr != null)
            {
                history = new Station[stations_arr.length()];

                for (int i = 0; i < stations_arr.length(); ++i)
                {
                    JSONObject station_obj = stations_arr.optJSONObject(i);

                    if (station_obj != null)
                    {
                        history[i] = new Station(station_obj);
                    }
                }
            }
        }
        catch (Exception e)
        {
            reset();
        }
    }

    public void reset()
    {
        text = "";
        places = new Station[0];
        history = new Station[0];
    }

    /**
     * Writes text, then places, then history, in the same layout that loadJson reads. Any
     * exception yields an empty string.
     */
    public String toJson()
    {
        try
        {
            JSONObject search_obj = new JSONObject();
            search_obj.put("text", text);

            JSONArray stations_arr = new JSONArray();
            for (Station station : places)
            {
                stations_arr.put(station.toJson());
            }
            search_obj.put("places", stations_arr);

            stations_arr = new JSONArray();
            for (Station station : history)
            {
                stations_arr.put(station.toJson());
            }
            search_obj.put("history", stations_arr);

            return search_obj.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public void setHistory(Station[] data)
    {
        history = data != null ? data : new Station[0];
    }

    public void setPlaces(Station[] data)
    {
        places = data != null ? data : new Station[0];
    }

    public void setText(String data)
    {
        text = data != null ? data : "";
    }
}
