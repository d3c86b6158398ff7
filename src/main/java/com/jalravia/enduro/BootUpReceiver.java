/*
 * When a broadcast arrives and the autostart_switch preference is true, starts MapsActivity in a
 * new task. The preference defaults to false, so nothing starts until it has been set.
 */
package com.jalravia.enduro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences p=context.getSharedPreferences("com.jalravia.enduro_preferences", Context.MODE_PRIVATE);
        if(p != null) {
            boolean autostart=p.getBoolean("autostart_switch",false);
            if(autostart)
            {
                Intent mapsIntent = new Intent(context, MapsActivity.class);
                mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mapsIntent);
            }
        }
    }
}
