// Stand-in for Google Maps SDK JointType (not served): polyline joint constants.
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int ROUND = 2;

    private JointType() {
    }
}
