// Stand-in for the maker's helper library (not served): messages and logging.
package com.adoisstudio.helper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class H {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
