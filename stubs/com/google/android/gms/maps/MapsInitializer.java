// Stand-in for Google Maps SDK MapsInitializer (not served): reports the requested renderer as ready.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        final Renderer renderer = preferredRenderer == Renderer.LEGACY ? Renderer.LEGACY : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        // ConnectionResult.SUCCESS
        return 0;
    }

    public enum Renderer {
        LEGACY,
        LATEST
    }
}
