// Stand-in for the Wearable Data Layer (not served): keeps the items put in this process and delivers each change to the listeners and listener services here.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    private static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    private static final Map<String, DataItem> items = new HashMap<>();
    private static final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    DataClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    /**
     * As on a real link, putting the same data again under a path is no change and wakes no one.
     * Events are delivered on the main looper.
     */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.path, request.dataMap);
        synchronized (items) {
            DataItem old = items.put(request.path, item);
            if (old != null && old.dataMap.sameAs(item.dataMap)) return Tasks.forResult(old);
        }
        new Handler(Looper.getMainLooper()).post(() -> deliver(item));
        return Tasks.forResult(item);
    }

    private void deliver(DataItem item) {
        for (OnDataChangedListener listener : listeners) {
            listener.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(item))));
        }
        for (String name : listenerServices(item)) {
            try {
                WearableListenerService service = (WearableListenerService) context.getClassLoader().loadClass(name).getDeclaredConstructor().newInstance();
                service.deliver(context, new DataEventBuffer(Collections.singletonList(new DataEvent(item))));
            } catch (ReflectiveOperationException e) {
                Log.e("DataClient", "cannot start " + name, e);
            }
        }
    }

    /**
     * The services of this app whose DATA_CHANGED filter takes the item: a filter with <data> must
     * match the item's URI (wear://local/path), one without takes every item.
     */
    private Set<String> listenerServices(DataItem item) {
        Set<String> names = new LinkedHashSet<>();
        Intent[] intents = {new Intent(ACTION_DATA_CHANGED, item.getUri()), new Intent(ACTION_DATA_CHANGED)};
        for (Intent intent : intents) {
            intent.setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                names.add(info.serviceInfo.name);
            }
        }
        return names;
    }
}
