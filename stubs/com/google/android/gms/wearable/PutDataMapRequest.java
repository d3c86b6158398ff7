// Stand-in for the Wearable Data Layer (not served): a DataMap to fill before it is put under a path.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap(new Bundle());

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /**
     * Takes a copy of the map as it is now.
     */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }

    /**
     * Delivery here is always at once.
     */
    public PutDataMapRequest setUrgent() {
        return this;
    }
}
