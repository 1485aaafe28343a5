// Stand-in for the maker's helper library (not served): posts a request's JSON to the web service
// off the main thread and calls the listeners back on it. Setting the system property "api.host"
// (for example http://127.0.0.1:8080) sends every request to that scheme and host instead of the
// one the code names, keeping the path.
package com.adoisstudio.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Api {

    public interface OnLoadingListener {
        void onLoading(boolean isLoading);
    }

    public interface OnErrorListener {
        void onError();
    }

    public interface OnSuccessListener {
        void onSuccess(Json json) throws JSONException;
    }

    private final String url;
    private JSONObject json = new JSONObject();
    private OnLoadingListener loadingListener;
    private OnErrorListener errorListener;
    private OnSuccessListener successListener;

    private Api(String url) {
        this.url = url;
    }

    public static Api newApi(Context context, String url) {
        return new Api(url);
    }

    public Api addJson(JSONObject json) {
        this.json = json;
        return this;
    }

    public Api onLoading(OnLoadingListener listener) {
        loadingListener = listener;
        return this;
    }

    public Api onError(OnErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public Api onSuccess(OnSuccessListener listener) {
        successListener = listener;
        return this;
    }

    public static String getString(JSONObject object, String key) {
        return object.optString(key, "");
    }

    /**
     * The tag names the request in the log.
     */
    public void run(final String tag) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String body = json.toString();
        loadingListener.onLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Json answer = null;
                try {
                    answer = new Json(post(body));
                } catch (Exception e) {
                    Log.e(tag, "request failed", e);
                }
                final Json response = answer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingListener.onLoading(false);
                        if (response == null) {
                            errorListener.onError();
                            return;
                        }
                        try {
                            successListener.onSuccess(response);
                        } catch (JSONException e) {
                            Log.e(tag, "bad answer", e);
                        }
                    }
                });
            }
        }).start();
    }

    private String post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    private String address() {
        String host = System.getProperty("api.host");
        return host == null || host.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", host);
    }
}
