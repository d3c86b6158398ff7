/*
 * Sends a boot-completed broadcast to this app and checks which activity the receiver starts. The
 * outcome depends on "autostart_switch" in the app's default preferences file: missing or false
 * starts nothing, true starts MapsActivity in a new task.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * null leaves the preference untouched. As the first call in the test, that checks the missing
     * key. Returns the next started activity, or null.
     */
    private Intent boot(Boolean autostart) {
        if (autostart != null)
            app.getSharedPreferences("com.jalravia.enduro_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("autostart_switch", autostart).commit();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so it is idled before reading started activities.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheMapOnlyWithAutostartOn() {
        assertNull(boot(null));
        assertNull(boot(false));
        Intent started = boot(true);
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK. The mask ignores any
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
