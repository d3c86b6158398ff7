/*
 * Feeds data-only RemoteMessages to the service and reads the notification it posts under id
 * 741024. The "track" field chooses the text: empty gives the group-active text, "Ride.KMZ" the
 * layer-share text, and "Ride.gpx" the track-share text with the file name. A message whose psid
 * equals this device's id posts nothing.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.jalravia.enduro.lib.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ETNMyFirebaseMessagingServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ETNMyFirebaseMessagingService service = Robolectric.setupService(ETNMyFirebaseMessagingService.class);

    /**
     * Title and message are fixed while psid and track vary. Returns null when no notification
     * with that id exists.
     */
    private Notification receive(String psid, String track) {
        Bundle data = new Bundle();
        data.putString("psid", psid);
        data.putString("title", "Riders");
        data.putString("message", "Anna");
        data.putString("track", track);
        service.onMessageReceived(new RemoteMessage(data));
        // A later message reuses this id, so it replaces the earlier notification.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(741024);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void groupMessageBecomesANotificationThatOpensTheGroupMap() {
        Notification n = receive("other-phone", "");
        assertEquals(ctx.getString(R.string.groupActiveNotification, "Anna", "Riders"), text(n));
        // getSavedIntent reads the Intent inside the PendingIntent. Its extra key is the
        // lower-case "title".
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Riders", open.getStringExtra("title"));
    }

    @Test
    public void trackFieldPicksTheTextAndOwnMessagesAreDropped() {
        assertEquals(ctx.getString(R.string.layerShareNotification, "Anna", "Riders"), text(receive("other-phone", "Ride.KMZ")));
        assertEquals(ctx.getString(R.string.trackShareNotification, "Anna", "Ride.gpx", "Riders"), text(receive("other-phone", "Ride.gpx")));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // psid is this device's own id, so the message is dropped.
        assertNull(receive(Utils.getCurrentDeviceID(ctx, false), ""));
    }
}
