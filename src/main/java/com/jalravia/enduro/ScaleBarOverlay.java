/*
 * On each draw, works out metres per screen pixel from whichever map is active. It then picks a
 * round length no longer than the view allows (at most 150 dp) and draws the line with its label,
 * horizontally or vertically. Callers change mIsImperial, the colour and the orientation between
 * draws; the two setters invalidate so the change shows at once.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.jalravia.enduro.lib.MyPropertiesLib;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

/**
 * Scale bar for the active map (Google or OSM), drawn as a view over it: a line of a round length
 * in metres/kilometres, or feet/miles when mIsImperial is set.
 */
public class ScaleBarOverlay extends View {
    public boolean mIsImperial = false;

    private final GoogleMap map;
    private final MapView mapView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean isVertical = false;

    public ScaleBarOverlay(Context context, GoogleMap map, MapView mapView) {
        super(context);
        this.map = map;
        this.mapView = mapView;
        // density turns dp into pixels: a 2 dp stroke, 12 dp text and 8 dp padding.
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setIsVetical(boolean isVertical) {
        this.isVertical = isVertical;
        invalidate();
    }

    /**
     * Returns 0 when the needed map or camera position is missing, and onDraw then draws nothing.
     */
    private double getMetersPerPixel() {
        if (MyPropertiesLib.getInstance().IsOSM()) {
            if (mapView == null)
                return 0;
            return TileSystem.GroundResolution(mapView.getMapCenter().getLatitude(), mapView.getZoomLevelDouble());
        }
        if (map == null || map.getCameraPosition() == null)
            return 0;
        // Example: at the equator, zoom 10, density 2, the value is 156543.03392 / 1024 ≈ 152.87 m
        // per dp, which is ≈ 76.44 m per pixel.
        CameraPosition cp = map.getCameraPosition();
        // Google Maps draws the world 256 dp wide at zoom 0.
        return 156543.03392 * Math.cos(Math.toRadians(cp.target.latitude)) / Math.pow(2, cp.zoom) / density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The maps do not report their moves to this view, so it redraws itself every second.
        postInvalidateDelayed(1000);
        double metersPerPixel = getMetersPerPixel();
        float pad = 8 * density;
        // The usable length is the view's width (or height) minus a pad on each side, capped at
        // 150 dp. Example: density 2 and width 200 px give min(200 − 32, 300) = 168 px.
        float maxLength = Math.min((isVertical ? getHeight() : getWidth()) - 2 * pad, 150 * density);
        // A view not yet laid out gives a negative length and draws nothing, but the next redraw
        // was already posted, so it tries again.
        if (metersPerPixel <= 0 || maxLength <= 0)
            return;

        double unitMeters;
        String unit;
        double maxMeters = maxLength * metersPerPixel;
        if (mIsImperial) {
            // The unit switches once the whole usable length spans at least one mile (or one km in
            // the metric branch).
            boolean miles = maxMeters >= 1609.344;
            unitMeters = miles ? 1609.344 : 0.3048;
            unit = miles ? "mi" : "ft";
        } else {
            boolean km = maxMeters >= 1000;
            unitMeters = km ? 1000 : 1;
            unit = km ? "km" : "m";
        }
        // The largest 1, 2 or 5 times a power of ten that fits.
        double maxUnits = maxMeters / unitMeters;
        double step = Math.pow(10, Math.floor(Math.log10(maxUnits)));
        // Example: maxMeters 830 stays in m, maxUnits is 830, step is 100, 830 ≥ 500 gives 500 m.
        // Imperial 400 m is 1312.3 ft, step 1000, giving 1000 ft.
        double units = maxUnits >= 5 * step ? 5 * step : maxUnits >= 2 * step ? 2 * step : step;
        float length = (float) (units * unitMeters / metersPerPixel);
        // units drops below 1 only in metres when maxMeters < 1, for example "0.5 m". Whole values
        // are cast to long so that 500.0 prints as "500".
        String label = (units >= 1 ? String.valueOf((long) units) : String.valueOf(units)) + " " + unit;

        if (isVertical) {
            canvas.drawLine(pad, pad, pad, pad + length, paint);
            // Vertical: the label sits beside the line's lower end, half a pad to the right.
            canvas.drawText(label, pad * 1.5f, pad + length, paint);
        } else {
            canvas.drawLine(pad, pad, pad + length, pad, paint);
            // Horizontal: the label's baseline is one text height plus half a pad below the top,
            // so it sits under the line.
            canvas.drawText(label, pad, pad * 1.5f + paint.getTextSize(), paint);
        }
    }
}
