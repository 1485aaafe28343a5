// Stand-in for the maker's helper library (not served): the session, kept in SharedPreferences.
package com.adoisstudio.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

public class Session {

    private final SharedPreferences preferences;

    private Session(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static Session newInstance(Context context) {
        return new Session(context);
    }

    public void addString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void addJson(String key, Json value) {
        addString(key, value.toString());
    }

    /**
     * A missing or unreadable value reads as an empty Json.
     */
    public Json getJson(String key) {
        try {
            return new Json(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            return new Json();
        }
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
