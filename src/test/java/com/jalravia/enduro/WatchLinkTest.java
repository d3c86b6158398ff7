/*
 * Checks the phone–watch link through the Wearable data layer as Robolectric provides it. One test
 * checks that the watch's MainActivity starts OngoingActivityService and its notification, and
 * another checks that the notification is gone once the service is destroyed below API 26. Two
 * transfers are also covered: GPX files sent from watch to phone in byte chunks, and settings plus
 * tracks sent from phone to watch. setUp registers a DataClient listener that copies every
 * arriving item into received, keyed by path, so each transfer test triggers a request, drains the
 * main looper and then reads what was put. The shared MyPropertiesLib fields are cleared first, so
 * the recording path, the beacon flag and the loaded tracks start empty in every test.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.SendDataToMobileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private Application app;
    /** Path -> DataMap of every item that reached the data layer, as a listener on the other side sees it. */
    private final Map<String, DataMap> received = new TreeMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyPropertiesLib.getInstance().gpxFilePath = null;
        MyPropertiesLib.getInstance().isBeaconOn = false;
        MyPropertiesLib.getInstance().GPXtracksList.clear();
        Wearable.getDataClient(app).addListener(events -> {
            for (DataEvent event : events)
                received.put(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        });
    }

    @Test
    public void watchMainActivityStartsTheOngoingNotificationWithBeaconAndRecordText() {
        MyPropertiesLib.getInstance().isBeaconOn = true;
        MyPropertiesLib.getInstance().gpxFilePath = "/sdcard/ET(Rider)-2024_05_01.gpx";

        // Setting up the activity is what starts the service; Robolectric only records the start,
        // so the test takes the intent and runs the service with it by hand.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OngoingActivityService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        OngoingActivityService service = Robolectric.buildService(OngoingActivityService.class, started).create().startCommand(0, 1).get();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(OngoingActivityService.NOTIFICATION_ID);
        assertEquals("Location sharing is on + Track recording is on", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // The service goes to the foreground with the same id that the posted notification
        // carries.
        assertEquals(OngoingActivityService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(MyPropertiesLib.getInstance().isServiceRunning);
    }

    @Test
    public void ongoingNotificationIsRemovedWhenTheServiceStopsBelowApi26() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 25 to take the pre-Oreo path; the finally block restores the real
        // level even if the service throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            Robolectric.buildService(OngoingActivityService.class).create().startCommand(0, 1).destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // After destroy, no notification may be left behind.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /**
     * The phone's request makes the watch send its GPX files in 90 KiB chunks, which join back to
     * the file (plus zero padding); sent files are deleted, the file being recorded is neither sent nor deleted.
     */
    @Test
    public void phoneRequestMakesTheWatchSendItsGpxFilesInChunks() throws Exception {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // 200 KiB of 'x' needs three 90 KiB chunks (200/90 rounds up to 3), so the joined bytes
        // are 270 KiB and the last 70 KiB are zero padding.
        byte[] big = new byte[200 * 1024];
        Arrays.fill(big, (byte) 'x');
        File bigFile = new File(dir, "ride.gpx");
        Files.write(bigFile.toPath(), big);
        File recording = new File(dir, "now.gpx");
        Files.write(recording.toPath(), "<gpx/>".getBytes());
        MyPropertiesLib.getInstance().gpxFilePath = recording.getPath();

        SendDataToMobileUtils.RequestGPXFilesFromWearOS(app);
        // Drains the main looper so the listener has seen every put item before the loop reads
        // received.
        shadowOf(Looper.getMainLooper()).idle();

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, DataMap> e : received.entrySet()) {
            // Skips other items, such as the settings, and keeps only the GPX chunk paths.
            if (!e.getKey().startsWith("/et_send_gpx_files_to_mobile")) continue;
            paths.add(e.getKey());
            assertEquals("ride.gpx", e.getValue().getString("file_name"));
            assertEquals(3, e.getValue().getInt("arr_length"));
            // cur_ind equals the chunk's position in sorted order, from 0 to 2, and arr_length is
            // the chunk count.
            assertEquals(paths.size() - 1, e.getValue().getInt("cur_ind"));
            joined.write(e.getValue().getByteArray("data_bytes"));
        }
        assertEquals(Arrays.asList("/et_send_gpx_files_to_mobile0ride.gpx", "/et_send_gpx_files_to_mobile1ride.gpx",
                "/et_send_gpx_files_to_mobile2ride.gpx"), paths);
        byte[] all = joined.toByteArray();
        assertEquals(3 * 90 * 1024, all.length);
        assertArrayEquals(big, Arrays.copyOf(all, big.length));
        assertEquals(0, all[all.length - 1]);
        assertFalse(bigFile.exists());
        // The file being recorded is neither sent nor deleted, while ride.gpx was removed after
        // sending.
        assertTrue(recording.exists());
    }

    /**
     * The watch's request makes the phone put its settings and each loaded track on the data
     * layer; a track longer than one piece (4000 points) arrives whole, in order.
     */
    @Test
    public void watchRequestMakesThePhoneSendSettingsAndTracks() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("groupid_text", "Rally").putBoolean("beacon_switch", true).putString("meas_units", "1").commit();
        List<Location> track = new ArrayList<>();
        // 4001 points is one more than a 4000-point piece, so the second piece carries only the
        // last point.
        for (int i = 0; i < 4001; i++) {
            Location loc = new Location("gps");
            // Point i has latitude 47 + i·0.0001, altitude 400 + i and time base + i s, so the
            // last point (i = 4000) is 47.4, 4400 and base + 4,000,000 ms, as checked below.
            loc.setLatitude(47.0 + i * 0.0001);
            loc.setLongitude(8.5);
            loc.setAltitude(400 + i);
            loc.setTime(1700000000000L + i * 1000L);
            track.add(loc);
        }
        MyPropertiesLib.getInstance().GPXtracksList.put("Hills.gpx", track);

        PutDataMapRequest request = PutDataMapRequest.create("/et_request-shared-preferences");
        // The current time makes each request a new item, since the data layer reports only items
        // whose content changed.
        request.getDataMap().putLong("time", System.currentTimeMillis());
        request.setUrgent();
        Wearable.getDataClient(app).putDataItem(request.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();

        // Settings arrive as one DataMap, with string preferences kept as strings and the switch
        // as a boolean.
        DataMap prefs = received.get("/et_shared-preferences");
        assertNotNull(prefs);
        assertEquals("Rally", prefs.getString("groupid_text"));
        assertEquals("1", prefs.getString("meas_units"));
        assertTrue(prefs.getBoolean("beacon_switch"));

        DataMap first = received.get("/et_send_gpx_track_to_wear0Hills.gpx");
        DataMap second = received.get("/et_send_gpx_track_to_wear1Hills.gpx");
        // track_descr carries the key the track was stored under in GPXtracksList.
        assertEquals("Hills.gpx", second.getString("track_descr"));
        assertEquals(2, second.getInt("arr_length"));
        assertEquals(1, second.getInt("cur_ind"));
        assertEquals(4000, first.getFloatArray("lat").length);
        assertEquals(1, second.getFloatArray("lat").length);
        // Latitudes travel as floats, hence the 1e-4 tolerance.
        assertEquals(47.4f, second.getFloatArray("lat")[0], 1e-4f);
        assertEquals(4400f, second.getFloatArray("alt")[0], 0f);
        assertEquals(1700000000000L + 4000 * 1000L, second.getLongArray("point_time")[0]);
    }
}
