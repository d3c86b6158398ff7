// Stand-in for the Wearable Data Layer (not served): the entry point to the in-process data link.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(context);
    }
}
