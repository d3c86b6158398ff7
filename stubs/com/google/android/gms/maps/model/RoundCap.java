// Stand-in for Google Maps SDK RoundCap (not served): a round polyline end cap.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
