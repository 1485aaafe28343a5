// Stand-in for the maker's helper library (not served): a JSONObject whose getters do not throw.
package com.adoisstudio.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A missing key reads as "", 0 or an empty object or array; a JSON null reads as "null".
 */
public class Json extends JSONObject {

    public Json() {
    }

    public Json(String json) throws JSONException {
        super(json);
    }

    public void addString(String key, String value) {
        set(key, value);
    }

    public void addInt(String key, int value) {
        set(key, value);
    }

    public void addJSON(String key, JSONObject value) {
        set(key, value);
    }

    public void addJSONArray(String key, JSONArray value) {
        set(key, value);
    }

    @Override
    public String getString(String key) {
        return optString(key, "");
    }

    @Override
    public int getInt(String key) {
        return optInt(key);
    }

    public Json getJson(String key) {
        try {
            return new Json(getJsonObject(key).toString());
        } catch (JSONException e) {
            return new Json();
        }
    }

    public JSONObject getJsonObject(String key) {
        JSONObject object = optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    public JSONArray getJsonArray(String key) {
        JSONArray array = optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private void set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
