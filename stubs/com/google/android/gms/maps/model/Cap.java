// Stand-in for Google Maps SDK Cap (not served): base type of polyline end caps.
package com.google.android.gms.maps.model;

public class Cap {
}
