// Stand-in for Google Maps SDK BitmapDescriptor (not served): remembers the image source it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    // A Bitmap, a drawable resource id (Integer) or a file path (String).
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
