/*
 * Checks AppRater.app_launched's bookkeeping in the "apprater" preferences. The first-launch date
 * is set once, launch_count grows by one per call, and counting stops once "dontshowagainn" is
 * true.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void launchesAreCountedFromTheFirstUntilTheReviewWasShown() {
        // Mode 0 is MODE_PRIVATE. This is the file AppRater writes, read again after each call.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getLong("launch_count", 0));
        assertEquals(first, prefs.getLong("date_firstlaunch", 0));

        // commit() writes synchronously, so the next call sees the flag. The key's spelling must
        // match AppRater's exactly.
        prefs.edit().putBoolean("dontshowagainn", true).commit();
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        // Still 2: the third launch was not counted.
        assertEquals(2, prefs.getLong("launch_count", 0));
    }
}
