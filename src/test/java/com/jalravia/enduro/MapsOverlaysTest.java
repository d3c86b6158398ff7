/*
 * Robolectric tests that drive MapsActivity through its drawer, buttons and dialogs, and check
 * what lands on the map, in preferences and in started intents. The kmz helper writes a KMZ
 * archive into the folder the activity lists, and drawerItem fires a drawer entry the way a tap
 * would. The pick helper then chooses an entry in the file dialog, and MapsActivityTest.step runs
 * the work each action posts. Activities come from MapsActivityTest.start. tearDown empties the
 * KMZ lists in the AppState singleton and sets msm back to true, so one test's loaded overlays and
 * ad flag do not leak into the next.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.navigation.NavigationView;
import com.jalravia.enduro.lib.MyPropertiesLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

// KMZ overlays, settings round trip, map buttons, the remove-ads offer and leaving the app.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsOverlaysTest {
    // One GroundOverlay whose href points at files/plan.png inside the archive, with a box from
    // 46.00 to 46.10 N and 14.40 to 14.60 E. Its centre is therefore 46.05, 14.50, which is where
    // the first test expects the camera. The field is not private, so other test classes in the
    // package can build the same archive.
    static final String GROUND_KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><GroundOverlay><name>Plan</name>"
            + "<Icon><href>files/plan.png</href></Icon>"
            + "<LatLonBox><north>46.10</north><south>46.00</south><east>14.60</east><west>14.40</west></LatLonBox>"
            + "</GroundOverlay></kml>";
    // As KML writers put it: lon,lat,alt tuples separated by spaces.
    private static final String LINE_KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>Route</name><LineString>"
            + "<coordinates>14.50,46.05,0 14.52,46.07,0</coordinates></LineString></Placemark></kml>";

    // Robolectric's application, used here for string resources, default shared preferences and
    // file directories.
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // AppState is reached through getInstance, so its lists outlive a single activity;
        // clearing all three keeps the Google overlays, OSM overlays and their data from carrying
        // over.
        AppState.getInstance().KMZOverlays.clear();
        AppState.getInstance().KMZOverlaysOSM.clear();
        AppState.getInstance().KMZOverlaysDatas.clear();
        // Puts the flag back to true, the value the remove-ads test still expects after its
        // subscription attempt.
        AppState.getInstance().msm = true;
    }

    // A zipped KML with the given images (4x4 PNGs) under their entry names.
    static File kmz(File folder, String name, String kml, String... images) throws Exception {
        // The target folder may not exist yet on a fresh test file system; the result is ignored,
        // and a real failure would surface from FileOutputStream below.
        folder.mkdirs();
        File file = new File(folder, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The KML is written as the first entry under the name doc.kml; each image follows
            // under the exact path its href uses, so the loader can resolve it.
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
            for (String image : images) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Each image is a fresh 4x4 RGB PNG of zero-filled pixels; only its presence and
                // decodability matter, not its content.
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                zip.putNextEntry(new ZipEntry(image));
                zip.write(png.toByteArray());
            }
        }
        // The file is returned so callers can turn it into a URI for a VIEW intent, as
        // aKmzOpenedWithTheAppIsLoadedOntoTheMap does.
        return file;
    }

    private static NavigationView drawer(MapsActivity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    static void drawerItem(MapsActivity activity, int id) {
        // performIdentifierAction runs the menu's item handler as a tap would, with flags 0; step
        // then lets the posted work finish before the caller asserts.
        drawer(activity).getMenu().performIdentifierAction(id, 0);
        MapsActivityTest.step();
    }

    // Picks the named entry in the file dialog that is open.
    static void pick(String name) {
        // Only the most recently shown dialog is searched, so this must run right after the action
        // that opened the file list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared by equals with the name, so they must be the plain file
            // names; a missing name fails the test with the AssertionError below.
            if (name.equals(list.getAdapter().getItem(i))) {
                // A null view is enough for performItemClick to reach the list's item click
                // listener with position i.
                list.performItemClick(null, i, 0);
                MapsActivityTest.step();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static GroundOverlay groundOverlay(MapView osm) {
        // Returns the first GroundOverlay in drawing order, or null when there is none; the clear
        // test relies on the null.
        for (Object o : osm.getOverlays()) {
            if (o instanceof GroundOverlay) return (GroundOverlay) o;
        }
        return null;
    }

    private static SwitchCompat kmzSwitch(MapsActivity activity) {
        // The switch is the action view of the second item in the KMZ submenu, so this depends on
        // that menu's item order.
        return (SwitchCompat) drawer(activity).getMenu().findItem(R.id.kmz).getSubMenu().getItem(1).getActionView();
    }

    @Test
    public void drawerLoadKmzPutsItsGroundOverlayOnTheOsmMapAndClearKmzTakesItOff() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        // The archive goes into the activity's own gpxFolder, read reflectively, because that is
        // the folder the load dialog lists.
        kmz(new File((String) ReflectionHelpers.getField(activity, "gpxFolder")), "plan.kmz", GROUND_KML, "files/plan.png");
        // Clear stays disabled until something is loaded.
        assertFalse(drawer(activity).getMenu().findItem(R.id.clearKMZ).isEnabled());

        drawerItem(activity, R.id.loadKMZ);
        pick("plan.kmz");
        GroundOverlay overlay = groundOverlay(osm);
        assertNotNull(overlay);
        // The overlay's north and west bounds equal the LatLonBox values exactly, within 1e-9.
        assertEquals(46.10, overlay.getBounds().getLatNorth(), 1e-9);
        assertEquals(14.40, overlay.getBounds().getLonWest(), 1e-9);
        assertTrue(drawer(activity).getMenu().findItem(R.id.clearKMZ).isEnabled());
        assertTrue(kmzSwitch(activity).isChecked());
        // The camera goes to the overlay.
        assertEquals(46.05, osm.getMapCenter().getLatitude(), 0.01);
        assertEquals(14.50, osm.getMapCenter().getLongitude(), 0.01);

        // Clearing removes the ground overlay, disables Clear again and shows the kmzRemoved
        // toast.
        drawerItem(activity, R.id.clearKMZ);
        assertNull(groundOverlay(osm));
        assertFalse(drawer(activity).getMenu().findItem(R.id.clearKMZ).isEnabled());
        assertEquals(app.getString(R.string.kmzRemoved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKmzHoldingOnlyKmlGoesToTheKmlLayerAndTheCameraFitsItsLine() throws Exception {
        // map_base "1" selects the base map this test reads back through the mMap field, not the
        // OSM view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_base", "1").commit();
        MapsActivity activity = MapsActivityTest.start();
        kmz(new File((String) ReflectionHelpers.getField(activity, "gpxFolder")), "route.kmz", LINE_KML);

        drawerItem(activity, R.id.loadKMZ);
        pick("route.kmz");
        GoogleMap map = ReflectionHelpers.getField(activity, "mMap");
        CameraPosition camera = map.getCameraPosition();
        // The two LineString points are stored as lon,lat. Their midpoint is (46.05+46.07)/2 =
        // 46.06 and (14.50+14.52)/2 = 14.51, which is where the fitted camera is centred.
        assertEquals(46.06, camera.target.latitude, 1e-3);
        assertEquals(14.51, camera.target.longitude, 1e-3);
        // The archive has no GroundOverlay, so the ground overlay list stays empty and the content
        // goes to the KML layer.
        assertTrue(AppState.getInstance().KMZOverlays.isEmpty());
    }

    @Test
    public void eachGroundOverlayOfAKmzShowsTheImageItsHrefNames() throws Exception {
        String box = "<LatLonBox><north>46.10</north><south>46.00</south><east>14.60</east><west>14.40</west></LatLonBox>";
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Folder>"
                + "<GroundOverlay><Icon><href>files/north.png</href></Icon>" + box + "</GroundOverlay>"
                + "<GroundOverlay><Icon><href>files/south.png</href></Icon>" + box + "</GroundOverlay></Folder></kml>";
        MapsActivity activity = MapsActivityTest.start();
        kmz(new File((String) ReflectionHelpers.getField(activity, "gpxFolder")), "two.kmz", kml, "files/north.png", "files/south.png");

        drawerItem(activity, R.id.loadKMZ);
        pick("two.kmz");
        List<String> shown = new ArrayList<>();
        for (Object o : ((MapView) activity.findViewById(R.id.mapOSM)).getOverlays()) {
            // Robolectric's shadow records the path each bitmap was decoded from, which identifies
            // which archive image each overlay shows.
            if (o instanceof GroundOverlay) shown.add(new File(shadowOf(((GroundOverlay) o).getImage()).getCreatedFromPath()).getName());
        }
        // The order north, south matches the order of the GroundOverlay elements in the document.
        assertEquals(Arrays.asList("north.png", "south.png"), shown);
    }

    @Test
    public void aKmzOpenedWithTheAppIsLoadedOntoTheMap() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        // The file is placed outside gpxFolder, so it can only reach the map through the VIEW
        // intent below.
        File file = kmz(app.getExternalFilesDir("incoming"), "shared.kmz", GROUND_KML, "files/plan.png");

        // onNewIntent is called directly on the running activity, standing in for the system
        // delivering the intent.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        MapsActivityTest.step();
        assertNotNull(groundOverlay(activity.findViewById(R.id.mapOSM)));
        assertTrue(drawer(activity).getMenu().findItem(R.id.clearKMZ).isEnabled());
    }

    @Test
    public void aMapTypeChosenInTheSettingsOpenedFromTheDrawerChangesTheOsmTiles() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        drawerItem(activity, R.id.settings);
        // Settings is opened for a result, so the activity must be handed that result later
        // through receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        // The settings screen is built from the same intent; idling the main looper lets its
        // preference fragment attach before it is looked up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference mapType = fragment.findPreference("map_type");
        mapType.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag under which androidx.preference shows a preference's dialog fragment.
        DialogFragment dialogFragment = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialogFragment.getDialog()).getListView().performItemClick(null, 1, 0);
        MapsActivityTest.step();

        MapView osm = activity.findViewById(R.id.mapOSM);
        // Choosing list position 1 stores the value "2" and switches the OSM tiles to OpenTopo
        // while MapsActivity is still alive, before any result comes back.
        assertEquals(TileSourceFactory.OpenTopo, osm.getTileProvider().getTileSource());
        // The summary shows the entry at index 1 of listArrayOSM, so positions and stored values
        // differ by one.
        assertEquals(app.getResources().getStringArray(R.array.listArrayOSM)[1], mapType.getSummary().toString());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("map_type", ""));
        settings.finish();
        // Returning RESULT_OK must not undo the tile source already applied.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        MapsActivityTest.step();
        assertEquals(TileSourceFactory.OpenTopo, osm.getTileProvider().getTileSource());
    }

    @Test
    public void mapTypeButtonOffersTheOsmTypesAndTheChoiceIsShownAndSaved() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        activity.findViewById(R.id.mapTypeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The button's dialog offers 5 OSM map types, with the first one checked by default.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(0, list.getCheckedItemPosition());

        // Position 2 gives USGS_SAT and is stored as "3", following the same one-off mapping as
        // the settings list.
        list.performItemClick(null, 2, 0);
        MapsActivityTest.step();
        assertFalse(dialog.isShowing());
        assertEquals(TileSourceFactory.USGS_SAT, ((MapView) activity.findViewById(R.id.mapOSM)).getTileProvider().getTileSource());
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("map_type", ""));
    }

    @Test
    public void autoZoomButtonBringsTheMapBackToTheOwnPositionAtStreetZoom() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        // Two location updates; the later one is the own position the button should return to.
        MapsActivityTest.fix(46.0569, 14.5058, 3);
        MapsActivityTest.fix(46.0570, 14.5059, 3);
        MapView osm = activity.findViewById(R.id.mapOSM);
        // The map is moved away to zoom 8 at 45, 13, so the button has to change both the centre
        // and the zoom.
        osm.getController().setZoom(8.0);
        osm.getController().setCenter(new GeoPoint(45.0, 13.0));

        activity.findViewById(R.id.autozoomButton).performClick();
        MapsActivityTest.step();
        assertEquals(46.0570, osm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(14.5059, osm.getMapCenter().getLongitude(), 1e-4);
        // Street zoom here is level 17.
        assertEquals(17.0, osm.getZoomLevelDouble(), 1e-6);
    }

    @Test
    public void subscribingInTheRemoveAdsOfferLeavesTheUnpaidAppFreeWithItsAds() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        View ads = activity.findViewById(R.id.mmv);
        // The ad container starts with at least one child view.
        assertTrue(((android.view.ViewGroup) ads).getChildCount() > 0);
        assertTrue(drawer(activity).getMenu().findItem(R.id.removeAds).isVisible());

        drawerItem(activity, R.id.removeAds);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SubscriptionActivity.class.getName(), started.intent.getComponent().getClassName());
        SubscriptionActivity offer = Robolectric.buildActivity(SubscriptionActivity.class, started.intent).setup().get();
        ArrayList<View> subscribe = new ArrayList<>();
        // The subscribe button is found by its visible text in the offer screen's view tree.
        offer.getWindow().getDecorView().findViewsWithText(subscribe, app.getString(R.string.subscribe), View.FIND_VIEWS_WITH_TEXT);
        subscribe.get(0).performClick();
        assertTrue(offer.isFinishing());
        // The offer's result code and intent are passed back to MapsActivity as the system would
        // deliver them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        MapsActivityTest.step();

        // With no purchase reported by billing, msm stays true, and both the Remove ads entry and
        // the ad views remain.
        assertTrue(AppState.getInstance().msm);
        assertTrue(drawer(activity).getMenu().findItem(R.id.removeAds).isVisible());
        assertTrue(((android.view.ViewGroup) ads).getChildCount() > 0);
    }

    @Test
    public void backWithTheBeaconOnAsksToExitOrHideAndHideGoesToTheHomeScreen() throws Exception {
        // Turning the beacon on before start makes Back ask hide-or-exit instead of quitting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("beacon_switch", true).commit();
        MapsActivity activity = MapsActivityTest.start();
        // Without the beacon the app would exit the process at once.
        assertTrue(MyPropertiesLib.getInstance().isBeaconOn);

        // Back goes through the OnBackPressedDispatcher, the path a system Back press takes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button is Hide and the positive is Exit.
        assertEquals(app.getString(R.string.hideBtn), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.exitBtn), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MapsActivityTest.step();
        // Hide starts a MAIN/HOME intent to send the app to the home screen, and does not finish
        // the activity.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // The drawer's Exit entry opens a new dialog of its own, distinct from the first one, and
        // leaves it showing.
        drawerItem(activity, R.id.exit);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
    }
}
