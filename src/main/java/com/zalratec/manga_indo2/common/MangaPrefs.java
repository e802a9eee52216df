/*
 * Wraps the private "MangaDB" SharedPreferences, storing plain strings and lists of strings under
 * string keys. A list is saved as one string joined with a separator token and split back on
 * reading, and missing keys read as an empty string.
 */
package com.zalratec.manga_indo2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MangaPrefs {

    private SharedPreferences prefs;
    private String defaultValue = "";

    public MangaPrefs(Context context) {
        this.prefs = context.getSharedPreferences("MangaDB", Context.MODE_PRIVATE);
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        return prefs.getString(key, defaultValue);
    }

    public ArrayList<String> getList(String key) {
        String preferences = prefs.getString(key, defaultValue);
        // TextUtils.split returns an empty array for an empty string, so a missing key yields an
        // empty, modifiable list.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(preferences, "‚‗‚")));
    }

    public void putString(String key, String value) {
        requireKey(key);
        requireValue(value);
        // apply writes asynchronously; the in-memory value is visible to readers at once.
        prefs.edit().putString(key, value).apply();
    }

    public void putList(String key, ArrayList<String> list) {
        requireKey(key);
        String[] myList = list.toArray(new String[list.size()]);
        // An item that itself contains the separator token comes back as two items after getList.
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myList)).apply();
    }

    public void requireKey(String key) {
        if (key == null)
            throw new NullPointerException();
    }

    public void requireValue(String value) {
        if (value == null)
            throw new NullPointerException();
    }
}
