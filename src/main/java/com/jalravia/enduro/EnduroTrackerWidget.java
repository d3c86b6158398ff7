package com.jalravia.enduro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class EnduroTrackerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.enduro_tracker_widget);
        Intent startTracking= new Intent(context, MapsActivity.class);
        startTracking.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startTracking.putExtra("beaconswitch",true);
        // The request codes differ (2 and 1). Extras do not make PendingIntents distinct, so with
        // equal codes both buttons would share one intent, and FLAG_UPDATE_CURRENT would overwrite
        // its extras.
        PendingIntent startTrackingPending=PendingIntent.getActivity(context, 2, startTracking, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE) ;
        views.setOnClickPendingIntent(R.id.startBeaconW, startTrackingPending);
        Intent startRecording= new Intent(context, MapsActivity.class);
        startRecording.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startRecording.putExtra("startrec",true);
        // The startrec extra is bound to the startRecW button, and beaconswitch to startBeaconW.
        PendingIntent startRecordingPending=PendingIntent.getActivity(context, 1, startRecording, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE) ;
        views.setOnClickPendingIntent(R.id.startRecW, startRecordingPending);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
