package com.zenderio.app.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;

/**
 * Helpers shared by the screens: the connection check, the server's error codes and bitmap
 * scaling.
 */
public class C {

    /**
     * err_code the server sends when the session is no longer known.
     */
    private static final int SESSION_EXPIRED = 1;

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A dead session signs the user out: the session is cleared and login opens on a new task.
     */
    public static void checkErrors(Context context, Json json) {
        if (json.getInt(P.err_code) == SESSION_EXPIRED) {
            H.showMessage(context, json.getString(P.msg));
            Session.newInstance(context).clear();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
