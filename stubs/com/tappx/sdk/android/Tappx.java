// Stand-in for the tappx SDK Tappx (not served): SDK-wide settings.
package com.tappx.sdk.android;

import android.content.Context;

public final class Tappx {

    private static boolean collectLocationEnabled;

    private Tappx() {
    }

    public static void setCollectLocationEnabled(Context context, boolean enabled) {
        collectLocationEnabled = enabled;
    }
}
