/*
 * Creates the widget through Robolectric's AppWidgetManager shadow and clicks its two buttons on
 * the rendered view. Each button must open MapsActivity with only its own boolean extra:
 * "beaconswitch" or "startrec".
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class EnduroTrackerWidgetTest {
    @Test
    public void eachButtonOpensTheMapWithItsOwnExtra() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // getViewFor returns the rendered view of the widget with this id.
        int id = widgets.createWidget(EnduroTrackerWidget.class, R.layout.enduro_tracker_widget);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.startBeaconW).performClick();
        // getNextStartedActivity removes the intent it returns, so reading right after each click
        // keeps the two apart.
        Intent beacon = shadowOf(app).getNextStartedActivity();
        widget.findViewById(R.id.startRecW).performClick();
        Intent rec = shadowOf(app).getNextStartedActivity();

        assertEquals(MapsActivity.class.getName(), beacon.getComponent().getClassName());
        assertTrue(beacon.getBooleanExtra("beaconswitch", false));
        // hasExtra must be false: the other button's flag must be absent, not just set to false.
        assertEquals(false, beacon.hasExtra("startrec"));
        assertEquals(MapsActivity.class.getName(), rec.getComponent().getClassName());
        assertTrue(rec.getBooleanExtra("startrec", false));
        assertEquals(false, rec.hasExtra("beaconswitch"));
    }
}
