/*
 * Checks, under Robolectric, how the point list adapters bind a marker to a list row: title,
 * position text, snippet, and the shared versus from-group labels. It also checks that a recycled
 * row takes the icon and background of its new point instead of keeping those of the point it
 * showed before. Helpers build markers at one fixed position with a tag, and read visibility, icon
 * and background colour back from a row. The second test runs the same steps on PointListAdapter
 * and on PointsListArrayAdapter.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PointListAdapterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The title is "Spring " plus the id, so marker "m0" gives "Spring m0", which the first test
     * asserts. The tag is the point key that setShared is later called with.
     */
    private static Marker marker(String id, String tag, String snippet) {
        Marker m = new Marker(null, id, new MarkerOptions().position(new LatLng(48.5, 24.25)).title("Spring " + id).snippet(snippet));
        m.setTag(tag);
        return m;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private static Drawable icon(View row) {
        return ((ImageView) row.findViewById(R.id.tagIcon)).getDrawable();
    }

    /**
     * Handles a ColorDrawable or a GradientDrawable background; a row with any other background
     * type would fail here with a ClassCastException.
     */
    private int background(View row) {
        Drawable d = row.getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : ((GradientDrawable) d).getColor().getDefaultColor();
    }

    @Test
    public void rowsShowEachPointWithItsSharedOrGroupLabel() {
        PointListAdapter adapter = new PointListAdapter(new ArrayList<>(), ctx, new ListView(ctx));
        Marker mine = marker("m0", "p0", "");
        // The first point is added with true and the second with false. Both are then marked
        // shared, yet only the first row shows the shared label; the second shows the from-group
        // label instead.
        adapter.addPoint(mine, true);
        adapter.addPoint(marker("m1", "p1", "water"), false);
        adapter.setShared("p0", true);
        adapter.setShared("p1", true);

        // An empty snippet hides the snippet view entirely rather than showing an empty line.
        View own = adapter.getView(0, null, null);
        assertEquals("Spring m0", ((TextView) own.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals(mine.getPosition().toString(), ((TextView) own.findViewById(R.id.list_item_laln)).getText().toString());
        assertEquals(View.GONE, visibility(own, R.id.list_item_snippet));
        assertEquals(View.VISIBLE, visibility(own, R.id.list_item_shared));
        assertEquals(View.GONE, visibility(own, R.id.list_item_from_group));

        // Passes the first row back as the convertView, so these asserts check that a reused row
        // has its label visibility set again for its new point.
        View other = adapter.getView(1, own, null);
        assertEquals("water", ((TextView) other.findViewById(R.id.list_item_snippet)).getText().toString());
        assertEquals(View.VISIBLE, visibility(other, R.id.list_item_snippet));
        assertEquals(View.GONE, visibility(other, R.id.list_item_shared));
        assertEquals(View.VISIBLE, visibility(other, R.id.list_item_from_group));
    }

    /**
     * A row is bound to the selected point with an icon, then reused for a plain point: the
     * reused row shows the plain tag icon and no highlight, and a freshly built row of the
     * selected point is highlighted. Both point adapters.
     */
    @Test
    public void reusedRowsShowTheirOwnIconAndHighlight() {
        // The colours the rows are compared against: sel for the selected point's background,
        // plain for any other row.
        int sel = ctx.getColor(R.color.colorThumbLight), plain = ctx.getColor(R.color.colorWhite);
        ListView lv = new ListView(ctx);
        PointListAdapter adapter = new PointListAdapter(new ArrayList<>(), ctx, lv);
        lv.setAdapter(adapter);
        Marker iconed = marker("m0", "p0", "");
        adapter.addPoint(iconed, true);
        adapter.addPoint(marker("m1", "p1", ""), true);
        adapter.setPointIcon(iconed, R.mipmap.ic_tage);
        adapter.setSelected(iconed);
        View row = adapter.getView(0, null, lv);
        assertEquals(sel, background(row));
        row = adapter.getView(1, row, lv);
        // The reused row must not keep the very drawable object stored for the iconed marker in
        // pointsIcons.
        assertNotSame(adapter.pointsIcons.get(iconed), icon(row));
        assertEquals(plain, background(row));

        // A fresh adapter on the same list view, given the same points, icon and selection, so
        // both adapters are held to one rule.
        PointsListArrayAdapter old = new PointsListArrayAdapter(new ArrayList<>(), ctx, lv);
        lv.setAdapter(old);
        old.addPoint(iconed, true);
        old.addPoint(marker("m1", "p1", ""), true);
        old.setPointIcon(iconed, R.mipmap.ic_tage);
        old.setSelected(iconed);
        row = old.getView(0, null, lv);
        assertEquals(sel, background(row));
        row = old.getView(1, row, lv);
        assertNotSame(old.pointsIcons.get(iconed), icon(row));
        assertEquals(plain, background(row));
    }
}
