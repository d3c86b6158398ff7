/*
 * An osmdroid Polyline drawn with round joins and caps, with no info window, that can hold any
 * caller-supplied object through getTag and setTag.
 */
package com.jalravia.enduro;

import android.graphics.Paint;

import org.osmdroid.views.MapView;

public class TrackPolyline extends org.osmdroid.views.overlay.Polyline {
    private Object tag = null;
    public TrackPolyline(MapView mapView) {
        super(mapView);
        getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
        getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
        setInfoWindow(null);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
