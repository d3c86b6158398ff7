// Stand-in for Google Maps SDK OnMapsSdkInitializedCallback (not served).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
