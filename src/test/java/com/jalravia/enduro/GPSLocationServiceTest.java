/*
 * Starts GPSLocationService with MyPropertiesLib set to beacon on, a GPX path, group "Riders" and
 * screen off. It then checks the foreground notification and the watchdog. MyPropertiesLib and
 * AppState are singletons shared by test and service, so setUp and tearDown reset the fields these
 * tests rely on. The watchdog is expected to clear AppState.IsAlive. If it finds the flag already
 * cleared, it starts MapsActivity with "hide".
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalravia.enduro.lib.MyPropertiesLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MyPropertiesLib p = MyPropertiesLib.getInstance();
        // Beacon on together with a GPX path leads to the "beacon_on + record_on" title and the
        // two-line text checked below.
        p.isBeaconOn = true;
        p.gpxFilePath = "/sdcard/Download/track.gpx";
        p.CurrentGroupID = "Riders";
        p.recordingStr = null;
        p.isScreenOn = false;
        // A set IsAlive is the heartbeat; the watchdog must find it set to leave the map alone.
        AppState.getInstance().IsAlive = true;
    }

    @After
    public void tearDown() {
        MyPropertiesLib.getInstance().isBeaconOn = false;
        MyPropertiesLib.getInstance().gpxFilePath = null;
        // Reset so that later tests start with the heartbeat set.
        AppState.getInstance().IsAlive = true;
    }

    @Test
    public void startPostsTheOngoingForegroundNotification() {
        // startCommand takes flags 0 and start id 1.
        ServiceController<GPSLocationService> controller = Robolectric.buildService(GPSLocationService.class).create().startCommand(0, 1);
        GPSLocationService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // try/finally destroys the service, and so stops its work, even when an assert fails.
        try {
            assertNotNull(n);
            assertEquals(MapsActivity.NOTIFICATION_RECORD_ID, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("ETGPSLocationService", n.getChannelId());
            assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ETGPSLocationService"));
            // The title joins two strings with " + ". The text joins the recording and sharing
            // lines with the platform line separator.
            assertEquals(app.getString(R.string.beacon_on) + " + " + app.getString(R.string.record_on),
                    n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(app.getString(R.string.recording_track) + System.lineSeparator() + app.getString(R.string.sharing_location, "Riders"),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Both flags are masked in: the notification must be ongoing and must not be
            // clearable.
            assertEquals(Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT, n.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT));
            assertTrue(MyPropertiesLib.getInstance().isServiceRunning);
        } finally {
            controller.destroy();
        }
        // Destroying the service clears isServiceRunning.
        assertFalse(MyPropertiesLib.getInstance().isServiceRunning);
    }

    @Test
    public void watchdogRestartsTheMapOnlyWhenTheHeartbeatStops() throws Exception {
        ServiceController<GPSLocationService> controller = Robolectric.buildService(GPSLocationService.class).create().startCommand(0, 1);
        // Polls for up to 1000 × 10 ms (10 s) until the service clears IsAlive.
        for (int i = 0; i < 1000 && AppState.getInstance().IsAlive; i++) Thread.sleep(10);
        controller.destroy();
        assertFalse(AppState.getInstance().IsAlive);
        // Clearing the flag alone starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // IsAlive stays false from the first run, so this run finds no heartbeat.
        controller = Robolectric.buildService(GPSLocationService.class).create().startCommand(0, 1);
        Intent started = null;
        // Polls for up to 10 s for the restart intent.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedActivity();
        }
        controller.destroy();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        // The restart carries "hide" set to true.
        assertTrue(started.getBooleanExtra("hide", false));
    }
}
