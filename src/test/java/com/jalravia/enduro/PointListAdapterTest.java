package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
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

    private static Marker marker(String id, String tag, String snippet) {
        Marker m = new Marker(null, id, new MarkerOptions().position(new LatLng(48.5, 24.25)).title("Spring " + id).snippet(snippet));
        m.setTag(tag);
        return m;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowEachPointWithItsSharedOrGroupLabel() {
        PointListAdapter adapter = new PointListAdapter(new ArrayList<>(), ctx, new ListView(ctx));
        Marker mine = marker("m0", "p0", "");
        adapter.addPoint(mine, true);
        adapter.addPoint(marker("m1", "p1", "water"), false);
        adapter.setShared("p0", true);
        adapter.setShared("p1", true);

        View own = adapter.getView(0, null, null);
        assertEquals("Spring m0", ((TextView) own.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals(mine.getPosition().toString(), ((TextView) own.findViewById(R.id.list_item_laln)).getText().toString());
        assertEquals(View.GONE, visibility(own, R.id.list_item_snippet));
        assertEquals(View.VISIBLE, visibility(own, R.id.list_item_shared));
        assertEquals(View.GONE, visibility(own, R.id.list_item_from_group));

        View other = adapter.getView(1, own, null);
        assertEquals("water", ((TextView) other.findViewById(R.id.list_item_snippet)).getText().toString());
        assertEquals(View.VISIBLE, visibility(other, R.id.list_item_snippet));
        assertEquals(View.GONE, visibility(other, R.id.list_item_shared));
        assertEquals(View.VISIBLE, visibility(other, R.id.list_item_from_group));
    }
}
