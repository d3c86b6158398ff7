/*
 * Drives ETNMainActivity through adding groups with the fab dialog, validation errors, the
 * five-group limit, deleting rows, a launch with a "Title" extra, and the notification permission
 * request. Stored group names live under "GroupItems", written with setSharedPreferenceStringList,
 * and tests seed them before building the activity. After each action, idle() runs the posted
 * main-thread work so that request results and list updates have landed before the asserts.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ETNMainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, including the completion of requests the activity
     * posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads names through the ListView, so it reports what is shown, not what is stored.
     */
    private static List<String> rows(ETNMainActivity activity) {
        ListView lv = activity.findViewById(R.id.groups_listview);
        String[] names = new String[lv.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) lv.getItemAtPosition(i);
        }
        return Arrays.asList(names);
    }

    /** Opens the add dialog, types the name and presses OK; returns the dialog. */
    private static Dialog enterGroup(ETNMainActivity activity, String name) {
        // The fab opens InputDialog, and getLatestDialog returns that newly shown dialog.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.input_text)).setText(name);
        // This runs the validator; on an error the dialog stays open and the field shows the
        // message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void addedGroupIsSubscribedListedAndKeptForTheNextStart() {
        ActivityController<ETNMainActivity> first = Robolectric.buildActivity(ETNMainActivity.class).setup();
        idle();
        Dialog dialog = enterGroup(first.get(), "Riders");
        // A closed dialog means the name passed validation.
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Riders"), rows(first.get()));
        // The progress bar is hidden again once the subscribe request has finished.
        assertEquals(View.GONE, first.get().findViewById(R.id.progressBar).getVisibility());
        // The full shutdown lets the list reach storage before a second activity reads it.
        first.pause().stop().destroy();

        ETNMainActivity second = Robolectric.buildActivity(ETNMainActivity.class).setup().get();
        idle();
        assertEquals(Arrays.asList("Riders"), rows(second));
        // Each start subscribes the stored groups again.
        assertEquals(ctx.getString(R.string.updating_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commaPublicAndDuplicateNamesAreRefusedInTheDialog() {
        // Seeds one stored group so that the duplicate case has a name to clash with.
        ETNMainActivity.setSharedPreferenceStringList(ctx, "GroupItems", Arrays.asList("Riders"));
        ETNMainActivity activity = Robolectric.buildActivity(ETNMainActivity.class).setup().get();
        idle();
        // Each pair is a typed name and the exact error expected on the field. A comma gets
        // val_wrong formatted with ",", "Public Group" gets val_not_allowed, and an existing name
        // gets already_in_list.
        String[][] cases = {
                {"a,b", ctx.getString(R.string.val_wrong, ",")},
                {"Public Group", ctx.getString(R.string.val_not_allowed)},
                {"Riders", ctx.getString(R.string.already_in_list, "Riders")}};
        for (String[] c : cases) {
            Dialog dialog = enterGroup(activity, c[0]);
            assertTrue(dialog.isShowing());
            assertEquals(c[1], String.valueOf(((AutoCompleteTextView) dialog.findViewById(R.id.input_text)).getError()));
            // On an error the dialog stays open, so it is dismissed here and the next enterGroup
            // gets a new one.
            dialog.dismiss();
        }
        assertEquals(Arrays.asList("Riders"), rows(activity));
    }

    @Test
    public void fiveStoredGroupsAreShownAndNoMoreCanBeAdded() {
        List<String> five = Arrays.asList("A", "B", "C", "D", "E");
        ETNMainActivity.setSharedPreferenceStringList(ctx, "GroupItems", five);
        ETNMainActivity activity = Robolectric.buildActivity(ETNMainActivity.class).setup().get();
        idle();
        assertEquals(five, rows(activity));
        // Five stored groups are the limit, so the add button is disabled.
        assertFalse(activity.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void rowButtonUnsubscribesAndRemovesThatGroup() {
        ETNMainActivity.setSharedPreferenceStringList(ctx, "GroupItems", Arrays.asList("A", "B", "C"));
        ActivityController<ETNMainActivity> controller = Robolectric.buildActivity(ETNMainActivity.class).setup();
        idle();
        ListView lv = controller.get().findViewById(R.id.groups_listview);
        // setup() laid out the list, so child 1 is the row for "B".
        lv.getChildAt(1).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(Arrays.asList("A", "C"), rows(controller.get()));
        // The list is written to storage by the time the activity stops.
        controller.pause().stop();
        assertEquals(Arrays.asList("A", "C"), ETNMainActivity.getSharedPreferenceStringList(ctx, "GroupItems"));
    }

    @Test
    public void twoRowsDeletedBeforeEitherRequestEndsRemoveThoseTwoGroups() {
        ETNMainActivity.setSharedPreferenceStringList(ctx, "GroupItems", Arrays.asList("A", "B", "C"));
        ETNMainActivity activity = Robolectric.buildActivity(ETNMainActivity.class).setup().get();
        idle();
        ListView lv = activity.findViewById(R.id.groups_listview);
        lv.getChildAt(0).findViewById(R.id.delete_button).performClick();
        // Both clicks come before idle(), so neither request has finished. The result, with A and
        // B gone, shows that the second click still removes B.
        lv.getChildAt(1).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(Arrays.asList("C"), rows(activity));
    }

    @Test
    public void launchWithTitleOpensTheMapForThatGroup() {
        Intent launch = new Intent(ctx, ETNMainActivity.class).putExtra("Title", "Riders");
        // Android runs no onStart after a finish() in onCreate.
        ETNMainActivity activity = Robolectric.buildActivity(ETNMainActivity.class, launch).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Riders", next.getStringExtra("Title"));
        assertTrue(activity.isFinishing());
        // No content view was set, so the fab does not exist.
        assertNull(activity.findViewById(R.id.fab));
    }

    @Test
    public void startAsksForTheNotificationPermission() {
        ETNMainActivity activity = Robolectric.buildActivity(ETNMainActivity.class).setup().get();
        // The last permission request's array must include POST_NOTIFICATIONS.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
