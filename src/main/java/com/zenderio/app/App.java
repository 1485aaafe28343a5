package com.zenderio.app;

import android.app.Application;
import android.provider.Settings;

/**
 * The application. It fills device_id, which RequestModel sends with every request.
 */
public class App extends Application {

    public static String device_id = "";

    @Override
    public void onCreate() {
        super.onCreate();
        device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
