/*
 * Runs as a started, unbound foreground service that keeps a status notification and a Wear
 * OngoingActivity up. The text comes from the MyPropertiesLib singleton: beacon on, recording on
 * (gpxFilePath set), both, or a generic fallback. Each onStartCommand rebuilds the notification
 * through ShowNotification; UpdateNotificationText then reposts it under the same id.
 * isServiceRunning is set to true in onCreate and onStartCommand and back to false in onDestroy.
 */
package com.jalravia.enduro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.wear.ongoing.OngoingActivity;

import com.jalravia.enduro.lib.MyPropertiesLib;

public class OngoingActivityService extends Service {
    private NotificationCompat.Builder mBuilder;
    private SensorManager mSensorManager;
    /**
     * One id is shared by notify, startForeground, the OngoingActivity and the cancel in
     * onDestroy, so every post replaces the same notification.
     */
    public static int NOTIFICATION_ID = 939550184;

    /**
     * Builds mBuilder and the notification, attaches the ongoing activity, then either posts the
     * notification or promotes the service to the foreground, depending on API level.
     */
    private void ShowNotification () {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "EnduroTrackerService");

        String txt = "ongoing...";
        // With both flags set the text is beacon + record. With one flag, only one of the inner
        // branches can match. With neither flag the text stays ongoing....
        if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().gpxFilePath != null) {
            txt = getString(R.string.beacon_on) + " + " + getString(R.string.record_on);
        } else {
            if (MyPropertiesLib.getInstance().isBeaconOn) {
                txt = getString(R.string.beacon_on);
            }
            if (MyPropertiesLib.getInstance().gpxFilePath != null) {
                txt = getString(R.string.record_on);
            }
        }
        mBuilder.setContentTitle(txt);
        mBuilder.setSmallIcon(R.drawable.et_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.et_icon));
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        mBuilder.setContentText(txt);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is set, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // PendingIntent for the same request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // The assignment replaces every flag the builder set on this Notification object,
        // including the auto-cancel flag, with ongoing and no-clear.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The OngoingActivity uses the same builder and notification id, so it is tied to this
        // notification.
        OngoingActivity ongoingActivity =
                new OngoingActivity.Builder(getApplicationContext(), NOTIFICATION_ID, mBuilder)
                        .setStaticIcon(R.drawable.et_icon)
                        .setTouchIntent(pendingIntent)
                        .build();

        ongoingActivity.apply(getApplicationContext());



        int sdkVer = Build.VERSION.SDK_INT;
        // Below API 26 there are no channels, and the notification is only posted, not made
        // foreground.
        if (sdkVer < Build.VERSION_CODES.O) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            // The channel is created only when it is missing; a channel that already exists keeps
            // its first settings, since Android does not let the app raise its importance later.
            if (notificationManager != null && notificationManager.getNotificationChannel("EnduroTrackerService") == null) {
                NotificationChannel nChannel = new NotificationChannel(
                        "EnduroTrackerService",
                        "ET",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(nChannel);
            }

            // From API 30 the foreground type is declared as location; from API 26 to 29 the
            // two-argument form is used.
            if (sdkVer < Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        }

        UpdateNotificationText();
    }

    /**
     * Reuses mBuilder, so it does nothing until ShowNotification has run; any failure is printed,
     * not rethrown.
     */
    private void UpdateNotificationText () {
        if (mBuilder != null) {
            try {
                // The title is cleared, so only the content text and big text carry the status
                // string.
                mBuilder.setContentTitle("");
                String txt = "ongoing...";
                if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().gpxFilePath != null) {
                    txt = getString(R.string.beacon_on) + " + " + getString(R.string.record_on);
                } else {
                    if (MyPropertiesLib.getInstance().isBeaconOn) {
                        txt = getString(R.string.beacon_on);
                    }
                    if (MyPropertiesLib.getInstance().gpxFilePath != null) {
                        txt = getString(R.string.record_on);
                    }
                }
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
                mBuilder.setContentText(txt);
                mBuilder.setOngoing(true);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared flag lets other code see that the service is alive from creation, before the
        // first start command.
        MyPropertiesLib.getInstance().isServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stopForeground(true) also removes the foreground notification.
            stopForeground(true);
        } else {
            // Below API 26 the notification was only posted with notify, so it is cancelled here.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        MyPropertiesLib.getInstance().isServiceRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every start command rebuilds the whole notification, so changes to the beacon or
        // recording flags show after the service is started again.
        ShowNotification();
        MyPropertiesLib.getInstance().isServiceRunning = true;
        UpdateNotificationText();

        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, which this method never reads.
        return Service.START_STICKY;
    }
}
