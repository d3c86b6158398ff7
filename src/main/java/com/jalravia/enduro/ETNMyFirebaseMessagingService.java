/*
 * Turns incoming push data into a single local notification. onMessageReceived reads the "psid",
 * "title", "message" and "track" fields, drops messages whose psid matches this device, picks a
 * text template and calls sendNotification. sendNotification posts a notification that opens
 * MapsActivity with the title as its "title" extra. Errors are not thrown; they are shown as
 * notifications themselves.
 */
package com.jalravia.enduro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalravia.enduro.lib.Utils;

import java.util.Locale;

public class ETNMyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used both when creating the channel and when building each notification, so both refer to
     * the same channel.
     */
    public String NOTIFICATION_CHANNEL_ID_SERVICE = "MyFirebaseMessagingService";

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String psid = remoteMessage.getData().get("psid");
            String currentDeviceID = Utils.getCurrentDeviceID(getApplicationContext(), false);
            // A missing or empty psid produces a placeholder notification instead of nothing.
            if (psid != null && !psid.isEmpty()) {
                // Messages sent by this device itself are not shown
                if (currentDeviceID == null || currentDeviceID.isEmpty() || currentDeviceID.equalsIgnoreCase(psid)) {
                    return;
                }

                String title = remoteMessage.getData().get("title");
                String message = remoteMessage.getData().get("message");
                String track = "";
                try {
                    track = remoteMessage.getData().get("track");
                } catch (Exception ignored) {
                }
                // Picks the text from the track field. A name ending in ".kmz", in any case, uses
                // the layer template; any other non-empty name uses the track template with that
                // name; null or empty uses the group-active template. Example: "Ride.KMZ" gives
                // layerShareNotification filled with the message and title.
                String text = track != null ? track.toLowerCase(Locale.ROOT).endsWith(".kmz") ? getString(R.string.layerShareNotification, message, title) : !track.isEmpty() ? getString(R.string.trackShareNotification, message, track, title) : getString(R.string.groupActiveNotification, message, title) : getString(R.string.groupActiveNotification, message, title);

                sendNotification(getApplicationContext(), text, title);
                return;
            }
            sendNotification(getApplicationContext(), "empty id", "empty group");
        } catch (Exception e) {
            // Any exception while reading or formatting the data becomes a notification whose
            // group text is "ERROR".
            sendNotification(getApplicationContext(), e.getLocalizedMessage(), "ERROR");
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    public void sendNotification(Context context, String text, String group) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel that already exists with the same ID leaves
            // it in place.
            notificationManager.createNotificationChannel(new NotificationChannel(this.NOTIFICATION_CHANNEL_ID_SERVICE, "Group activation", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, this.NOTIFICATION_CHANNEL_ID_SERVICE);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.jalravia.enduro.lib.R.mipmap.ic_launcher));
        builder.setContentTitle(context.getResources().getString(com.jalravia.enduro.lib.R.string.app_name));
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        Intent intent = new Intent(context, MapsActivity.class);
        Bundle bundle = new Bundle();
        // The "title" extra carries the group, the same key ETNMainActivity checks before passing
        // a launch on to MapsActivity.
        bundle.putString("title", group);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The fixed ID 741024 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(741024, builder.build());
    }
}
