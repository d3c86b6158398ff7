// Stand-in for Google Maps SDK GoogleMap (not served): keeps the objects, camera and listeners the app sets; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final SupportMapFragment fragment;
    private final DisplayMetrics metrics;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Markers, polylines, circles and ground overlays, in the order they were added.
    final List<Object> objects = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private final int[] padding = new int[4];
    private final UiSettings uiSettings = new UiSettings();
    private Marker infoWindowMarker;
    /**
     * The adapter and the marker-click and long-click listeners are only stored and nothing in
     * this class calls them, while the Maps SDK calls them on taps and when an info window opens.
     */
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
        metrics = fragment.requireContext().getResources().getDisplayMetrics();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        objects.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        objects.add(polyline);
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        objects.add(circle);
        return circle;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        objects.add(overlay);
        return overlay;
    }

    public final void clear() {
        objects.clear();
        infoWindowMarker = null;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera jumps to its end position at once, so getCameraPosition gives the target straight
     * after the call and each listener fires a single time; in the Maps SDK the move is animated,
     * getCameraPosition gives positions along the way and onCameraMove fires repeatedly.
     */
    public final void animateCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = new CameraPosition(update.position.target, clampZoom(update.position.zoom),
                    update.position.tilt, update.position.bearing);
        } else if (update.bounds != null) {
            camera = fitBounds(update.bounds, update.padding);
        } else {
            camera = new CameraPosition(update.target, clampZoom(update.zoom), camera.tilt, camera.bearing);
        }
        // The SDK reports camera moves asynchronously on the main thread.
        final CameraPosition moved = camera;
        mainHandler.post(() -> {
            if (onCameraMoveStartedListener != null) {
                onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(moved);
        });
    }

    public final Projection getProjection() {
        int[] size = size();
        return new Projection(camera, size[0], size[1], padding.clone(), metrics.density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /**
     * Always reports success; in the Maps SDK the result is false when the style could not be
     * parsed.
     */
    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void resetMinMaxZoomPreference() {
        // No zoom preference can be set on this stand-in, so the defaults are always in force.
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    @Deprecated
    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    // Glue for the stand-in model objects (not SDK API).
    public final void removeObject(Object object) {
        if (object == infoWindowMarker) infoWindowMarker = null;
        objects.remove(object);
    }

    // Glue for the stand-in Marker: at most one info window is open; closing one tells the listener.
    public final void setInfoWindowMarker(Marker marker, boolean shown) {
        // Showing is ignored for the marker already open or one no longer on the map; hiding is
        // ignored unless this marker is the open one. The marker that was open is then reported
        // closed, as the SDK does when another info window opens.
        if (shown ? infoWindowMarker == marker || !objects.contains(marker) : infoWindowMarker != marker) {
            return;
        }
        Marker closed = infoWindowMarker;
        infoWindowMarker = shown ? marker : null;
        if (closed != null && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    // Glue for the stand-in Marker.
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * Before the view is laid out this falls back to the screen size, so bounds can be fitted; the
     * Maps SDK throws IllegalStateException for newLatLngBounds while the map has no size.
     */
    private int[] size() {
        View view = fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // Centre and largest zoom that show the bounds within the map less the padding; bearing and tilt 0.
    private CameraPosition fitBounds(LatLngBounds bounds, int pad) {
        int[] size = size();
        double east = bounds.northeast.longitude;
        if (bounds.southwest.longitude > east) east += 360.0;
        double ySouth = Projection.mercatorY(bounds.southwest.latitude);
        double yNorth = Projection.mercatorY(bounds.northeast.latitude);
        double tile = 256.0 * metrics.density;
        double spanX = (east - bounds.southwest.longitude) / 360.0 * tile;
        double spanY = Math.abs(ySouth - yNorth) * tile;
        double zoomX = spanX > 0 ? Math.log(Math.max(1, size[0] - 2 * pad) / spanX) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(Math.max(1, size[1] - 2 * pad) / spanY) / Math.log(2) : MAX_ZOOM;
        LatLng center = new LatLng(Projection.latitudeOf((ySouth + yNorth) / 2.0),
                (bounds.southwest.longitude + east) / 2.0);
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)), 0, 0);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
