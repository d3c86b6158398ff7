/*
 * Robolectric tests that drive MapsActivity through its controls and check what each one changes
 * on the maps, in the preferences and in the shared singletons. Each test presets preferences,
 * starts the activity with MapsActivityTest.start, then feeds it own GPS fixes through fix or
 * group members' positions through member, and runs the main looper with step so the app's
 * listeners react. Results are read from the views, from the preference keys the switches write,
 * and from private fields reached by reflection. MyPropertiesLib and AppState are cleared around
 * every test, so each activity starts from fresh singletons rather than from those an earlier test
 * filled.
 */
package com.jalravia.enduro;

import static com.jalravia.enduro.MapsActivityTest.fix;
import static com.jalravia.enduro.MapsActivityTest.start;
import static com.jalravia.enduro.MapsActivityTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.jalravia.enduro.lib.LocationDBValueNew;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.OutOfScreenMarkersView;
import com.jalravia.enduro.lib.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

// Map controls: the drawer switches, the KMZ visibility switch, the compass, the map buttons (the TV ones too),
// the user manual and the rewarded premium.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsControlsTest {
    // prefs is the default preferences file the app itself reads, so values committed here before
    // start() are what onCreate sees.
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // Runs as both @Before and @After. The KMZ test also calls it inside its loop, so its second
    // activity does not pick up the first one's singletons.
    @Before
    @After
    public void reset() {
        // Nulling the static instance fields means the next getInstance call cannot return an
        // object a previous test or activity filled.
        ReflectionHelpers.setStaticField(MyPropertiesLib.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
    }

    // The drawer switches are the action views of the navigation menu items, so performClick
    // toggles them as a tap would. The tests then check the preference key named after the switch.
    private static SwitchCompat drawerSwitch(MapsActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) nav.getMenu().findItem(id).getActionView();
    }

    // Writes one position under path, whose first segment is the group id and whose last is the
    // member id that the app's marker, path and pulse maps are keyed by. The other constructor
    // arguments are the same on every call. step lets the app's database listener receive the
    // change and redraw.
    private static void member(String path, String name, double lat, double lon, float speed) {
        FirebaseDatabase.getInstance().getReference(path)
                .setValue(new LocationDBValueNew(name, lat, lon, Utils.GetCurrentUTCTime(), speed, 90, 8, 300, 77, 0));
        step();
    }

    @Test
    public void pathAnimationAndBeepSwitchesSayWhatAMembersMoveDrawsAndSounds() throws Exception {
        // The group id must match the first path segment member writes to. Animation and beep
        // start off, so the first moves can only draw a path.
        prefs.edit().putString("groupid_text", "jobse-switches").putBoolean("animation_switch", false)
                .putBoolean("beep_switch", false).commit();
        MapsActivity activity = start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        // Paths live in AppState and pulse circles in the activity; both are keyed by member id.
        Map<String, TrackPolyline> paths = AppState.getInstance().pathesOSM;
        Map<String, TrackPolyline> pulses = ReflectionHelpers.getField(activity, "animationCirclesOSM");

        // The path switch is turned on before any move, so the two positions that follow give a
        // path of exactly two points.
        drawerSwitch(activity, R.id.path_switch).performClick();
        assertTrue(prefs.getBoolean("path_switch", false));
        member("jobse-switches/friend0000000011", "Ann", 46.05, 14.50, 0);
        member("jobse-switches/friend0000000011", "Ann", 46.06, 14.51, 0);
        TrackPolyline path = paths.get("friend0000000011");
        assertTrue(osm.getOverlays().contains(path));
        assertEquals(2, path.getActualPoints().size());
        // Animation and beep off: no pulse, no tone.
        assertFalse(pulses.containsKey("friend0000000011"));
        // A null sample buffer shows that no beep tone was built while beep was off.
        assertNull(MyPropertiesLib.getInstance().zeroSpeedSoundSamples);

        // Three clicks: path off, animation on, beep on. Turning the path off both removes the
        // drawn path from the map and empties the path map.
        drawerSwitch(activity, R.id.path_switch).performClick();
        drawerSwitch(activity, R.id.animation_switch).performClick();
        drawerSwitch(activity, R.id.beep_switch).performClick();
        assertFalse(prefs.getBoolean("path_switch", true));
        assertTrue(prefs.getBoolean("animation_switch", false));
        assertTrue(prefs.getBoolean("beep_switch", false));
        assertFalse(osm.getOverlays().contains(path));
        assertTrue(paths.isEmpty());

        // With the path now off, this third move adds no path, but it does add a pulse overlay for
        // the member.
        member("jobse-switches/friend0000000011", "Ann", 46.07, 14.52, 0);
        assertTrue(paths.isEmpty());
        assertTrue(osm.getOverlays().contains(pulses.get("friend0000000011")));
        // A standing member beeps at the lowest pitch, whose samples are kept for the next beep.
        assertNotNull(MyPropertiesLib.getInstance().zeroSpeedSoundSamples);
    }

    @Test
    public void withAnimationOffTheOwnBeaconDoesNotPulseOnTheOsmMap() throws Exception {
        // Animation is off before start, so the own beacon starts without pulses.
        prefs.edit().putString("groupid_text", "jobse-ownpulse").putBoolean("animation_switch", false).commit();
        MapsActivity activity = start();
        // The own pulse is keyed by the activity's CurrentDeviceID, read below.
        drawerSwitch(activity, R.id.beacon_switch).performClick();
        assertTrue(MyPropertiesLib.getInstance().isBeaconOn);
        Map<String, TrackPolyline> pulses = ReflectionHelpers.getField(activity, "animationCirclesOSM");
        String own = ReflectionHelpers.getField(activity, "CurrentDeviceID");
        // Two fixes, five looper seconds apart through fix's step, so the second one passes the
        // app's update throttle. With animation off, no own pulse appears.
        fix(46.0569, 14.5058, 3);
        fix(46.0572, 14.5063, 3);
        assertFalse(pulses.containsKey(own));

        // Switching animation on takes effect at the next fix, without a restart.
        drawerSwitch(activity, R.id.animation_switch).performClick();
        fix(46.0575, 14.5068, 3);
        assertTrue(pulses.containsKey(own));
    }

    @Test
    public void followSelectedKeepsTheCameraOnTheTappedMemberAsItMoves() throws Exception {
        // map_base "1" selects the Google map. Auto zoom is off so that an unfollowed move leaves
        // the camera target unchanged, which the assertion on before.target relies on.
        prefs.edit().putString("groupid_text", "jobse-follow").putString("map_base", "1")
                .putBoolean("autoZoom_switch", false).commit();
        MapsActivity activity = start();
        GoogleMap map = ReflectionHelpers.getField(activity, "mMap");
        member("jobse-follow/friend0000000012", "Bob", 46.05, 14.50, 3);
        // The unchecked cast matches the map of Google markers keyed by member id.
        Marker bob = ((Map<String, Marker>) ReflectionHelpers.getField(activity, "markersMap")).get("friend0000000012");
        // A tap the app lets through opens the info window, as the map does.
        GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(map, "onMarkerClickListener");
        // false means the app lets the tap through instead of consuming it; the info window is
        // then opened by hand.
        assertFalse(tap.onMarkerClick(bob));
        bob.showInfoWindow();
        step();
        // Camera taken after Bob is selected. With follow off, his next move must not shift the
        // target.
        CameraPosition before = map.getCameraPosition();
        member("jobse-follow/friend0000000012", "Bob", 46.06, 14.52, 3);
        assertEquals(before.target, map.getCameraPosition().target);

        // With follow on, the next move centres the camera exactly on Bob's new position,
        // 46.08/14.55, and keeps the zoom as it was.
        drawerSwitch(activity, R.id.followSelected_switch).performClick();
        assertTrue(prefs.getBoolean("followSelected_switch", false));
        member("jobse-follow/friend0000000012", "Bob", 46.08, 14.55, 3);
        assertEquals(46.08, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14.55, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(before.zoom, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void autoRotateTurnsTheOsmMapToTheOwnHeadingAndOffTurnsItBackNorthUp() throws Exception {
        MapsActivity activity = start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        fix(46.0569, 14.5058, 3, 90);
        fix(46.0569, 14.5068, 3, 90);
        assertEquals(0, osm.getMapOrientation(), 1e-3);

        drawerSwitch(activity, R.id.autoRotate_switch).performClick();
        step();
        // Adding 360 before the modulo accepts either sign of orientation: -90 gives (−90+360)%360
        // = 270, and 270 stays 270.
        assertTrue(prefs.getBoolean("autoRotate_switch", false));
        // osmdroid turns the map the other way: heading east puts east at the top.
        assertEquals(270, (osm.getMapOrientation() + 360) % 360, 1e-3);
        // The map stays centred on the last fix within 1e-4 degrees while it turns.
        assertEquals(46.0569, osm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(14.5068, osm.getMapCenter().getLongitude(), 1e-4);

        // Switching off returns the map to orientation 0, whichever sign it held.
        drawerSwitch(activity, R.id.autoRotate_switch).performClick();
        step();
        assertFalse(prefs.getBoolean("autoRotate_switch", true));
        assertEquals(0, (osm.getMapOrientation() + 360) % 360, 1e-3);
    }

    @Test
    public void kmzVisibilitySwitchHidesAndShowsTheLoadedOverlayOnBothMaps() throws Exception {
        // Runs the same flow on OSM ("2") and then on Google ("1"). Each round writes a KMZ with a
        // ground overlay into the app's gpxFolder, then opens it through the Load KMZ drawer item
        // and the file picker.
        for (String base : new String[]{"2", "1"}) {
            reset();
            prefs.edit().putString("map_base", base).commit();
            MapsActivity activity = start();
            MapsOverlaysTest.kmz(new File((String) ReflectionHelpers.getField(activity, "gpxFolder")), "plan.kmz",
                    MapsOverlaysTest.GROUND_KML, "files/plan.png");
            MapsOverlaysTest.drawerItem(activity, R.id.loadKMZ);
            MapsOverlaysTest.pick("plan.kmz");
            NavigationView nav = activity.findViewById(R.id.nav_view);
            // The visibility switch is the second item of the KMZ submenu. It is enabled and
            // checked once a KMZ has loaded.
            SwitchCompat visible = (SwitchCompat) nav.getMenu().findItem(R.id.kmz).getSubMenu().getItem(1).getActionView();
            assertTrue(visible.isEnabled() && visible.isChecked());

            // The first click hides the overlay (transparency 1); the second shows it again
            // (transparency 0).
            visible.performClick();
            assertEquals(1f, transparency(activity, base), 0f);
            visible.performClick();
            assertEquals(0f, transparency(activity, base), 0f);
        }
    }

    // The transparency of the one KMZ overlay on the shown map.
    private static float transparency(MapsActivity activity, String base) {
        // On Google the overlay's transparency is read from a private field of the recorded
        // GroundOverlay object; on OSM, osmdroid's getter is used. The first overlay found is
        // returned.
        if (base.equals("1")) {
            for (Object o : MapsActivityTest.googleObjects(activity)) {
                if (o instanceof com.google.android.gms.maps.model.GroundOverlay) {
                    return ReflectionHelpers.getField(o, "transparency");
                }
            }
        } else {
            for (Object o : ((MapView) activity.findViewById(R.id.mapOSM)).getOverlays()) {
                if (o instanceof GroundOverlay) return ((GroundOverlay) o).getTransparency();
            }
        }
        // Throws instead of returning a default, so a missing overlay fails the test rather than
        // passing as transparency 0.
        throw new AssertionError("no KMZ overlay on the map");
    }

    @Test
    public void standingStillTheCompassTurnsTheOwnMarker() throws Exception {
        // Both sensors are added before start, so they already exist when the activity looks them
        // up.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MapsActivity activity = start();
        // A speed-0 fix with bearing 0 marks the rider as standing still; the own OSM marker
        // starts unrotated.
        fix(46.0569, 14.5058, 0, 0);
        TrackMarker self = ReflectionHelpers.getField(activity, "selfMarkerOSM");
        assertEquals(0, self.getRotation(), 1e-3);

        // Lying flat with magnetic north along its left edge: the top of the phone points east.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
        step();
        assertEquals(90, self.getRotation(), 1e-3);

        // With the screen off the sensors stay on for a rider standing still, and the next fix takes
        // their heading: magnetic north now along the right edge, so the top points west.
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        // The pause goes through the activity's own Instrumentation, so onPause runs just as the
        // system would call it.
        instrumentation.callActivityOnPause(activity);
        // The reading is sent 50 times; the assertion expects the heading to have fully reached
        // -90 by the next fix.
        for (int i = 0; i < 50; i++)
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[]{20, 0, -40}).build());
        fix(46.0569, 14.5058, 0, 0);
        assertEquals(-90, MyPropertiesLib.getInstance().selfRotation);
    }

    @Test
    public void myLocationButtonBringsThePannedOsmMapBackToTheOwnPosition() throws Exception {
        MapsActivity activity = start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        fix(46.0569, 14.5058, 3);
        fix(46.0572, 14.5063, 3);
        // Pans and zooms the map well away from the own position, to 45/13 at zoom 8, and lets it
        // settle.
        osm.getController().setZoom(8.0);
        osm.getController().setCenter(new GeoPoint(45.0, 13.0));
        step();
        assertEquals(45.0, osm.getMapCenter().getLatitude(), 0.01);

        View button = activity.findViewById(R.id.myLocationButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button re-centres on the last fix, 46.0572/14.5063, and sets zoom level 18.
        button.performClick();
        step();
        assertEquals(46.0572, osm.getMapCenter().getLatitude(), 1e-5);
        assertEquals(14.5063, osm.getMapCenter().getLongitude(), 1e-5);
        assertEquals(18.0, osm.getZoomLevelDouble(), 1e-6);
    }

    // Faults: the own arrow on the OSM map was turned by the Google map's bearing, not by the OSM map's turn; and
    // a pass that met the arrow view still drawing stayed marked as running, so no later pass drew an arrow.
    @Test
    public void theOwnPositionOffTheTurnedOsmMapGetsItsArrowAfterAPassMetTheViewDrawing() throws Exception {
        MapsActivity activity = start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        // drawing is set by hand so the first pan pass meets the arrow view while it is still
        // marked as drawing.
        OutOfScreenMarkersView arrows = activity.findViewById(R.id.outOfScreenMarkersView);
        fix(46.0569, 14.5058, 3);
        osm.getController().setZoom(14.0);
        arrows.drawing = true;
        // At zoom 14, a centre 0.16° south of the own position leaves it off screen to the north.
        osm.getController().setCenter(new GeoPoint(45.9, 14.5058));
        step();
        arrows.drawing = false;
        // The map is turned by 90 before the second pan, so the arrow angle must include the OSM
        // map's own turn.
        osm.setMapOrientation(90);
        osm.getController().setCenter(new GeoPoint(45.8, 14.5058));
        step();
        // The own position is due north of the centre, and the map is turned by 90°.
        assertEquals(90, arrows.selfAngle, 1);
    }

    // Starts as a TV would: the map buttons for a remote show.
    private void asTv() {
        // FEATURE_LEANBACK marks the device as a TV. It must be set before start, which is when
        // the remote buttons are shown or hidden.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    @Test
    public void tvZoomButtonsStepTheOsmZoomLevel() throws Exception {
        asTv();
        MapsActivity activity = start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        // Child 0 zooms in and child 1 zooms out, one whole level per click.
        ViewGroup buttons = activity.findViewById(R.id.tvOSMZoomCtrl);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        osm.getController().setZoom(10.0);
        buttons.getChildAt(0).performClick();
        step();
        assertEquals(11.0, osm.getZoomLevelDouble(), 1e-6);
        buttons.getChildAt(1).performClick();
        step();
        assertEquals(10.0, osm.getZoomLevelDouble(), 1e-6);

        // From the maximum level, zoom out goes to exactly one level below it.
        osm.getController().setZoom(osm.getMaxZoomLevel());
        buttons.getChildAt(1).performClick();
        step();
        assertEquals(osm.getMaxZoomLevel() - 1, osm.getZoomLevelDouble(), 1e-6);
    }

    @Test
    public void tvPrevAndNextButtonsCycleTheGroupMembersOpeningEachInfoWindow() throws Exception {
        asTv();
        prefs.edit().putString("groupid_text", "jobse-cycle").commit();
        MapsActivity activity = start();
        member("jobse-cycle/friend0000000013", "Ann", 46.05, 14.50, 3);
        member("jobse-cycle/friend0000000014", "Bob", 46.06, 14.51, 3);
        // Members are read from the OSM marker map in its own iteration order; the assertions then
        // follow that order as first and second.
        Map<String, TrackMarker> members = ReflectionHelpers.getField(activity, "markersMapOSM");
        Object[] markers = members.values().toArray();
        TrackMarker first = (TrackMarker) markers[0];
        TrackMarker second = (TrackMarker) markers[1];
        ViewGroup buttons = activity.findViewById(R.id.tvMarkerSelCtrl);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        View prev = buttons.getChildAt(0);
        View ok = buttons.getChildAt(1);
        View next = buttons.getChildAt(2);
        // Next goes through the members and round again, prev goes back; each opens only its member's window.
        for (TrackMarker expected : new TrackMarker[]{first, second, first}) {
            next.performClick();
            step();
            assertTrue(expected.isInfoWindowShown());
            assertFalse((expected == first ? second : first).isInfoWindowShown());
        }
        // Going back from first reaches second, which with two members is the previous one.
        prev.performClick();
        step();
        assertTrue(second.isInfoWindowShown());
        assertFalse(first.isInfoWindowShown());
        // The middle button closes the window of the member shown last.
        ok.performClick();
        step();
        assertFalse(second.isInfoWindowShown());
    }

    @Test
    public void userManualItemOpensTheManualPageInABrowser() throws Exception {
        MapsActivity activity = start();
        // The manual is opened as a browsable VIEW intent whose selector carries an http scheme.
        MapsOverlaysTest.drawerItem(activity, R.id.user_manual);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://manual.example", view.getDataString());
        // Only a browser may open it.
        assertEquals("http", view.getSelector().getData().getScheme());

        // With a Russian locale, the same item adds the language to the page address as an hl
        // query parameter.
        RuntimeEnvironment.setQualifiers("ru");
        MapsOverlaysTest.drawerItem(activity, R.id.user_manual);
        assertEquals("https://manual.example/?hl=ru", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoRewardedAdLoadedTheOfferLeavesOutWatchAnAdAndTheAppStaysFree() throws Exception {
        MapsActivity activity = start();
        // Both rewarded sources (AdMob, then tappx) answered no fill.
        assertNull(AppState.getInstance().mRewardedAd);
        assertNull(AppState.getInstance().mRewardedTappx);
        // Rewarded ads on, as Remote Config would serve it (its stand-in answers false, the code sets no default).
        AppState.getInstance().showRewardedAd = true;
        MapsOverlaysTest.drawerItem(activity, R.id.removeAds);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The offer screen is built from the very intent MapsActivity started for a result.
        SubscriptionActivity offer = Robolectric.buildActivity(SubscriptionActivity.class, started.intent).setup().get();
        View watch = offer.findViewById(R.id.buttonRewardedAdd);
        // With no ad loaded, the watch button is gone, rewardedPremium stays false and the
        // remove-ads item stays visible.
        assertEquals(View.GONE, watch.getVisibility());
        assertTrue(AppState.getInstance().msm);
        assertFalse(AppState.getInstance().rewardedPremium);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.removeAds).isVisible());
    }

    // The message of the "new group" dialog, opened from the group name as a user does.
    private static String newGroupMessage(MapsActivity activity) {
        // Opens the group list by clicking the group name, then picks the entry whose n equals the
        // new_group string.
        activity.findViewById(R.id.groupTextView).performClick();
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = groups.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.new_group).equals(((PublicGroupItem) list.getAdapter().getItem(i)).n)) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is dismissed so the activity has no open dialog left when this helper is
        // called again.
        dialog.dismiss();
        return message;
    }

    @Test
    public void aWatchedRewardedAdGivesPremiumUntilTheAppsTimerEndsItAnHourLater() throws Exception {
        MapsActivity activity = start();
        MapsOverlaysTest.drawerItem(activity, R.id.removeAds);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Rewarded ads on (see above) and an ad that filled, as the ad SDK hands it over; watching it to the end
        // grants the reward.
        AppState.getInstance().showRewardedAd = true;
        // An ad whose show grants the reward at once with an empty RewardItem, as if watched to
        // the end.
        AppState.getInstance().mRewardedAd = new RewardedAd() {
            @Override
            public void show(android.app.Activity host, OnUserEarnedRewardListener listener) {
                listener.onUserEarnedReward(new RewardItem() {
                });
            }
        };
        SubscriptionActivity offer = Robolectric.buildActivity(SubscriptionActivity.class, started.intent).setup().get();
        View watch = offer.findViewById(R.id.buttonRewardedAdd);
        assertEquals(View.VISIBLE, watch.getVisibility());
        watch.performClick();
        // Hands the offer's result code and intent back to MapsActivity, as onActivityResult would
        // receive them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        step();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.removeAds).isVisible());
        // Premium allows several groups at once.
        String several = app.getString(R.string.wrong_gr_count);
        // With premium on, the new-group message ends with the several-groups text.
        assertTrue(newGroupMessage(activity).endsWith(" " + several));

        // The app's timer (a thread of its own, every 5 s) ends the premium once the hour is over. (Which screen's
        // timer does it is left open: the screens of earlier tests in this JVM run theirs too.)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // The timer runs on a thread of its own, so the test polls in real time, up to 500 × 20 ms
        // = 10 s, until premium ends.
        for (int i = 0; i < 500 && AppState.getInstance().rewardedPremium; i++) {
            Thread.sleep(20);
        }
        step();
        // Premium is over, msm is unchanged, and the new-group message no longer offers several
        // groups.
        assertFalse(AppState.getInstance().rewardedPremium);
        assertTrue(AppState.getInstance().msm);
        assertFalse(newGroupMessage(activity).contains(several));
    }
}
