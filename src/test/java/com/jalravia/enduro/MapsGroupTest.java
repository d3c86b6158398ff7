/*
 * Exercises group sharing in MapsActivity under Robolectric. Each test stores a group id in the
 * default shared preferences, starts the activity through MapsActivityTest.start, and then drives
 * it. It clicks the beacon switch, feeds locations with MapsActivityTest.fix, writes other
 * members' records or the .info/connected flag, and calls lifecycle methods. Assertions then read
 * back the database tree, the marker maps and the status views. Every write here is followed by
 * step, so the listeners' reactions have run on the main looper before anything is checked.
 * tearDown puts the connection flag and both singletons back so one test's group state does not
 * reach the next.
 */
package com.jalravia.enduro;

import static com.jalravia.enduro.MapsActivityTest.fix;
import static com.jalravia.enduro.MapsActivityTest.start;
import static com.jalravia.enduro.MapsActivityTest.step;
import static com.jalravia.enduro.MapsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.jalravia.enduro.lib.LocationDBValueNew;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// Group sharing through the Realtime Database stand-in, one group per test. Other members write to the
// tree as their devices would; the system's lifecycle calls go through the activity's Instrumentation.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsGroupTest {
    // Marker snippets join their lines with this separator, so expected snippets are built with
    // it; the status line checked in connectionAndGpsStatusShowInTheStatusLine uses a literal "\n"
    // instead.
    private static final String NL = System.lineSeparator();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Tests that go offline would otherwise leave the connection flag false for the test that
        // runs after them.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(true);
        // Clears the static mInstance field of both singletons so no object held there by this
        // test remains for the next one.
        ReflectionHelpers.setStaticField(MyPropertiesLib.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
    }

    // commit writes synchronously, so the group id is already stored when start creates the
    // activity and reads it.
    private MapsActivity startInGroup(String group) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", group).commit();
        return start();
    }

    // Converts the snapshot at the path to the given type; an empty path gives null, which the
    // assertNull checks rely on.
    private static <T> T read(String path, Class<T> type) {
        return MapsActivityTest.read(path).getValue(type);
    }

    // Running step after setValue lets the activity's listeners react before the caller reads
    // views or records.
    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        step();
    }

    // The switch is the action view of a drawer menu item, so it is reached through the
    // NavigationView menu and not by view id.
    private static SwitchCompat beaconSwitch(MapsActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) nav.getMenu().findItem(R.id.beacon_switch).getActionView();
    }

    @Test
    public void beaconSwitchOnMakesEachFixWriteTheOwnRecordAndOffWritesALastOneFlaggedOff() throws Exception {
        MapsActivity activity = startInGroup("jobsa-beacon");
        // The device's own record sits under the group at the private CurrentDeviceID, read here
        // by reflection.
        String own = "jobsa-beacon/" + ReflectionHelpers.getField(activity, "CurrentDeviceID");
        // One click turns the beacon on, which is checked through the stored beacon_switch
        // preference and the visible beacon image.
        beaconSwitch(activity).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("beacon_switch", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.beaconImageView).getVisibility());

        fix(46.0569, 14.5058, 3);
        LocationDBValueNew record = read(own, LocationDBValueNew.class);
        assertEquals(46.0569, record.getLa(), 1e-9);
        assertEquals(14.5058, record.getLn(), 1e-9);
        assertEquals("3.00", record.getS());
        assertEquals("5", record.getA());
        assertEquals("0", record.getC());

        // The second click turns it off; the record is rewritten once more with the off flag.
        beaconSwitch(activity).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.beaconImageView).getVisibility());
        // The hundreds digit of the colour code tells the others this member went off.
        assertEquals("100", read(own, LocationDBValueNew.class).getC());
        // After switching off, a new location must not reach the record: the latitude stays
        // 46.0569 and not 46.0572.
        fix(46.0572, 14.5063, 4);
        assertEquals(46.0569, read(own, LocationDBValueNew.class).getLa(), 1e-9);
    }

    @Test
    public void offlineTheBeaconKeepsTheLastFixAndSendsItOnReconnectOnlyOnce() throws Exception {
        MapsActivity activity = startInGroup("jobsa-offline");
        String own = "jobsa-offline/" + ReflectionHelpers.getField(activity, "CurrentDeviceID");
        beaconSwitch(activity).performClick();
        // Dropping the connection before the location means the record stays absent (null) until
        // the connection returns.
        write(".info/connected", false);
        fix(46.0569, 14.5058, 3);
        assertNull(read(own, LocationDBValueNew.class));
        // Reconnecting sends the held location, so the record now shows the latitude given while
        // offline.
        write(".info/connected", true);
        assertEquals(46.0569, read(own, LocationDBValueNew.class).getLa(), 1e-9);

        fix(46.0572, 14.5063, 4);
        // A later reconnect with no fix missed must not put the old offline fix back.
        write(".info/connected", false);
        write(".info/connected", true);
        // Had the old offline location been sent again on this reconnect, the latitude would read
        // 46.0569 instead of 46.0572.
        assertEquals(46.0572, read(own, LocationDBValueNew.class).getLa(), 1e-9);
    }

    @Test
    public void anotherMembersRecordShowsAsAFriendMarkerOnOsmAndFollowsItsChanges() throws Exception {
        MapsActivity activity = startInGroup("jobsa-members");
        // Written after start, so the marker comes from the listener on the group following a
        // change, not from the first read.
        write("jobsa-members/friend0000000001",
                new LocationDBValueNew("Ann", 46.05, 14.50, Utils.GetCurrentUTCTime(), 5.5f, 90, 8, 300, 77, 0));
        MapView osm = activity.findViewById(R.id.mapOSM);
        // OSM markers are kept by the member's key under the group, here friend0000000001.
        TrackMarker ann = ((Map<String, TrackMarker>) ReflectionHelpers.getField(activity, "markersMapOSM")).get("friend0000000001");
        assertTrue(osm.getOverlays().contains(ann));
        assertEquals("Ann", ann.getTitle());
        assertEquals(46.05, ann.getPosition().getLatitude(), 1e-9);
        // First line: the age; then speed, direction, altitude and battery.
        String snippet = ann.getSnippet();
        // Speed 5.5 in the record shows as 5.5 × 3.6 = 19.8 km/h; the first snippet line, the age,
        // is cut off because it depends on the clock.
        assertEquals("19.8 km/h" + NL + "Direction: 90°" + NL + "Alt: 300 m" + NL + "Battery: 77%",
                snippet.substring(snippet.indexOf(NL) + NL.length()));

        // The same key written again with a last argument of 100 moves the existing marker to
        // 46.06 and makes its snippet start with the off text.
        write("jobsa-members/friend0000000001",
                new LocationDBValueNew("Ann", 46.06, 14.51, Utils.GetCurrentUTCTime(), 0, 90, 8, 300, 77, 100));
        assertEquals(46.06, ann.getPosition().getLatitude(), 1e-9);
        assertTrue(ann.getSnippet().startsWith(app.getString(R.string.off) + " "));
    }

    @Test
    public void aMemberAlreadyInTheGroupIsDrawnOnTheGoogleMapAtStart() throws Exception {
        // The record exists before the activity starts, so Bob's marker must come from the first
        // read of the group.
        FirebaseDatabase.getInstance().getReference("jobsa-google/friend0000000002")
                .setValue(new LocationDBValueNew("Bob", 45.0, 13.0, Utils.GetCurrentUTCTime(), 2, 180, 8, 0, 0, 0));
        // With map_base "1" the activity draws on the Google map, whose markers are read from
        // markersMap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_base", "1").commit();
        MapsActivity activity = startInGroup("jobsa-google");
        Marker bob = ((Map<String, Marker>) ReflectionHelpers.getField(activity, "markersMap")).get("friend0000000002");
        assertEquals("Bob", bob.getTitle());
        assertEquals(45.0, bob.getPosition().latitude, 1e-9);
        assertEquals(180f, bob.getRotation(), 0f);
        // Speed 2 shows as 2 × 3.6 = 7.2 km/h, and the marker rotation follows the direction of
        // 180.
        assertTrue(bob.getSnippet().endsWith(NL + "7.2 km/h" + NL + "Direction: 180°"));
    }

    @Test
    public void connectionAndGpsStatusShowInTheStatusLine() throws Exception {
        MapsActivity activity = startInGroup("jobsa-status");
        String waiting = app.getString(R.string.waiting_for_gps);
        write(".info/connected", false);
        // Offline, the no_internet line comes first; before any satellite status the count reads
        // (0/0).
        assertEquals(app.getString(R.string.no_internet) + "\n" + waiting + "(0/0)", text(activity, R.id.statusTextView));
        write(".info/connected", true);
        assertEquals(waiting + "(0/0)", text(activity, R.id.statusTextView));

        LocationManager lm = app.getSystemService(LocationManager.class);
        // Three GPS satellites; only the first two carry true in the three flags after azimuth,
        // and the count shows 2/3.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 10, 5, 90, false, false, false, false, 0, false, 0)
                .build();
        shadowOf(lm).simulateGnssStatus(status);
        step();
        assertEquals("2/3", text(activity, R.id.satellitesTextView));
        assertEquals(waiting + "(2/3)", text(activity, R.id.statusTextView));

        // GPS counts as lost when satellites report long after the last own fix ...
        fix(46.0569, 14.5058, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.statusTextView).getVisibility());
        // Moving the main looper's clock 10 seconds on makes the next satellite report arrive long
        // after the last own location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(lm).simulateGnssStatus(status);
        step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusTextView).getVisibility());
        // Once GPS counts as lost, the status line returns and gpsStatusLayout is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.gpsStatusLayout).getVisibility());

        // ... and when the GPS provider is switched off.
        fix(46.0572, 14.5063, 4);
        assertEquals(View.GONE, activity.findViewById(R.id.statusTextView).getVisibility());
        // Switching off the GPS provider also brings back the waiting line, keeping the last count
        // (2/3).
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        step();
        assertEquals(waiting + "(2/3)", text(activity, R.id.statusTextView));
    }

    @Test
    public void theAppIsAViewerOfItsGroupOnlyWhileOnScreen() throws Exception {
        MapsActivity activity = startInGroup("jobsa-viewers");
        // Viewers are kept under a sibling node named group + "---viewers", one Long per device
        // id.
        String viewer = "jobsa-viewers---viewers/" + ReflectionHelpers.getField(activity, "CurrentDeviceID");
        long since = read(viewer, Long.class);
        // The activity's own Instrumentation calls the lifecycle methods as the system would.
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        instrumentation.callActivityOnPause(activity);
        step();
        assertNull(read(viewer, Long.class));
        instrumentation.callActivityOnResume(activity);
        step();
        // Resuming writes a new value, which must be larger than the one stored at start.
        assertTrue(read(viewer, Long.class) > since);
    }

    // The listeners on the server's clock offset, as the Realtime Database stand-in holds them.
    private static int offsetListeners() {
        // Counts entries in the database's static registrations list whose query path is the two
        // segments .info and serverTimeOffset.
        int n = 0;
        for (Object r : (List<?>) ReflectionHelpers.getStaticField(FirebaseDatabase.class, "registrations")) {
            if (Arrays.asList(".info", "serverTimeOffset").equals(ReflectionHelpers.getField(ReflectionHelpers.getField(r, "query"), "path"))) n++;
        }
        return n;
    }

    // Fault: each read of all positions (one per resume) left a lasting listener on the clock offset, so they
    // piled up, and each change of the offset read all groups again once per listener.
    @Test
    public void resumingLeavesNoExtraListenerOnTheServerClockOffset() throws Exception {
        MapsActivity activity = startInGroup("jobsa-offset");
        // The baseline is taken after start, so any listener added by the first resume is already
        // counted.
        int listeners = offsetListeners();
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        // Three pause and resume cycles; each resume reads all positions once, so a listener that
        // outlived its read would raise the count by three.
        for (int i = 0; i < 3; i++) {
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnResume(activity);
            step();
        }
        assertEquals(listeners, offsetListeners());
    }

    @Test
    public void drawerShareLinkAndInviteStartAShareOfTheGroupLink() throws Exception {
        MapsActivity activity = startInGroup("jobsa-invite");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Both menu items send the invitation message and a line separator before the link.
        String message = app.getString(R.string.invitation_message) + NL;

        // performIdentifierAction runs the drawer item as a tap would.
        nav.getMenu().performIdentifierAction(R.id.sharelink, 0);
        step();
        // The started activity is a chooser, and the SEND intent it offers travels in its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(message + "https://webapp.example?groupid=jobsa-invite", send.getStringExtra(Intent.EXTRA_TEXT));

        nav.getMenu().performIdentifierAction(R.id.invite, 0);
        step();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The invite text carries the share link URL-encoded as a query parameter of a second
        // link, followed by the package name.
        assertEquals(message + "https://links.example/?link=https%3A%2F%2Fwebapp.example%3Fgroupid%3Djobsa-invite"
                + "&apn=com.jalravia.enduro", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvitationLinkAsksToJoinItsGroupAndOkSwitchesToIt() throws Exception {
        MapsActivity activity = startInGroup("jobsa-home");
        String id = ReflectionHelpers.getField(activity, "CurrentDeviceID");
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        // A VIEW intent whose groupid parameter names another group arrives at the running
        // activity through onNewIntent.
        instrumentation.callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.app.example/?groupid=jobsa-joined")));
        step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.changeGroupInv, "jobsa-joined"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The change runs on a worker thread first.
        for (int i = 0; i < 500 && !"jobsa-joined".equals(text(activity, R.id.groupTextView)); i++) {
            Thread.sleep(20);
            step();
        }
        assertEquals("jobsa-joined", text(activity, R.id.groupTextView));
        assertEquals("jobsa-joined", PreferenceManager.getDefaultSharedPreferences(app).getString("groupid_text", ""));
        // The viewer entry has moved from the old group's viewers node to the new one.
        assertNull(read("jobsa-home---viewers/" + id, Long.class));
        assertNotNull(read("jobsa-joined---viewers/" + id, Long.class));
    }
}
