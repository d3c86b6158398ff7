package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

// The real TabHost runs (see StartScreen); in an instrumented package the app's System.currentTimeMillis follows
// the looper's clock, so fixes a few seconds apart pass the app's update throttle.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // step, start and fix serve the other MapsActivity job tests too (they carry the same @Config).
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
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(speed);
        loc.setAccuracy(5);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(loc);
        step();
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
}
