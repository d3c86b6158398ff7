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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalravia.enduro.lib.Utils;

import java.util.HashMap;
import java.util.Locale;

import unnamed.bf2;
import unnamed.dx1;
import unnamed.ex1;

public class ETNMyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used both when creating the channel and when building each notification, so both refer to
     * the same channel.
     */
    public String NOTIFICATION_CHANNEL_ID_SERVICE = "MyFirebaseMessagingService";

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onDeletedMessages() {
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(bf2 remoteMessage) {
        try {
            String str = (String) ((HashMap) remoteMessage.getData()).get("psid");
            String currentDeviceID = Utils.getCurrentDeviceID(getApplicationContext(), false);
            // A missing or empty psid produces a placeholder notification instead of nothing.
            if (str != null && !str.isEmpty()) {
                // Messages sent by this device itself are not shown
                if (currentDeviceID == null || currentDeviceID.isEmpty() || currentDeviceID.equalsIgnoreCase(str)) {
                    return;
                }

                String str2 = (String) ((HashMap) remoteMessage.getData()).get("title");
                String str3 = (String) ((HashMap) remoteMessage.getData()).get("message");
                String str4 = "";
                try {
                    str4 = (String) ((HashMap) remoteMessage.getData()).get("track");
                } catch (Exception unused) {
                }
                // Picks the text from the track field. A name ending in ".kmz", in any case, uses
                // the layer template; any other non-empty name uses the track template with that
                // name; null or empty uses the group-active template. Example: "Ride.KMZ" gives
                // layerShareNotification filled with the message and title.
                String string = str4 != null ? str4.toLowerCase(Locale.ROOT).endsWith(".kmz") ? getString(com.jalravia.enduro.lib.R.string.layerShareNotification, str3, str2) : !str4.isEmpty() ? getString(com.jalravia.enduro.lib.R.string.trackShareNotification, str3, str4, str2) : getString(com.jalravia.enduro.lib.R.string.groupActiveNotification, str3, str2) : getString(com.jalravia.enduro.lib.R.string.groupActiveNotification, str3, str2);

                sendNotification(getApplicationContext(), string, str2);
                return;
            }
            sendNotification(getApplicationContext(), "empty id", "empty group");
        } catch (Exception e) {
            // Any exception while reading or formatting the data becomes a notification whose
            // group text is "ERROR".
            sendNotification(getApplicationContext(), e.getLocalizedMessage(), "ERROR");
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String str) {
    }

    public void sendNotification(Context context, String str, String str2) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Runs on every call; creating a channel that already exists with the same ID leaves
            // it in place.
            notificationManager.createNotificationChannel(new NotificationChannel(this.NOTIFICATION_CHANNEL_ID_SERVICE, "Group activation", 3));
        }
        ex1 builder = new ex1(context, this.NOTIFICATION_CHANNEL_ID_SERVICE);
        builder.s.icon = R.mipmap.ic_launcher;
        builder.f(BitmapFactory.decodeResource(context.getResources(), com.jalravia.enduro.lib.R.mipmap.ic_launcher));
        builder.e = ex1.b(context.getResources().getString(com.jalravia.enduro.lib.R.string.app_name));
        builder.f = ex1.b(str);
        dx1 style = new dx1();
        style.b = ex1.b(str);
        builder.g(style);
        builder.e(16, true);
        builder.e(8, true);
        Intent intent = new Intent(context, MapsActivity.class);
        Bundle bundle = new Bundle();
        // The "title" extra carries the group, the same key ETNMainActivity checks before passing
        // a launch on to MapsActivity.
        bundle.putString("title", str2);
        intent.putExtras(bundle);
        intent.addFlags(603979776);
        builder.g = PendingIntent.getActivity(context, 0, intent, 201326592);
        // The fixed ID 741024 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(741024, builder.a());
    }
}
