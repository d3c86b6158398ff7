/*
 * Drives MapsActivity under Robolectric through several user jobs: receiving GPX tracks from the
 * watch side, switching groups through the chooser and the new-group dialog, editing and removing
 * tags, sharing a track file from a row's menu, and stepping through a loaded track.
 * MapsActivityTest supplies the shared helpers: track writes GPX files, start opens the activity,
 * await polls a condition, step pumps the main looper, and further helpers find rows and markers.
 * The local helpers check list contents and viewer entries and fill in the tag dialog.
 * resetSingletons clears both static instances after each test.
 */
package com.jalravia.enduro;

import static com.jalravia.enduro.MapsActivityTest.await;
import static com.jalravia.enduro.MapsActivityTest.collectEdits;
import static com.jalravia.enduro.MapsActivityTest.downloads;
import static com.jalravia.enduro.MapsActivityTest.googleMarker;
import static com.jalravia.enduro.MapsActivityTest.osmMarker;
import static com.jalravia.enduro.MapsActivityTest.pointRow;
import static com.jalravia.enduro.MapsActivityTest.read;
import static com.jalravia.enduro.MapsActivityTest.row;
import static com.jalravia.enduro.MapsActivityTest.text;
import static com.jalravia.enduro.MapsActivityTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalravia.enduro.lib.MyPropertiesLib;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// MapsActivity jobs: tracks pulled from the watch, group change and new group, tag edit and removal, track file
// share from the row menu, track inspection with the seek bar and the graph.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsMoreTest {
    // Snippets join their lines with the platform separator, so expected snippets are joined with
    // it too.
    private static final String NL = System.lineSeparator();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(MyPropertiesLib.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
    }

    // Each adapter item of the tracks list is a Pair whose first element is the file path; a
    // linear scan finds it.
    private static boolean listed(MapsActivity activity, String path) {
        ListView list = activity.findViewById(R.id.tracks_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (path.equals(((Pair<?, ?>) list.getAdapter().getItem(i)).first)) return true;
        }
        return false;
    }

    // Whether the device is listed as a viewer of the group in the database.
    private static boolean viewer(String group, String id) {
        // True when any value exists under the group's viewers node for this device id.
        return read(group + "---viewers/" + id).exists();
    }

    // The title, snippet and colour fields of the open tag dialog.
    private static List<AutoCompleteTextView> tagFields() {
        // collectEdits walks the dialog's views in order, so index 0 is the title, 1 the snippet
        // and 2 the colour.
        List<AutoCompleteTextView> edits = new ArrayList<>();
        collectEdits(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edits);
        return edits;
    }

    // Fills in title and snippet, presses OK, then steps the looper so the dialog's result has
    // been applied.
    private static void confirmTag(String title, String snippet) {
        List<AutoCompleteTextView> edits = tagFields();
        edits.get(0).setText(title);
        edits.get(1).setText(snippet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapsActivityTest.step();
    }

    @Test
    public void aTrackOnTheWatchComesOverInChunksAfterTheScanAndIsListed() throws Exception {
        // The watch side (its listener service runs in this same process) keeps its recordings in the app's own
        // Downloads folder.
        File onWatch = track(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "watchride.gpx", 800);
        byte[] content = Files.readAllBytes(onWatch.toPath());
        // At more than 90 KiB the file cannot come over in a single small piece, so the chunked
        // path is exercised.
        assertTrue(content.length > 90 * 1024);
        MapsActivity activity = MapsActivityTest.start();
        File received = new File(downloads(), "watchride.gpx");
        // The transfer runs after start, so the test waits until the received path shows in the
        // list.
        await(() -> listed(activity, received.getPath()));

        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        // Once received, the watch's copy is deleted and its path never appears in the list.
        assertFalse(onWatch.exists());
        assertFalse(listed(activity, onWatch.getPath()));
        assertEquals(app.getString(R.string.transferring_gpx_files_from_wear_os), ShadowToast.getTextOfLatestToast());
    }

    // Fault: each try at a free name built on the previous try, so with ride.gpx and ride2.gpx on the phone
    // a third ride.gpx from the watch was saved as ride23.gpx.
    @Test
    public void aWatchTrackWhoseNameIsTakenTwiceIsSavedUnderTheNextNumber() throws Exception {
        // dup.gpx and dup2.gpx already exist, so the next free name is dup3.gpx: the number counts
        // up from the base name.
        track(downloads(), "dup.gpx", 3);
        track(downloads(), "dup2.gpx", 3);
        File onWatch = track(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dup.gpx", 5);
        byte[] content = Files.readAllBytes(onWatch.toPath());
        MapsActivity activity = MapsActivityTest.start();
        File received = new File(downloads(), "dup3.gpx");
        await(() -> listed(activity, received.getPath()));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void changeGroupListsTheGroupsAndChoosingOneSwitchesToIt() throws Exception {
        // GItem holds the recent groups; the chooser shows the current group, then the recent
        // ones, then the new-group entry and "Public Group".
        MapsActivity.setSharedPreferenceStringList(app, "GItem", Arrays.asList("jobsd-other"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsd-home").commit();
        MapsActivity activity = MapsActivityTest.start();
        String id = ReflectionHelpers.getField(activity, "CurrentDeviceID");
        activity.findViewById(R.id.groupTextView).performClick();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chooser.getAdapter().getCount(); i++) names.add(((PublicGroupItem) chooser.getAdapter().getItem(i)).n);
        assertEquals(Arrays.asList("jobsd-home", "jobsd-other", app.getString(R.string.new_group), "Public Group"), names);

        // Row 1 is jobsd-other, the first recent group; the switch completes asynchronously, hence
        // the await.
        chooser.performItemClick(null, 1, 1);
        await(() -> "jobsd-other".equals(text(activity, R.id.groupTextView)));
        assertEquals("jobsd-other", text(activity, R.id.groupTextView));
        assertEquals("jobsd-other", PreferenceManager.getDefaultSharedPreferences(app).getString("groupid_text", ""));
        // The viewer entry moves from the old group to the chosen one.
        assertFalse(viewer("jobsd-home", id));
        assertTrue(viewer("jobsd-other", id));
    }

    @Test
    public void theNewGroupDialogRefusesInvalidNamesAndSwitchesToAValidOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsd-first").commit();
        MapsActivity activity = MapsActivityTest.start();
        String id = ReflectionHelpers.getField(activity, "CurrentDeviceID");
        activity.findViewById(R.id.groupTextView).performClick();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With no recent groups stored, row 1 is the new-group entry, so this opens the name
        // dialog.
        chooser.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText input = dialog.findViewById(R.id.input);
        // Each pair is a name the dialog refuses and the error it must show; a name that is too
        // long, and the current group, are refused too.
        String[][] refused = {{"", app.getString(R.string.group_cant_be_empty)},
                {"jobsd-a,jobsd-b", app.getString(R.string.mult_groups_notallowed)},
                {"jobsd-much-too-long-name", app.getString(R.string.wrong_group_length)},
                {"jobsd-first", app.getString(R.string.group_already_exists)}};
        for (String[] r : refused) {
            // Setting another text first makes each case a real change of the field.
            input.setText("x");
            input.setText(r[0]);
            // The refused name serves as the assertion message, so a failure shows which case
            // broke.
            assertEquals(r[0], r[1], String.valueOf(input.getError()));
            assertFalse(ok.isEnabled());
        }
        input.setText("jobsd-new");
        assertNull(input.getError());
        assertTrue(ok.isEnabled());
        ok.performClick();
        MapsActivityTest.step();
        assertEquals("jobsd-new", text(activity, R.id.groupTextView));
        assertEquals("jobsd-new", PreferenceManager.getDefaultSharedPreferences(app).getString("groupid_text", ""));
        assertTrue(viewer("jobsd-new", id));
    }

    // Fault: the chooser leaves out multi-group names ("a,b") for a single-group user, but the choice was
    // moved to the front of the recent groups by its row number, which then pointed at another entry: the
    // hidden multi-group entry was dropped from the list.
    @Test
    public void choosingARecentGroupKeepsTheHiddenMultiGroupEntries() throws Exception {
        // The multi-group entry is hidden from a single-group user, so chooser row 1 is
        // jobsd-last.
        MapsActivity.setSharedPreferenceStringList(app, "GItem", Arrays.asList("jobsd-x,jobsd-y", "jobsd-last"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsd-now").commit();
        MapsActivity activity = MapsActivityTest.start();
        activity.findViewById(R.id.groupTextView).performClick();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("jobsd-last", ((PublicGroupItem) chooser.getAdapter().getItem(1)).n);
        chooser.performItemClick(null, 1, 1);
        await(() -> "jobsd-last".equals(text(activity, R.id.groupTextView)));
        // The chosen group moves to the front, the group left behind comes next, and the hidden
        // entry stays at the end.
        assertEquals(Arrays.asList("jobsd-last", "jobsd-now", "jobsd-x,jobsd-y"), AutoCompletePreference.GROUPS);
    }

    // Fault: the new-group dialog checks the typed name cleaned of spaces round it and of the characters a
    // database path cannot hold, but OK took the raw text, so " jobsd.dot" made a group of that very name.
    @Test
    public void theNewGroupDialogSwitchesToTheCleanedNameItChecked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupid_text", "jobsd-before").commit();
        MapsActivity activity = MapsActivityTest.start();
        activity.findViewById(R.id.groupTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(" jobsd.dot");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapsActivityTest.step();
        assertEquals("jobsddot", text(activity, R.id.groupTextView));
    }

    @Test
    public void editTagShowsTheTagsTextsAndTheConfirmedOnesReachBothMapsTheListAndTheSavedTags() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        // newTagBtn opens the tag dialog; the colour is set in the third field before OK.
        activity.findViewById(R.id.newTagBtn).performClick();
        tagFields().get(2).setText(app.getString(R.string.red));
        confirmTag("Camp", "water");
        // applyTagBtn places the pending tag, which then shows as a row that can be selected.
        activity.findViewById(R.id.applyTagBtn).performClick();
        MapsActivityTest.step();
        pointRow(activity, "Camp").performClick();
        MapsActivityTest.step();
        // Selecting the tag's row is what enables the edit button.
        assertTrue(activity.findViewById(R.id.editTagBtn).isEnabled());

        activity.findViewById(R.id.editTagBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.editTag), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        List<AutoCompleteTextView> edits = tagFields();
        assertEquals("Camp", edits.get(0).getText().toString());
        assertEquals("water", edits.get(1).getText().toString());
        assertEquals(app.getString(R.string.red), edits.get(2).getText().toString());
        confirmTag("Spring", "cold water");
        // After the edit, a toast asks to move the tag, and applyTagBtn places it again.
        assertEquals(app.getString(R.string.moveToast), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.applyTagBtn).performClick();
        MapsActivityTest.step();

        assertEquals("cold water", osmMarker(activity, "Spring").getSnippet());
        assertEquals("cold water", googleMarker(activity, "Spring").getSnippet());
        assertEquals("cold water", ((TextView) pointRow(activity, "Spring").findViewById(R.id.list_item_snippet)).getText().toString());
        assertNull(pointRow(activity, "Camp"));
        // Saved tags are kept as text in the "tags" preferences under TagsList; the quoted values
        // show the new texts, and Camp must be gone.
        String saved = app.getSharedPreferences("tags", 0).getString("TagsList", "");
        assertTrue(saved, saved.contains("\"Spring\"") && saved.contains("\"cold water\"") && !saved.contains("Camp"));
    }

    @Test
    public void removeTagTakesASharedTagOffTheMapTheListTheSavedTagsAndTheGroup() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("map_base", "1").putString("groupid_text", "jobsd-tags").commit();
        MapsActivity activity = MapsActivityTest.start();
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        // The long-click listener stored in the map object is called directly, as a press at
        // 46.07, 14.53 would, and opens the tag dialog.
        GoogleMap.OnMapLongClickListener press = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMap"), "onMapLongClickListener");
        press.onMapLongClick(new LatLng(46.07, 14.53));
        MapsActivityTest.step();
        confirmTag("Hut", "");
        Marker tag = googleMarker(activity, "Hut");
        // The marker's tag holds the tag's id, which is also its key under the group once shared.
        String id = tag.getTag().toString();
        // The share switch writes the tag under the group, checked by reading jobsd-tags/id.
        activity.findViewById(R.id.shareTagSwitch).performClick();
        MapsActivityTest.step();
        assertTrue(read("jobsd-tags/" + id).exists());
        assertTrue(activity.findViewById(R.id.removeTagBtn).isEnabled());

        activity.findViewById(R.id.removeTagBtn).performClick();
        MapsActivityTest.step();
        assertNull(googleMarker(activity, "Hut"));
        assertNull(pointRow(activity, "Hut"));
        assertFalse(app.getSharedPreferences("tags", 0).getString("TagsList", "").contains("Hut"));
        assertFalse(read("jobsd-tags/" + id).exists());
        // With the tag gone, nothing is selected, so the remove button is disabled again.
        assertFalse(activity.findViewById(R.id.removeTagBtn).isEnabled());
    }

    @Test
    public void shareInTheRowMenuOffersTheTrackFileThroughTheFileProvider() throws Exception {
        // The GPX folder chosen in Settings lies outside shared storage, as on a memory card.
        File card = track(new File(Files.createTempDirectory("card").toFile(), "GPX"), "ride.gpx", 5);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpx_folder", card.getParent()).commit();
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).findViewById(R.id.moreBtn).performClick();
        // The row's more button opens a popup whose content is a ListView; populateItems builds
        // its rows so item 1, share, can be clicked.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(1), 1, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share) + " ride.gpx", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiver gets read permission on a content URI rather than a file path, and the
        // bytes read through it match the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertArrayEquals(Files.readAllBytes(card.toPath()), app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void seekBarButtonsAndAGraphTapMoveThePointMarkerAlongTheLoadedTrack() throws Exception {
        track(downloads(), "hill.gpx", 5);
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).performClick();
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());
        SeekBar bar = activity.findViewById(R.id.seekBarTrack);
        // Five points give seek bar indexes 0 to 4, and the bar starts at the last one.
        assertEquals(4, bar.getMax());
        assertEquals(4, bar.getProgress());
        ViewGroup buttons = activity.findViewById(R.id.seekBarTrackLL);
        View prev = buttons.getChildAt(0);
        View next = buttons.getChildAt(2);

        prev.performClick();
        TrackMarker point = osmMarker(activity, "№3");
        // Each point lies 0.000135 further north, so point 3 is at 46.0569 + 3 × 0.000135.
        assertEquals(46.0569 + 3 * 0.000135, point.getPosition().getLatitude(), 1e-9);
        assertTrue(point.isInfoWindowShown());
        String snippet = point.getSnippet();
        // The first snippet line is dropped before comparing; the rest is checked line by line.
        assertEquals(String.join(NL, "Time 3min", "Distance 45 m", "10.8 km/h", "Direction: 0°", "Alt: 306 m",
                "Altitude difference 6 m"), snippet.substring(snippet.indexOf(NL) + NL.length()));
        prev.performClick();
        assertEquals("№2", point.getTitle());
        assertEquals(46.0569 + 2 * 0.000135, point.getPosition().getLatitude(), 1e-9);
        assertTrue(point.getSnippet().contains("Distance 30 m"));
        next.performClick();
        assertEquals("№3", point.getTitle());

        // A tap on the altitude graph at the second point (x is the point index).
        GraphView graph = activity.findViewById(R.id.graph);
        // Measuring, laying out and drawing at 2000 × 100 gives the graph its content left and
        // width before they are read.
        graph.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 2000, 100);
        graph.draw(new Canvas(Bitmap.createBitmap(2000, 100, Bitmap.Config.ARGB_8888)));
        // The x axis runs over point indexes 0 to 4, so a quarter of the content width falls on
        // index 1, which moves the bar to 1 and the marker to №1.
        float x = graph.getGraphContentLeft() + graph.getGraphContentWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 50, 0));
        MapsActivityTest.step();
        assertEquals(1, bar.getProgress());
        assertEquals("№1", point.getTitle());
        assertEquals(46.0569 + 0.000135, point.getPosition().getLatitude(), 1e-9);

        // At the first point the start marker shows instead.
        prev.performClick();
        assertFalse(((MapView) activity.findViewById(R.id.mapOSM)).getOverlays().contains(point));
        assertTrue(osmMarker(activity, app.getString(R.string.start)).isInfoWindowShown());
    }

    // Fault: the heading to the next point was taken only while that point was not the last one, so the
    // marker at the point before the end pointed north (0°) whatever the way went on.
    @Test
    public void atThePointBeforeTheEndThePointMarkerHeadsForTheEnd() throws Exception {
        // Four points; one step back from the last lands on №2, the point before the end, whose
        // heading to the end must read 90°.
        track(downloads(), "east.gpx", 4, 0, 0.0002);
        MapsActivity activity = MapsActivityTest.start();
        row(activity, 0).performClick();
        await(() -> !MyPropertiesLib.getInstance().GpxTracksOnTheMap.isEmpty());
        ((ViewGroup) activity.findViewById(R.id.seekBarTrackLL)).getChildAt(0).performClick();
        assertTrue(osmMarker(activity, "№2").getSnippet(), osmMarker(activity, "№2").getSnippet().contains("Direction: 90°"));
    }
}
