/*
 * Opens each watch picker activity with the extras a caller sends and checks the result it
 * returns: the tapped list position, the checked colour chip index, the number after a rotary
 * crown step, and the typed text cut to length. start() binds the intent to the activity class,
 * runs setup and drains the main looper. result() asserts RESULT_OK and returns the result intent,
 * whose "result" extra holds the value.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WatchPickersTest {
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass gives the test's extras-only intent a component, so the activity can be built
        // from it.
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void listPickerReturnsTheTappedPosition() {
        Intent intent = new Intent().putExtra("title", "Map type")
                .putExtra("items", new String[]{"Normal", "Satellite", "Terrain"}).putExtra("selected", 1);
        ListItemPickerActivity activity = start(ListItemPickerActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.recycler_launcher_view);
        assertEquals(3, list.getAdapter().getItemCount());

        // findViewHolderForAdapterPosition returns holders only for laid-out rows, and the setup
        // and idle in start() gave the RecyclerView its layout.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertEquals(2, result(activity).getIntExtra("result", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colorPickerReturnsTheCheckedChipIndexAndCloses() {
        MarkerColorPickerActivity activity = start(MarkerColorPickerActivity.class, new Intent().putExtra("value", 1));
        ChipGroup group = activity.findViewById(R.id.chipGroup);
        // value 1 has the second chip checked when the picker opens.
        assertEquals(group.getChildAt(1).getId(), group.getCheckedChipId());

        group.getChildAt(4).performClick();

        assertEquals(4, result(activity).getIntExtra("result", -1));
        assertTrue(activity.isFinishing());
    }

    /** A crown step up from 120 gives 121; from 300, the top, the result stays 300. */
    @Test
    public void numberPickerReturnsTheValueSetWithTheCrown() {
        NumberPickerActivity activity = start(NumberPickerActivity.class, new Intent().putExtra("value", 120));
        crownUp(activity);
        assertEquals(121, result(activity).getIntExtra("result", -1));

        ((NumberPicker) activity.findViewById(R.id.numberPicker)).setValue(300);
        crownUp(activity);
        assertEquals(300, result(activity).getIntExtra("result", -1));
    }

    private static void crownUp(Activity activity) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A scroll value of -1 is one crown step in the direction that raises the value, as 120
        // becoming 121 shows.
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, -1f);
        long now = SystemClock.uptimeMillis();
        // SOURCE_ROTARY_ENCODER marks the event as coming from the crown, not from a touch or a
        // mouse wheel.
        MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        // The root view must consume the event; a false return fails here, before the result is
        // read.
        assertTrue(activity.findViewById(R.id.numberPickerActivity).dispatchGenericMotionEvent(ev));
    }

    /** The typed text is the result, cut to maxLength (18 when not given). */
    @Test
    public void textPickerReturnsTheTypedTextCutToMaxLength() {
        TextPickerActivity activity = start(TextPickerActivity.class, new Intent().putExtra("title", "Group").putExtra("value", "Old"));
        EditText text = activity.findViewById(R.id.groupTE);

        // 26 letters are typed; with no maxLength extra only the first 18 are kept, and no button
        // is pressed, so the result follows the edit itself.
        text.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        assertEquals("ABCDEFGHIJKLMNOPQR", result(activity).getStringExtra("result"));
    }
}
