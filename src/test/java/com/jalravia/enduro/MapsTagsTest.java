/*
 * Robolectric tests of tags (own points) on both map types, their saving across restarts, group
 * sharing through Firebase Realtime Database, and the distance line between two tapped markers.
 * The helpers drive the app through the same entry points the maps use. longPress and tapMarker
 * take the long-click and marker-click listeners the activity stored in fields of its GoogleMap,
 * read reflectively, and call them directly. confirmTagDialog fills the three fields of the tag
 * dialog and presses OK. Each action is followed by MapsActivityTest.step so posted work has run
 * before the assertions.
 */
package com.jalravia.enduro;

import static com.jalravia.enduro.MapsActivityTest.collectEdits;
import static com.jalravia.enduro.MapsActivityTest.googleMarker;
import static com.jalravia.enduro.MapsActivityTest.googleObjects;
import static com.jalravia.enduro.MapsActivityTest.osmMarker;
import static com.jalravia.enduro.MapsActivityTest.pointRow;
import static com.jalravia.enduro.MapsActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.FirebaseDatabase;
import com.jalravia.enduro.lib.LocationDBValueNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Tags (own points) on the map and the distance line between two selected markers.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class}, instrumentedPackages = "com.jalravia.enduro")
public class MapsTagsTest {
    // Used for strings such as colour names, the "tags" preferences file and default preferences.
    private final Application app = RuntimeEnvironment.getApplication();

    // Fills title, snippet and colour in the open tag dialog and presses OK.
    private void confirmTagDialog(String title, String snippet, String colour) {
        // The dialog must be the latest one shown. Its three AutoCompleteTextView fields are
        // title, snippet and colour, in that order, and the count assertion stops the test if the
        // layout changes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<AutoCompleteTextView> edits = new ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), edits);
        assertEquals(3, edits.size());
        edits.get(0).setText(title);
        edits.get(1).setText(snippet);
        // The colour is entered as its localized name, such as the red string resource; an empty
        // string is also accepted, as the later tests show.
        edits.get(2).setText(colour);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapsActivityTest.step();
    }

    private static void pointsTab(MapsActivity activity) {
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        // Clicking the second tab widget child must make tab2 visible; the long-press tests expect
        // the points tab to be open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab2).getVisibility());
    }

    private static GoogleMap googleMap(MapsActivity activity) {
        return ReflectionHelpers.getField(activity, "mMap");
    }

    // A long press on the Google map, as the map reports it.
    private static void longPress(MapsActivity activity, LatLng at) {
        // Reading the listener from the map object and calling it stands in for a real long press
        // reported by the map.
        GoogleMap.OnMapLongClickListener listener = ReflectionHelpers.getField(googleMap(activity), "onMapLongClickListener");
        listener.onMapLongClick(at);
        MapsActivityTest.step();
    }

    private static void tapMarker(MapsActivity activity, Marker marker) {
        // Calls the marker-click listener with the given marker, as a tap on it would.
        GoogleMap.OnMarkerClickListener listener = ReflectionHelpers.getField(googleMap(activity), "onMarkerClickListener");
        listener.onMarkerClick(marker);
        MapsActivityTest.step();
    }

    @Test
    public void newTagButtonPlacesAnOsmTagWhereTheMapIsMovedAndApplySavesItForTheNextStart() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        MapView osm = activity.findViewById(R.id.mapOSM);
        // The map is set to zoom 16 at 46.05, 14.50, and step lets it settle before a tag is
        // created there.
        osm.getController().setZoom(16.0);
        osm.getController().setCenter(new GeoPoint(46.05, 14.50));
        MapsActivityTest.step();

        // New tag opens the dialog. After OK a toast asks to move the map, New is disabled and
        // Apply is enabled until the tag is placed.
        activity.findViewById(R.id.newTagBtn).performClick();
        confirmTagDialog("Camp", "water here", app.getString(R.string.red));
        assertEquals(app.getString(R.string.moveToast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.newTagBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.applyTagBtn).isEnabled());

        // Panning the map carries the tag being placed along.
        osm.getController().setCenter(new GeoPoint(46.06, 14.52));
        MapsActivityTest.step();
        TrackMarker tag = osmMarker(activity, "Camp");
        assertNotNull(tag);
        assertEquals(46.06, tag.getPosition().getLatitude(), 1e-4);
        assertEquals(14.52, tag.getPosition().getLongitude(), 1e-4);

        // Apply fixes the tag in place, swaps the two buttons back and adds the tag as a row in
        // the points list.
        activity.findViewById(R.id.applyTagBtn).performClick();
        MapsActivityTest.step();
        assertTrue(activity.findViewById(R.id.newTagBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.applyTagBtn).isEnabled());
        View row = pointRow(activity, "Camp");
        assertNotNull(row);
        assertEquals("water here", ((TextView) row.findViewById(R.id.list_item_snippet)).getText().toString());
        // Tags are kept as JSON under TagsList in the "tags" preferences, which is why the quoted
        // title and snippet appear there.
        String saved = app.getSharedPreferences("tags", 0).getString("TagsList", "");
        assertTrue(saved, saved.contains("\"Camp\"") && saved.contains("\"water here\""));

        // The colour chosen in the dialog (red) gives the red tag icon.
        assertEquals(R.mipmap.ic_tag, shadowOf(tag.getIcon()).getCreatedFromResId());

        // A second start reads TagsList back and restores the marker with the same icon and the
        // exact position, within 1e-9, plus its list row.
        MapsActivity again = MapsActivityTest.start();
        TrackMarker restored = osmMarker(again, "Camp");
        assertNotNull(restored);
        assertEquals(R.mipmap.ic_tag, shadowOf(restored.getIcon()).getCreatedFromResId());
        assertEquals(tag.getPosition().getLatitude(), restored.getPosition().getLatitude(), 1e-9);
        assertEquals(tag.getPosition().getLongitude(), restored.getPosition().getLongitude(), 1e-9);
        assertNotNull(pointRow(again, "Camp"));
    }

    @Test
    public void longPressInThePointsTabAddsATagWhichTheShareSwitchSendsToTheGroupUntilItIsRemovedThere() throws Exception {
        // Google base map and group "TagsC", so sharing writes under the TagsC path of the
        // database.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("map_base", "1").putString("groupid_text", "TagsC").commit();
        MapsActivity activity = MapsActivityTest.start();
        pointsTab(activity);
        longPress(activity, new LatLng(46.07, 14.53));
        confirmTagDialog("Hut", "", app.getString(R.string.green));

        Marker tag = googleMarker(activity, "Hut");
        assertNotNull(tag);
        assertEquals(46.07, tag.getPosition().latitude, 1e-9);
        // The marker's tag holds the id used as the key under the group path.
        String id = tag.getTag().toString();
        // Nothing is in the database for this tag before the switch is used.
        assertNull(read("TagsC/" + id).getValue(Object.class));
        SwitchCompat share = activity.findViewById(R.id.shareTagSwitch);
        assertTrue(share.isEnabled());
        share.performClick();
        MapsActivityTest.step();

        // The shared record carries the title in its n field and the latitude in its la field.
        LocationDBValueNew sent = read("TagsC/" + id).getValue(LocationDBValueNew.class);
        assertNotNull(sent);
        assertTrue(sent.getN(), sent.getN().contains("Hut"));
        assertEquals(46.07, sent.getLa(), 1e-9);
        assertTrue(share.isChecked());
        assertEquals(View.VISIBLE, pointRow(activity, "Hut").findViewById(R.id.list_item_shared).getVisibility());

        // Deleting the record outside the app must be noticed by the app's listener, which
        // unchecks the switch and hides the row's shared mark.
        FirebaseDatabase.getInstance().getReference("TagsC/" + id).removeValue();
        MapsActivityTest.step();
        assertFalse(share.isChecked());
        assertEquals(View.GONE, pointRow(activity, "Hut").findViewById(R.id.list_item_shared).getVisibility());
    }

    @Test
    public void aLongPressOnTheOsmMapAfterTheAppZoomedItselfAddsATagThere() throws Exception {
        MapsActivity activity = MapsActivityTest.start();
        // A location update makes the app zoom itself, so the pixel-to-map conversion below must
        // use the zoom in effect after that.
        MapsActivityTest.fix(46.0569, 14.5058, 3);
        pointsTab(activity);
        MapView osm = activity.findViewById(R.id.mapOSM);
        // The expected point is taken from the same projection at pixel 100, 150 before the press,
        // so the tag must land exactly there.
        IGeoPoint pressed = osm.getProjection().fromPixels(100, 150);

        long down = SystemClock.uptimeMillis();
        osm.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // Holding the finger down for one second of looper time passes the long-press timeout
        // before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        osm.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 150, 0));
        // Only a title is given, leaving snippet and colour empty.
        confirmTagDialog("Ford", "", "");
        TrackMarker tag = osmMarker(activity, "Ford");
        assertNotNull(tag);
        assertEquals(pressed.getLatitude(), tag.getPosition().getLatitude(), 1e-9);
        assertEquals(pressed.getLongitude(), tag.getPosition().getLongitude(), 1e-9);
        assertNotNull(pointRow(activity, "Ford"));
    }

    @Test
    public void tappingTwoTagsDrawsARedLineThroughTheDistanceLabelBetweenThem() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_base", "1").commit();
        MapsActivity activity = MapsActivityTest.start();
        pointsTab(activity);
        // Two tags 0.01 degrees apart in both latitude and longitude.
        longPress(activity, new LatLng(46.00, 14.00));
        confirmTagDialog("A", "", "");
        longPress(activity, new LatLng(46.01, 14.01));
        confirmTagDialog("B", "", "");
        Marker a = googleMarker(activity, "A");
        Marker b = googleMarker(activity, "B");

        // The first tap selects A, and the second, on B, draws the line between them.
        tapMarker(activity, a);
        tapMarker(activity, b);
        Polyline line = null;
        Marker label = null;
        for (Object o : googleObjects(activity)) {
            // The line is the polyline whose colour field is red, and the label is the marker at
            // z-index 10000; both are read reflectively from the map objects.
            if (o instanceof Polyline && (int) ReflectionHelpers.getField(o, "color") == Color.RED) line = (Polyline) o;
            if (o instanceof Marker && (float) ReflectionHelpers.getField(o, "zIndex") == 10000f) label = (Marker) o;
        }
        assertNotNull(line);
        assertTrue(ReflectionHelpers.getField(line, "visible"));
        // The line has three points, A, the label point and B, so it runs through the label.
        assertEquals(3, line.getPoints().size());
        assertEquals(a.getPosition(), line.getPoints().get(0));
        assertEquals(b.getPosition(), line.getPoints().get(2));
        assertNotNull(label);
        assertTrue(ReflectionHelpers.getField(label, "visible"));
        // The label sits at the midpoint: (46.00+46.01)/2 = 46.005 and (14.00+14.01)/2 = 14.005.
        assertEquals(46.005, label.getPosition().latitude, 1e-6);
        assertEquals(14.005, label.getPosition().longitude, 1e-6);
    }
}
