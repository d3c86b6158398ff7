/*
 * Robolectric tests of MapsActivity's GPX track work: recording, listing with statistics, drawing
 * and clearing, deleting, sharing through Firebase Storage, showing a group member's track and
 * opening a file from another app. Tracks are made by MapsActivityTest.track in the downloads
 * folder the activity scans. Much of the loading runs in background tasks, so the tests wait with
 * await for the track list or GpxTracksOnTheMap to change before asserting. resetSingletons clears
 * the static instances of MyPropertiesLib and AppState and the purchase list on BillingClient, so
 * drawn tracks, subscription state and group data start over in every test.
 */
package com.jalravia.enduro;

import static com.jalravia.enduro.MapsActivityTest.await;
import static com.jalravia.enduro.MapsActivityTest.downloads;
import static com.jalravia.enduro.MapsActivityTest.googleMarker;
import static com.jalravia.enduro.MapsActivityTest.googleObjects;
import static com.jalravia.enduro.MapsActivityTest.osmMarker;
import static com.jalravia.enduro.MapsActivityTest.row;
import static com.jalravia.enduro.MapsActivityTest.text;
import static com.jalravia.enduro.MapsActivityTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;
import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

// GPX track jobs of MapsActivity: record, load from the list, clear, delete, share with the group, open from
// another app.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsTracksTest {
    // Used for strings, default preferences and the app's files and cache directories.
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() {
        // Clearing these static fields keeps lists such as GpxTracksOnTheMap from the previous
        // test's activity out of the next one.
        ReflectionHelpers.setStaticField(MyPropertiesLib.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
        // BillingClient on this classpath keeps its reported purchases in a static list, which
        // subscriberInGroup fills and this method empties.
        List<Purchase> owned = ReflectionHelpers.getStaticField(com.android.billingclient.api.BillingClient.class, "ownedPurchases");
        owned.clear();
    }

    // Lets the app's chains of background tasks and storage callbacks run out.
    private static void settle() throws Exception {
        // The condition never holds, so await runs to its limit of 100, letting queued tasks and
        // storage callbacks complete in the meantime.
        await(() -> false, 100);
    }

    private static ListView trackList(MapsActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.tracks_listview);
        // The list is filled after a background scan, so callers wait until it has at least one
        // row.
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String dialogMessage() {
        // Reads the text of the latest AlertDialog from the platform's message view.
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private StorageReference groupTracks(String group) {
        // Group tracks live under Tracks/<group> in storage.
        return FirebaseStorage.getInstance().getReference().child("Tracks/" + group);
    }

    // A subscriber (the store reports the ad-free subscription) in a group of his own.
    private void subscriberInGroup(String group) {
        List<Purchase> owned = ReflectionHelpers.getStaticField(com.android.billingclient.api.BillingClient.class, "ownedPurchases");
        // The purchase is built reflectively from a product list, the type "subs", the PURCHASED
        // state and a token, so the app sees an owned subscription.
        owned.add(ReflectionHelpers.callConstructor(Purchase.class,
                ClassParameter.from(List.class, Arrays.asList("enduro.tracker.annual.adfree")),
                ClassParameter.from(String.class, "subs"), ClassParameter.from(int.class, Purchase.PurchaseState.PURCHASED),
                ClassParameter.from(String.class, "token")));
        // The subscriber also needs a group id for sharing to have a target.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", group).commit();
    }

    @Test
    public void recordButtonWritesTheFixesToAGpxFileWithItsStatisticsAndListsIt() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        Button rec = activity.findViewById(R.id.startRec);
        // Starting a recording relabels the button to Finish and sets gpxFilePath for the new
        // file.
        rec.performClick();
        assertEquals(app.getString(R.string.finishRecording), rec.getText().toString());
        String path = MyPropertiesLib.getInstance().gpxFilePath;
        String name = new File(path).getName();
        // Latitudes 0.000135 degrees apart are about 15 m each (0.000135 × 111 km), so four points
        // give 3 × 15 = 45 m, the total the statistics show.
        for (int i = 0; i < 4; i++) MapsActivityTest.fix(46.0569 + i * 0.000135, 14.5058, 3);

        MapView osm = activity.findViewById(R.id.mapOSM);
        TrackPolyline live = AppState.getInstance().GPXpathOSM;
        assertTrue(osm.getOverlays().contains(live));
        // While recording, the live OSM polyline holds every reported point in order; the fourth
        // is at 46.0569 + 3 × 0.000135.
        assertEquals(4, live.getActualPoints().size());
        assertEquals(46.0569 + 3 * 0.000135, live.getActualPoints().get(3).getLatitude(), 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gpxStatisticLL).getVisibility());
        assertEquals(name, text(activity, R.id.statisticTrackTitle));
        assertEquals("45 m", text(activity, R.id.statDistTot));

        // Stopping writes the file, shows the saved dialog, removes the live line and statistics
        // panel, and lists the new file first.
        rec.performClick();
        String gpx = new String(Files.readAllBytes(new File(path).toPath()));
        // Splitting on "<trkpt " gives one piece more than there are points, hence the minus one.
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        // The statistics are written as JSON in the metadata description, and here they begin with
        // sp equal to 4.
        assertTrue(gpx.contains("<metadata><desc>{\"sp\":4,"));
        assertTrue(gpx.trim().endsWith("</gpx>"));
        assertEquals(app.getString(R.string.trackWasSaved) + "\n " + name, dialogMessage());
        assertEquals(app.getString(R.string.startRecording), rec.getText().toString());
        assertFalse(osm.getOverlays().contains(live));
        assertEquals(View.GONE, activity.findViewById(R.id.gpxStatisticLL).getVisibility());
        // Each list item is a Pair whose first element is the track's file path.
        assertEquals(path, ((Pair<?, ?>) trackList(activity).getAdapter().getItem(0)).first);
    }

    @Test
    public void scannedTracksShowTheirSizeAndTheStatisticsTheyHold() throws Exception {
        // A three-point track is given a metadata block with a JSON-serialized StatsValue just
        // before </gpx>, as a recorded file would carry.
        File f = track(downloads(), "stats.gpx", 3);
        StatsValue stats = new StatsValue();
        stats.d = 90000;
        stats.dm = 1000;
        stats.ms = 10;
        stats.avs = 11;
        String gpx = new String(Files.readAllBytes(f.toPath()));
        Files.write(f.toPath(), gpx.replace("</gpx>", "<metadata><desc>" + new Gson().toJson(stats) + "</desc></metadata></gpx>").getBytes());
        MapsActivity activity = MapsActivityTest.start();
        // the only local track holds every record
        String expected = "0Kb | " + Utils.TrackDescrToText(stats, app, "*", true, true, true, true);
        // The row's second element is the file size, here a file so small it shows as 0Kb, then
        // the description built by Utils.TrackDescrToText from the stored statistics.
        ListView list = trackList(activity);
        // The statistics are read after the row first appears, so the test waits for this exact
        // text.
        await(() -> expected.equals(((Pair<?, ?>) list.getAdapter().getItem(0)).second));
        assertEquals(expected, ((Pair<?, ?>) list.getAdapter().getItem(0)).second);
    }

    @Test
    public void tapOnATrackRowDrawsItAndFillsTheStatisticsAndClearTracksTakesItOff() throws Exception {
        // Google base map, so the drawn track is checked as Google markers and polylines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_base", "1").commit();
        // Five points give four 15 m steps, which is the 60 m in the snippet and the statistics.
        track(downloads(), "ride.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).performClick();
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());

        // The start marker carries the start string as its title, and the finish marker carries
        // the file name without its extension.
        Marker start = googleMarker(activity, app.getString(R.string.start));
        Marker finish = googleMarker(activity, "ride");
        assertEquals(46.0569, start.getPosition().latitude, 1e-9);
        assertEquals(46.0569 + 4 * 0.000135, finish.getPosition().latitude, 1e-9);
        // Tapping a row opens the finish marker's info window.
        assertTrue(finish.isInfoWindowShown());
        assertTrue(finish.getSnippet().contains("Distance 60 m"));
        Polyline line = MyPropertiesLib.getInstance().GPXtracks.get(0);
        assertTrue(googleObjects(activity).contains(line));
        assertEquals(5, line.getPoints().size());
        assertEquals("ride", text(activity, R.id.statisticTrackTitle));
        assertEquals("60 m", text(activity, R.id.statDistTot));
        assertEquals("8 m", text(activity, R.id.statAltDiff));
        GraphView graph = activity.findViewById(R.id.graph);
        assertEquals("ride", graph.getTitle());
        assertFalse(graph.getSeries().isEmpty());
        // A drawn track's row shows the on-map mark.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.list_item_on_map).getVisibility());

        // Clear tracks removes both markers and the line, hides the statistics and the mark, and
        // empties the graph.
        activity.findViewById(R.id.clearTracks).performClick();
        assertFalse(googleObjects(activity).contains(start));
        assertFalse(googleObjects(activity).contains(finish));
        assertFalse(googleObjects(activity).contains(line));
        assertEquals(View.GONE, activity.findViewById(R.id.gpxStatisticLL).getVisibility());
        assertTrue(graph.getSeries().isEmpty());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.list_item_on_map).getVisibility());
    }

    @Test
    public void deleteInTheRowMenuAsksThenRemovesTheFileAndTheRow() throws Exception {
        File ride = track(downloads(), "ride.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        // The row's more button opens a popup list, in which position 2 is Delete.
        row(activity, 0).findViewById(R.id.moreBtn).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Populating the popup's items creates the child views, so the one at position 2 can be
        // passed to performItemClick.
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(2), 2, 0);
        assertEquals(app.getString(R.string.deleteConf, "ride.gpx"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion work is posted, so the main looper must idle before the file and the row
        // are gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ride.exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.tracks_listview)).getAdapter().getCount());
    }

    @Test
    public void shareSwitchUploadsTheShownTrackToTheGroupAndUnsharingDeletesIt() throws Exception {
        subscriberInGroup("jobsb-share");
        track(downloads(), "ride.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).performClick();
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());
        SwitchCompat share = activity.findViewById(R.id.shareTrackSwitch);
        // The share switch is enabled only once the subscriber's track is drawn.
        assertTrue(share.isEnabled());

        share.performClick();
        settle();
        StorageReference stored = groupTracks("jobsb-share").child("ride.gpx");
        StorageMetadata meta = stored.getMetadata().getResult();
        // The uploaded file carries the activity's CurrentDeviceID as custom metadata.
        assertEquals(ReflectionHelpers.getField(activity, "CurrentDeviceID"), meta.getCustomMetadata("DeviceID"));
        View listed = row(activity, 0);
        assertEquals(View.VISIBLE, listed.findViewById(R.id.list_item_shared).getVisibility());
        // A shared row shows the shared mark and hides its more button.
        assertEquals(View.GONE, listed.findViewById(R.id.moreBtn).getVisibility());

        share.performClick();
        settle();
        // After unsharing, the metadata request no longer succeeds because the stored file was
        // deleted.
        assertFalse(stored.getMetadata().isSuccessful());
        listed = row(activity, 0);
        assertEquals(View.GONE, listed.findViewById(R.id.list_item_shared).getVisibility());
        assertEquals(View.VISIBLE, listed.findViewById(R.id.moreBtn).getVisibility());
    }

    @Test
    public void aTrackAnotherMemberSharedIsListedUnderTheGroupAndDrawn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsb-group").commit();
        // The other member's file sits outside the scanned folders and is uploaded with another
        // device id and a user name, so the app must treat it as foreign.
        File theirs = track(new File(app.getFilesDir(), "other"), "alex.gpx", 5);
        groupTracks("jobsb-group").child("alex.gpx").putFile(Uri.fromFile(theirs), new StorageMetadata.Builder()
                .setCustomMetadata("DeviceID", "other-device").setCustomMetadata("UserName", "Alex").build());
        MapsActivity activity = MapsActivityTest.start();
        // At start the app lists the group's files and draws this one without any tap.
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());

        String cached = new File(app.getCacheDir(), "alex.gpx").getPath();
        // The shared file is downloaded into the cache directory under its own name, and that
        // cached path is what the list and GpxTracksOnTheMap hold.
        assertEquals(cached, ((Pair<?, ?>) trackList(activity).getAdapter().getItem(0)).first);
        View listed = row(activity, 0);
        // The row's second line reads group name/user name from the upload's metadata.
        assertEquals("jobsb-group/Alex", ((TextView) listed.findViewById(R.id.list_item_string2)).getText().toString());
        assertEquals(View.VISIBLE, listed.findViewById(R.id.list_item_from_group).getVisibility());
        org.osmdroid.views.overlay.Marker finish = osmMarker(activity, "alex");
        assertNotNull(finish);
        // A group track is drawn without opening its info window, unlike a track the user tapped.
        assertFalse(finish.isInfoWindowShown());
        assertEquals(Arrays.asList(cached), MyPropertiesLib.getInstance().GpxTracksOnTheMap);
    }

    // Fault: leaving a group kept in the lists of track markers only those of tracks shared in the group (it took
    // them off the map) and dropped the own ones, which stayed drawn: the redraw then drew the own track once more,
    // and Clear tracks left the first markers on the map.
    @Test
    public void afterLeavingAGroupClearTracksTakesTheOwnTrackOffTheOsmMap() throws Exception {
        // The saved group list offers jobsb-next while the current group is jobsb-left.
        MapsActivity.setSharedPreferenceStringList(app, "GItem", Arrays.asList("jobsb-next"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsb-left").commit();
        track(downloads(), "ride.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).performClick();
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());
        // Tapping the group name opens the group list, and position 1 switches to jobsb-next; the
        // test waits until the label shows it.
        activity.findViewById(R.id.groupTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> "jobsb-next".equals(text(activity, R.id.groupTextView)));
        // The own track stays drawn across the group change.
        assertNotNull(osmMarker(activity, "ride"));

        activity.findViewById(R.id.clearTracks).performClick();
        assertNull(osmMarker(activity, "ride"));
    }

    @Test
    public void aGpxFileOpenedWithTheAppIsDrawnAndListed() throws Exception {
        File opened = track(new File(app.getFilesDir(), "inbox"), "opened.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        // The running (singleTask) screen gets the file manager's VIEW intent as the system delivers it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(opened)));
        instrumentation.callActivityOnResume(activity);
        MapsActivityTest.step();
        // Loading from the intent runs in the background, so the test waits until the file appears
        // among the drawn tracks.
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());

        // The toast names the loading string and the full path on separate lines.
        assertEquals(app.getString(R.string.loadingTrack) + System.lineSeparator() + opened.getPath(), ShadowToast.getTextOfLatestToast());
        org.osmdroid.views.overlay.Marker finish = osmMarker(activity, "opened");
        assertTrue(finish.isInfoWindowShown());
        assertEquals("opened", text(activity, R.id.statisticTrackTitle));
        assertEquals("60 m", text(activity, R.id.statDistTot));
        // The opened file is also added to the track list, as its first item.
        assertEquals(opened.getPath(), ((Pair<?, ?>) trackList(activity).getAdapter().getItem(0)).first);
    }

    // Fault: the title of a drawn track drops any extension but the lookups cut or added only a lower-case ".gpx",
    // so a drawn "Trail.GPX" could neither be shared nor brought back by a second tap on its row.
    @Test
    public void aTrackNamedDotUpperCaseGpxCanBeSharedAndFocusedAgain() throws Exception {
        subscriberInGroup("jobsb-upper");
        // Two tracks, one with an upper-case extension; rows are found by path because the list
        // order is not assumed.
        String trail = track(downloads(), "Trail.GPX", 5).getPath();
        String ride = track(downloads(), "ride.gpx", 3).getPath();
        MapsActivity activity = MapsActivityTest.start();
        TrackListAdapter tracks = (TrackListAdapter) trackList(activity).getAdapter();
        // Both files must be listed before a row index can be looked up.
        await(() -> tracks.getCount() == 2);
        row(activity, tracks.GetTrackIndexByFilePath(trail)).performClick();
        await(() -> MyPropertiesLib.getInstance().GpxTracksOnTheMap.contains(trail));
        // Sharing is available for the drawn Trail.GPX, so its drawn title matches the file.
        assertTrue(activity.findViewById(R.id.shareTrackSwitch).isEnabled());

        // Drawing ride moves the statistics to ride, so the next tap has something to switch back
        // from.
        row(activity, tracks.GetTrackIndexByFilePath(ride)).performClick();
        await(() -> MyPropertiesLib.getInstance().GpxTracksOnTheMap.contains(ride));
        assertEquals("ride", text(activity, R.id.statisticTrackTitle));
        row(activity, tracks.GetTrackIndexByFilePath(trail)).performClick();
        // The second tap on Trail's row refocuses it at once, with no wait: the title returns to
        // Trail and its finish marker's info window opens.
        assertEquals("Trail", text(activity, R.id.statisticTrackTitle));
        assertTrue(osmMarker(activity, "Trail").isInfoWindowShown());
    }
}
