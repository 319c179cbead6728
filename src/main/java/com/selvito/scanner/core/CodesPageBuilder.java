/*
 * Builds an HTML page of codes from app assets, recolored to match the current theme, and keeps
 * each result per column count and color pair. renderPage reads the page template and swaps its
 * fixed black text and white background declarations for rgba values taken from the theme. It then
 * fills a per-column row template with tokens parsed from a text asset and splices the rows into
 * the page. Rendered pages live in one shared LRU cache, and renderPage is synchronized so cache
 * reads and writes from different threads are serialized.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.graphics.Color;
import android.util.LruCache;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class CodesPageBuilder {
  /**
   * Holds up to ten rendered pages, evicting the least recently used.
   */
  private static LruCache<String, String> cache = new LruCache<>(10);

  /**
   * Splits each line at its first run of whitespace and appends both parts, so the list alternates
   * code and description. For example, "10-4   Acknowledged" adds "10-4" then "Acknowledged".
   * Blank or single-token lines are skipped, and a read failure returns whatever was collected so
   * far.
   */
  private static List<String> parseCodes(String s) {
    List<String> results = new ArrayList<String>(100);
    try {
      BufferedReader reader = new BufferedReader(new StringReader(s));
      for (;;) {
        s = reader.readLine();
        if (s == null) {
          break;
        }
        String[] tokens = s.trim().split("\\s+", 2);
        if (tokens.length == 2) {
          results.add(tokens[0]);
          results.add(tokens[1]);
        }
      }
    } catch (Exception ex) {
    }
    return results;
  }

  private static String readAsset(Context ctx, String filename) {
    String result = "";
    try {
      InputStream stream = ctx.getAssets().open(filename);
      try {
        Scanner in = new Scanner(stream, "UTF-8");
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty asset leaves the result as "".
        in.useDelimiter("\\A");
        if (in.hasNext()) {
          result = in.next();
        }
      } finally {
        stream.close();
      }
    } catch (Exception ex) {
    }
    return result;
  }

  public static synchronized String renderPage(Context ctx, int cols) {
    // Any value other than 2, including 0 or negatives, becomes 1. The normalized value is what
    // goes into the cache key and the row template name.
    if (cols != 2) {
      cols = 1; // Max columns is 2
    }
    int bgcolor = resolveThemeColor(ctx, android.R.attr.colorBackground, 0xffffffff);
    int fgcolor = resolveThemeColor(ctx, android.R.attr.textColorPrimary, 0xff000000);
    // If neither theme attribute resolves, the key is "1-FFFFFFFF-FF000000" for one column.
    String key = String.format(Locale.US, "%d-%08X-%08X", cols, bgcolor, fgcolor);
    String results = cache.get(key);
    if (results != null) {
      return results;
    }
    results = CodesPageBuilder.readAsset(ctx, "codes-page.html");
    // The replacement is literal and hits every exact occurrence of the text. Alpha is scaled to
    // 0..1, so 0xff gives 1.000000.
    results = results.replace("color: #000000", String.format(Locale.US, "color: rgba(%d, %d, %d, %f)",
      Color.red(fgcolor),
      Color.green(fgcolor),
      Color.blue(fgcolor),
      (float)Color.alpha(fgcolor) / 255.0f));
    results = results.replace("background: #ffffff", String.format(Locale.US, "background: rgba(%d, %d, %d, %f)",
      Color.red(bgcolor),
      Color.green(bgcolor),
      Color.blue(bgcolor),
      (float)Color.alpha(bgcolor) / 255.0f));

    // Parse the codes
    List<String> codes = parseCodes(CodesPageBuilder.readAsset(ctx, "codes.txt"));

    // Read each of the row templates
    String template = CodesPageBuilder.readAsset(ctx, String.format(Locale.US, "codes-row%d.html", cols));

    // Render all the rows
    StringBuilder rows = new StringBuilder(16384);
    // Each row takes two codes in one-column mode (CELL1, CELL2) or four in two-column mode.
    // Placeholders left unfilled when codes run out remain as HTML comments. For example, 5 codes
    // in two columns yield a row of 4 and then a row of 1.
    for (int i = 0; i < codes.size(); ) {
      String row = template.replace("<!-- CELL1 -->", codes.get(i++));
      if (i < codes.size()) {
        row = row.replace("<!-- CELL2 -->", codes.get(i++));
      }
      if (cols > 1 && i < codes.size()) {
        row = row.replace("<!-- CELL3 -->", codes.get(i++));
      }
      if (cols > 1 && i < codes.size()) {
        row = row.replace("<!-- CELL4 -->", codes.get(i++));
      }
      rows.append(row);
    }
    results = results.replace("<!-- ROWS -->", rows.toString());
    cache.put(key, results);
    return results;
  }

  /**
   * Resolves the attribute following references. A resource id is loaded as a color; otherwise the
   * raw data value is used. Returns def when the attribute does not resolve or anything throws.
   */
  private static int resolveThemeColor(Context ctx, int attr, int def) {
    TypedValue value;
    try {
      value = new TypedValue();
      if (ctx.getTheme().resolveAttribute(attr, value, true)) {
        def = value.resourceId != 0 ? ContextCompat.getColor(ctx, value.resourceId) : value.data;
      }
    } catch (Exception ex) {
    }
    return def;
  }

}
