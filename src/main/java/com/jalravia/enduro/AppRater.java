/*
 * Counts app launches in the private "apprater" preferences and, once both the launch threshold
 * and the day threshold from AppState have passed since the first recorded launch, asks the Play
 * in-app review API for its review flow. app_launched reads and updates the counters through one
 * editor and passes that editor to showRateDialog. The review callback later sets the stop flag
 * through that same editor.
 */
package com.jalravia.enduro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AppRater {
    public static void app_launched(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the stop flag is set, nothing is counted or written on any later launch.
        if (prefs.getBoolean("dontshowagainn", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored yet, so the current time becomes the start of
        // the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait until launch times and days until prompt
        if (launch_count >= AppState.getInstance().lunchUntillPromptRate) {
            // Days are turned into milliseconds with long math; for example, 3 days gives
            // 3*24*60*60*1000 = 259200000 ms after the first launch.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (AppState.getInstance().daysUntillPromptRate * 24L * 60 * 60 * 1000)) {
                showRateDialog(context, editor);
            }
        }

        // Applied right away, before the asynchronous review request completes; the stop flag is
        // written later with commit.
        editor.apply();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the review info object
                ReviewInfo reviewInfo = task.getResult();
                // The cast requires the context given to showRateDialog to be an Activity, or it
                // throws ClassCastException.
                Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flag is set when the flow completes, whatever its outcome, so later
                    // calls to app_launched return at the first check.
                    if (editor != null) {
                        editor.putBoolean("dontshowagainn", true);
                        editor.commit();
                    }
                });
            }
        });
    }
}
