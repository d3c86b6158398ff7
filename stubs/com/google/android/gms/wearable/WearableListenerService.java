// Stand-in for the Wearable Data Layer (not served): DataClient makes an instance of each subclass the manifest declares for DATA_CHANGED and hands it the events.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    void deliver(Context base, DataEventBuffer dataEvents) {
        attachBaseContext(base);
        onDataChanged(dataEvents);
    }
}
