/*
 * Runs as a Wearable data layer listener. For each changed data item whose URI path is exactly the
 * GPX request path, it asks SendDataToMobileUtils to send the GPX files, using the application
 * context.
 */
package com.jalravia.enduro;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalravia.enduro.lib.SendDataToMobileUtils;

public class DataLayerListenerServiceWear extends WearableListenerService {
    private static final String REQUEST_GPX_FILES = "/et_request-gpx-files";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Deleted items are skipped; only TYPE_CHANGED events can trigger a send.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // compareTo equal to 0 is an exact match, so a path with extra segments such as
                // /et_request-gpx-files/x does not trigger; a null path is skipped.
                if (item.getUri().getPath() != null && item.getUri().getPath().compareTo(REQUEST_GPX_FILES) == 0) {
                    SendDataToMobileUtils.SendGPXFilesToMobile(getApplicationContext());
                }
            }
        }
    }
}
