package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

// The real TabHost runs (see StartScreen); in an instrumented package the app's System.currentTimeMillis follows
// the looper's clock, so fixes a few seconds apart pass the app's update throttle.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // step, start, fix and the helpers below serve the other MapsActivity job tests too (they carry the same
    // @Config).
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    // Started as by a user who has answered the first-start dialogs and allowed what the manifest asks for.
    static MapsActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.addExternalDir("external");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("gpsdatainfogpx", true).putBoolean("agreementAccepted", true).commit();
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 1).commit();
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        step();
        return activity;
    }

    static void fix(double lat, double lon, float speed) {
        fix(lat, lon, speed, Float.NaN);
    }

    // A fix heading the given way; NaN gives a fix without a bearing.
    static void fix(double lat, double lon, float speed, float bearing) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(speed);
        if (!Float.isNaN(bearing)) loc.setBearing(bearing);
        loc.setAccuracy(5);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(loc);
        step();
    }

    // Runs the main looper until the app's background tasks have reported back and cond holds.
    static void await(BooleanSupplier cond) throws Exception {
        await(cond, 500);
    }

    static void await(BooleanSupplier cond, int rounds) throws Exception {
        for (int i = 0; i < rounds && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A track of n points 15 m apart northwards, a minute apart, climbing 2 m per point.
    static File track(File dir, String name, int n) throws Exception {
        return track(dir, name, n, 0.000135, 0);
    }

    // The same with other steps between the points, in degrees.
    static File track(File dir, String name, int n, double dLat, double dLon) throws Exception {
        dir.mkdirs();
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx><trk><trkseg>\n");
        for (int i = 0; i < n; i++) {
            s.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele>"
                    + "<time>2024-05-01T%02d:%02d:00+0000</time><speed>3.00</speed></trkpt>\n",
                    46.0569 + i * dLat, 14.5058 + i * dLon, 300 + 2 * i, 10 + i / 60, i % 60));
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), s.append("</trkseg></trk></gpx>").toString().getBytes());
        return f;
    }

    // The public Downloads folder, where the app records and the phone side receives the watch's tracks.
    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    // Row i of the track list, once the scan has listed it.
    static View row(MapsActivity activity, int i) throws Exception {
        ListView list = activity.findViewById(R.id.tracks_listview);
        await(() -> list.getAdapter().getCount() > i);
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    // The row of the points (tags) list with this title.
    static View pointRow(MapsActivity activity, String title) {
        ListView list = activity.findViewById(R.id.points_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.list_item_title)).getText().toString())) return row;
        }
        return null;
    }

    static String text(MapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // What the Google Maps stand-in holds: markers, lines, overlays.
    static List<Object> googleObjects(MapsActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMap"), "objects");
    }

    static Marker googleMarker(MapsActivity activity, String title) {
        for (Object o : googleObjects(activity)) {
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        }
        return null;
    }

    static TrackMarker osmMarker(MapsActivity activity, String title) {
        for (Object o : ((MapView) activity.findViewById(R.id.mapOSM)).getOverlays()) {
            if (o instanceof TrackMarker && title.equals(((TrackMarker) o).getTitle())) return (TrackMarker) o;
        }
        return null;
    }

    // The text fields of a view tree, in order.
    static void collectEdits(View view, List<AutoCompleteTextView> out) {
        if (view instanceof AutoCompleteTextView) out.add((AutoCompleteTextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), out);
        }
    }

    // The Realtime Database stand-in's value at path.
    static DataSnapshot read(String path) {
        DataSnapshot[] got = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void startShowsTheDefaultOsmMapThePanelTabsAndTheMapButtons() throws Exception {
        MapsActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapOSM).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map).getVisibility());
        TabHost tabs = activity.findViewById(R.id.tabHost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("tab1", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapTypeButton).getVisibility());
        assertEquals(app.getString(R.string.waiting_for_gps) + "(0/0)",
                ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void twoFixesMoveTheOwnMarkerOnTheGoogleMapAndFillTheStatusAndSpeed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_base", "1").commit();
        MapsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myLocationButton).getVisibility());
        fix(46.0569, 14.5058, 3);
        Marker self = ReflectionHelpers.getField(activity, "selfMarker");
        fix(46.0572, 14.5063, 4);
        assertEquals(46.0572, self.getPosition().latitude, 1e-9);
        assertEquals(14.5063, self.getPosition().longitude, 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myLocationButton).getVisibility());
        // With the GPS fixed the status line empties and hides, and the GPS status row shows.
        assertEquals(View.GONE, activity.findViewById(R.id.statusTextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gpsStatusLayout).getVisibility());
        assertEquals("14.4", ((TextView) activity.findViewById(R.id.speedTextView)).getText().toString());
        assertEquals(app.getString(R.string.kmh), ((TextView) activity.findViewById(R.id.speedTextViewUnits)).getText().toString());
    }

    // Fault: low memory while the first-start questions are open (onCreate returned before it took the Google
    // map fragment) crashed on the missing fragment.
    @Test
    public void lowMemoryWhileTheFirstStartQuestionsAreOpenDoesNotCrash() throws Exception {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        step();
        assertNotNull(ShadowDialog.getLatestDialog());
        activity.onLowMemory();
    }
}
