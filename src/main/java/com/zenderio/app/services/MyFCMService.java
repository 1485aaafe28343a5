/*
 * Turns Firebase data messages into system notifications that open HomeActivity. onMessageReceived
 * passes the payload's action, action_data, title and description to sendNotification, which
 * returns early unless the session holds user data. Tapping the notification delivers action and
 * action_data to HomeActivity as extras.
 */
package com.zenderio.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.common.P;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFCMService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";



    /**
     * Only a message with a non-empty data map leads to a notification; a message without data is
     * only logged. If a key is absent from the map, that argument is null.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            sendNotification(data.get(P.action), data.get(P.action_data), data.get(P.title), data.get(P.description));
        }
    }

    private void sendNotification(String action, String action_data, String title, String description) {

        // Only notify when a user is logged in
        if (Session.newInstance(MyFCMService.this).getString(P.user_data).isEmpty()) {
            return;
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(P.action, action);
        intent.putExtra(P.action_data, action_data);
        H.log("logIs", action + "\t" + action_data);
        // If HomeActivity is already in the task, the activities above it are closed, so the tap
        // brings it to the top with this intent's extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own request code, so it keeps its own extras, and
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(convertFromHtml(title))
                        .setContentText(convertFromHtml(description))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel, so this can
            // run for every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The id comes from the clock, so messages that arrive in different milliseconds get
        // different ids and stack rather than replace each other.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    /**
     * Uses the overload that takes flags on API 24 and above, where the one-argument form is
     * deprecated; compact mode separates block elements with single line breaks.
     */
    private Spanned convertFromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }


}
