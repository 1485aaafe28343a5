/*
 * Declares private fields for an AlarmManager and a PendingIntent, and has no methods.
 */
package com.zenderio.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class AlarmService {
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
}
