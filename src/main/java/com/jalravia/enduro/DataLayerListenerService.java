/*
 * Answers a wearable's request for settings. When a data item at the request path changes, it
 * sends the shared preferences and then every GPX track in the MyPropertiesLib singleton's map to
 * the wearable, one send per file name. Deleted items and other paths are ignored.
 */
package com.jalravia.enduro;

import android.location.Location;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;

import java.util.List;
import java.util.Map;

public class DataLayerListenerService extends WearableListenerService {
    private static final String REQUEST_PREFS_PATH = "/et_request-shared-preferences";
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent dataEvent : dataEvents) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                String path = dataEvent.getDataItem().getUri().getPath();
                // compareTo returns 0 only for equal strings, so only an exact path match triggers
                // the sends.
                if (path.compareTo(REQUEST_PREFS_PATH) == 0) {
                    Utils.ReadSharedPreferencesAndSendToWear(getApplicationContext());
                    for (Map.Entry<String, List<Location>> entry : MyPropertiesLib.getInstance().GPXtracksList.entrySet()) {
                        String fName = entry.getKey();
                        List<Location> val = entry.getValue();
                        Utils.SendGPXTrackToWear(getApplicationContext(), fName, val);
                    }
                }

            }
        }
    }

}
