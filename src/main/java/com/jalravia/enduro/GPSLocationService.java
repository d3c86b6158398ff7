/*
 * Foreground service that shows a location-typed notification for beacon sharing and track
 * recording, and runs a 5-second timer. onStartCommand restarts the timer and then builds and
 * posts the notification, and onDestroy stops both. On each tick, the timer adds 5000 ms to the
 * rewarded-premium time while that reward is active. If AppState.IsAlive was not set again since
 * the previous tick, the tick starts MapsActivity, passing a hide extra when the screen is off;
 * otherwise it clears the flag for the next tick. The running flag in MyPropertiesLib is set on
 * create and start and cleared on destroy.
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
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.jalravia.enduro.lib.MyPropertiesLib;

import java.util.Timer;
import java.util.TimerTask;

public class GPSLocationService extends Service {
    /**
     * At most one timer exists, because RunTimer cancels the previous one before creating a new
     * one, so repeated start commands do not stack ticks.
     */
    private Timer timer = null;

    /**
     * Cancels, purges and drops the timer; any exception raised while doing so is swallowed.
     */
    private void KillTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {

        }
    }

    private void RunTimer() {
        KillTimer();
        timer = new Timer();
        // The first tick runs at once (delay 0), then every 5000 ms on the timer's own background
        // thread.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               if (AppState.getInstance().rewardedPremium) {
                                   // Reward time grows by the same 5000 ms as the period, so it
                                   // follows ticks rather than the wall clock; for example, 12
                                   // ticks add 60000 ms.
                                   AppState.getInstance().reawardedPremiumTime += 5000;
                               }
                               // IsAlive works as a heartbeat: a tick clears it, and if nothing
                               // sets it back to true before the next tick, MapsActivity is
                               // started again.
                               if (!AppState.getInstance().IsAlive) {
                                   try {
                                       Intent intent = new Intent(GPSLocationService.this, MapsActivity.class);
                                       if (!MyPropertiesLib.getInstance().isScreenOn)
                                           intent.putExtra("hide", true);
                                       // Starting an activity from a service context requires
                                       // FLAG_ACTIVITY_NEW_TASK.
                                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                       startActivity(intent);
                                   } catch (Exception e) {}
                               } else {
                                   AppState.getInstance().IsAlive = false;
                               }
                           }
                       }, 0, 5000L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyPropertiesLib.getInstance().isServiceRunning = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        KillTimer();
        // stopForeground(true) also removes the notification posted by startForeground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        MyPropertiesLib.getInstance().isServiceRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The timer is restarted before the notification is posted, so a repeated start also
        // resets the tick schedule.
        RunTimer();
        ShowNotification();
        MyPropertiesLib.getInstance().isServiceRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is not read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

    }

    private void ShowNotification() {
        // Before Android O, no notification is built and startForeground is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // The channel is created only when it is missing, so later starts reuse the
                // existing one.
                if (notificationManager.getNotificationChannel("ETGPSLocationService") == null)
                    notificationManager.createNotificationChannel(new NotificationChannel("ETGPSLocationService", "Beacon and track recording",
                            NotificationManager.IMPORTANCE_HIGH));
            }
            // The builder is kept in AppState rather than locally, so it can be reached beyond
            // this method.
            AppState.getInstance().mBuilder =
                    new NotificationCompat.Builder(this, "ETGPSLocationService");
            AppState.getInstance().mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_inv));
            AppState.getInstance().mBuilder.setSmallIcon(R.drawable.et_icon);
            String text = "";
            // Removes the localized recording label, all spaces and line separators from the
            // recording status; for example, the label followed by " 12.3 km" becomes "12.3km".
            if (MyPropertiesLib.getInstance().recordingStr != null && !MyPropertiesLib.getInstance().recordingStr.isEmpty())
                text = MyPropertiesLib.getInstance().recordingStr.replace(getString(R.string.recording), "").replaceAll(" ", "")
                        .replaceAll(System.lineSeparator(), "");
            else
                text = getString(R.string.recording_track);
            // With both beacon and recording active, the sharing line is appended under the
            // recording text and the title combines both labels.
            if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().gpxFilePath != null) {
                text += System.lineSeparator() + getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                AppState.getInstance().mBuilder.setContentTitle(getApplicationContext().getResources().getText(R.string.beacon_on) + " + " + getApplicationContext().getResources().getText(R.string.record_on));
            } else {
                // With only one active, the recording title overrides the beacon title; without a
                // recording, the text becomes the sharing line, which stays empty when the beacon
                // is also off.
                String sharingText = "";
                if (MyPropertiesLib.getInstance().isBeaconOn) {
                    sharingText = getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                    AppState.getInstance().mBuilder.setContentTitle(getApplicationContext().getResources().getText(R.string.beacon_on));
                }
                if (MyPropertiesLib.getInstance().gpxFilePath != null) {
                    AppState.getInstance().mBuilder.setContentTitle(getApplicationContext().getResources().getText(R.string.record_on));
                } else {
                    text = sharingText;
                }
            }
            AppState.getInstance().mBuilder.setOnlyAlertOnce(true);
            AppState.getInstance().mBuilder.setOngoing(false);
            AppState.getInstance().mBuilder.setAutoCancel(true);
            AppState.getInstance().mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            AppState.getInstance().mBuilder.setContentText(text);
            AppState.getInstance().mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            Intent notificationIntent = new Intent(GPSLocationService.this, MapsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(GPSLocationService.this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AppState.getInstance().mBuilder.setContentIntent(pendingIntent);
            Notification notification = AppState.getInstance().mBuilder.build();
            // The flags are assigned after build rather than OR-ed, so only the no-clear and
            // ongoing flags remain set.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // From Android 14 on, the location foreground service type is passed explicitly with
            // the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(MapsActivity.NOTIFICATION_RECORD_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(MapsActivity.NOTIFICATION_RECORD_ID, notification);
        }
    }
}
