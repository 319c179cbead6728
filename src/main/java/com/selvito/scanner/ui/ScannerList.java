/*
 * Holds an array of ScannerItem and converts it to and from a JSON object of the form
 * {"scanners":[...]}, the format RecentFragment keeps in settings. Both reset and setScanners keep
 * the array non-null, so callers can iterate it without checks.
 */
package com.selvito.scanner.ui;

import com.selvito.scanner.core.ScannerItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScannerList
{
    private ScannerItem[] scanners;

    public ScannerList()
    {
        reset();
    }

    public ScannerItem[] getScanners()
    {
        return scanners;
    }

    /**
     * Clears first, so a missing "scanners" key yields an empty list. Any parse failure is caught
     * and also ends in an empty list rather than a partly filled one. An array element that is not
     * an object leaves its slot null.
     */
    public void loadJson(String data)
    {
        reset();

        try
        {
            JSONObject list_obj = new JSONObject(data);
            JSONArray scanners_arr = list_obj.optJSONArray("scanners");

            if (scanners_arr != null)
            {
                scanners = new ScannerItem[scanners_arr.length()];

                for (int i = 0; i < scanners_arr.length(); ++i)
                {
                    JSONObject scanner_obj = scanners_arr.optJSONObject(i);

                    if (scanner_obj != null)
                    {
                        scanners[i] = new ScannerItem(scanner_obj);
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
        scanners = new ScannerItem[0];
    }

    /**
     * Serializes each scanner in order under "scanners". If anything throws, it returns an empty
     * string instead of propagating.
     */
    public String toJson()
    {
        try
        {
            JSONObject list_obj = new JSONObject();

            JSONArray scanners_arr = new JSONArray();
            for (ScannerItem scanner : scanners)
            {
                scanners_arr.put(scanner.toJson());
            }
            list_obj.put("scanners", scanners_arr);

            return list_obj.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * A null argument becomes an empty array.
     */
    public void setScanners(ScannerItem[] data)
    {
        scanners = data != null ? data : new ScannerItem[0];
    }
}
