package com.jalravia.enduro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Info window showing the title and snippet of an overlay item on a {@link MapView}.
 * Open windows are found through the tag set on their view.
 */
public class TrackInfoWindow extends InfoWindow {

    /**
     * Constructor.
     *
     * @param layoutResId The ID of the layout resource to be inflated.
     * @param mapView     The MapView on which this InfoWindow is to be displayed
     */
    public TrackInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    /**
     * @param mapView the {@link MapView} that contains opened InfoWindow objects that need to be closed
     */
    public static void closeAllInfoWindowsOn(final MapView mapView) {
        if (null == mapView) {
            return;
        }

        // Only child views tagged with a TrackInfoWindow are found, so other info window types on
        // the same map stay open.
        final ArrayList<InfoWindow> opened_infoWindows = getOpenedInfoWindowsOn(mapView);

        for (final InfoWindow infoWindow : opened_infoWindows) {
            infoWindow.close();
        }

        // Also clears the selection flag, so closing windows and deselecting stay in step.
        AppState.getInstance().isTrackMarkerSelectedOSM=false;
    }

    /**
     * @param mapView MapView to check for opened InfoWindows.
     * @return a list of opened info windows on this map
     */
    public static ArrayList<InfoWindow> getOpenedInfoWindowsOn(final MapView mapView) {
        final int l_size = mapView.getChildCount();
        // Child count is an upper bound on open windows.
        final ArrayList<InfoWindow> opened_infos = new ArrayList<InfoWindow>(
                l_size);
        for (int i = 0; i < l_size; i++) {
            final View v = mapView.getChildAt(i);
            final Object tag = v.getTag();
            if ((tag instanceof TrackInfoWindow)) {
                opened_infos.add((InfoWindow) tag);
            }
        }
        return opened_infos;
    }

    @Override
    public boolean isOpen() {
        return mIsVisible;
    }

    @Override
    public void onClose() {
        // The guard makes a repeated close a no-op. The view is removed only while it is still
        // attached.
        if (mIsVisible) {
            mIsVisible = false;
            if (mView != null && mView.getParent() != null)
                ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    @Override
    public void onDetach() {
        close();

        // Clearing the tag stops getOpenedInfoWindowsOn from finding this detached window.
        if (mView != null)
            mView.setTag(null);

        mView = null;
        mMapView = null;
    }

    @Override
    public void onOpen(Object item) {
        // Drops any previous view before a new one is inflated.
        close();

        // Throws ClassCastException if item is not this type.
        OverlayWithIW marker = (Marker) item;


        Context osmdrContext = getMapView().getContext();
        osmdrContext = new ContextThemeWrapper(osmdrContext, R.style.Transparent);
        LayoutInflater inflater = (LayoutInflater) osmdrContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so the layout's root attributes get no parent layout params.
        View layout = inflater.inflate(R.layout.custom_infowindow2, null);


        ((TextView) layout.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) layout.findViewById(R.id.snippet)).setText(marker.getSnippet());


        mView = layout;
        // This tag is what getOpenedInfoWindowsOn looks for.
        mView.setTag(this);
        mIsVisible = true;
    }
}
