/*
 * Robolectric tests for Utils helpers and the two location record classes. They check the text for
 * distances, speeds, altitudes and durations in metric and imperial units. They also check which
 * group name rule is reported first, how names are cleaned and cut, and how a number's digits are
 * split and joined. The last test converts a record between LocationDBValueNew, which holds its
 * numbers as text, and LocationDBValue, which holds them as numbers. It then writes both to one
 * Firebase node and reads each back through Utils.GetDBValueFromSnapshot.
 */
package com.jalravia.enduro.lib;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return ctx.getString(id);
    }

    @Test
    public void unitTextsSwitchBetweenSmallAndLargeUnits() {
        // 532.17 m is shown in whole metres; 1532 m switches to kilometres with two decimals,
        // 1.53.
        assertEquals("532" + s(R.string.meters), Utils.distanceText(532.17, false, ctx));
        assertEquals("1.53" + s(R.string.kilometers), Utils.distanceText(1532, false, ctx));
        // The imperial inputs are exact: 304.8 m is 1000 ft at 0.3048 m per foot, and 3218.688 m
        // is 2 miles.
        assertEquals("1000" + s(R.string.feet), Utils.distanceText(304.8, true, ctx));
        assertEquals("2.00" + s(R.string.miles), Utils.distanceText(3218.688, true, ctx));
        // Speeds are in m/s: 10 × 3.6 = 36 km/h, and 10 m/s ≈ 22.37 mph, shown with one decimal as
        // 22.4.
        assertEquals("36" + s(R.string.kmh), Utils.speedText(10f, false, ctx));
        assertEquals("22.4" + s(R.string.milesh), Utils.speedText(10f, true, ctx));
        assertEquals("1500" + s(R.string.meters), Utils.altitudeText(1500.0, false, ctx));
        assertEquals("4921" + s(R.string.feet), Utils.altitudeText(1500.0, true, ctx));
        // 3665000 ms is 1 h 1 min 5 s; 400 ms rounds down to 0 s, which is still shown.
        assertEquals("1" + s(R.string.hours) + " 1" + s(R.string.min) + " 5" + s(R.string.sec_), Utils.GetDuration(3665000L, ctx));
        assertEquals("0" + s(R.string.sec_), Utils.GetDuration(400L, ctx));
    }

    @Test
    public void groupNameChecksNameTheFirstRuleBroken() {
        // Each input breaks one rule, and the message names that rule; with true only one group is
        // accepted, and with false a comma list is.
        assertEquals(s(R.string.group_cant_be_empty), Utils.IsGroupNameValid("", ctx, true));
        assertEquals(ctx.getString(R.string.cant_contain_symb, "."), Utils.IsGroupNameValid("my.group", ctx, true));
        assertEquals(s(R.string.wrong_group_length), Utils.IsGroupNameValid("a name that is too long", ctx, true));
        assertEquals(s(R.string.mult_groups_notallowed), Utils.IsGroupNameValid("one,two", ctx, true));
        // In list mode four groups are too many, the public group may not be listed, and every
        // item is length-checked.
        assertEquals(s(R.string.wrong_gr_count), Utils.IsGroupNameValid("a,b,c,d", ctx, false));
        assertEquals(s(R.string.publ_gr_cantbeused), Utils.IsGroupNameValid("Public Group, riders", ctx, false));
        assertEquals(s(R.string.wrong_group_length), Utils.IsGroupNameValid("ok, a name that is too long", ctx, false));
        assertEquals("", Utils.IsGroupNameValid("Riders", ctx, true));
        assertEquals("", Utils.IsGroupNameValid("riders, hikers", ctx, false));
    }

    @Test
    public void groupNamesAreCleanedAndCut() {
        // Dots, @, $, #, + and / are removed and the outer spaces are trimmed.
        assertEquals("mygroup", Utils.CleanGroupName(" my.gr@o$u#p+/ "));
        assertEquals("abcdefghijklmnopqr", Utils.GetValidGroupName("abcdefghijklmnopqrstu", true, "x"));
        assertEquals("first", Utils.GetValidGroupName("first,second", true, "x"));
        // List mode keeps at most three groups and drops repeats and the public group; single mode
        // keeps the first item.
        assertEquals("a, b, c", Utils.GetValidGroupName("a, b, c, d", false, "x"));
        assertEquals("a", Utils.GetValidGroupName("a, a", false, "x"));
        assertEquals("riders", Utils.GetValidGroupName("Public Group, riders", false, "x"));
        assertEquals("Public Group", Utils.GetValidGroupName("", true, "Public Group"));
        assertEquals(true, Utils.isGroupMultiple("a, b"));
        assertEquals(true, Utils.isGroupPablic("Public Group 2"));
    }

    @Test
    public void colourIndexesPackIntoOneNumberAndBack() {
        for (int number : new int[]{7, 42, 123}) {
            // The helpers give the units and tens digits (123 → 3 and 2), so the hundreds digit is
            // passed separately to rebuild the number.
            int hundreds = number / 100;
            assertEquals(number, Utils.combineDozens(Utils.getFirstDozen(number), Utils.getSecondDozen(number), hundreds));
        }
        assertEquals(3, Utils.getFirstDozen(123));
        assertEquals(2, Utils.getSecondDozen(123));
        assertEquals(0, Utils.getSecondDozen(7));
    }

    @Test
    public void locationRecordsConvertBetweenNumberAndTextFormats() {
        // Speed 3.5 becomes the text 3.50 with two decimals and 530 becomes 530; a negative speed,
        // as in the next record, becomes 0.
        LocationDBValueNew text = new LocationDBValueNew("Rider", 48.1, 11.5, 1700000000000L, 3.5f, 1, 12, 530, 270, 42);
        assertEquals("3.50", text.getS());
        assertEquals("530", text.getE());
        assertEquals("0", new LocationDBValueNew("Rider", 0, 0, 0, -1f, 0, 0, 0, 0, 0).getS());

        LocationDBValue numbers = new LocationDBValue(text);
        assertEquals("Rider", numbers.getN());
        assertEquals(48.1, numbers.getLa(), 1e-9);
        assertEquals(3.5f, numbers.getS(), 1e-6f);
        assertEquals(530, numbers.getE());
        assertEquals(42, numbers.getC());

        LocationDBValueNew back = new LocationDBValueNew(numbers);
        assertEquals("3.50", back.getS());
        assertEquals("270", back.getB());

        // a group node holds records of both formats; the reader takes either
        DatabaseReference group = FirebaseDatabase.getInstance().getReference("UtilsTest");
        group.child("new").setValue(text);
        group.child("old").setValue(numbers);
        Map<String, LocationDBValue> read = new HashMap<>();
        group.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren())
                    read.put(child.getKey(), Utils.GetDBValueFromSnapshot(child));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Drains the main looper, on which Firebase posts the callback, so the map is filled
        // before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[]{"new", "old"}) {
            LocationDBValue value = read.get(key);
            assertNotNull(key, value);
            assertEquals(11.5, value.getLn(), 1e-9);
            assertEquals(3.5f, value.getS(), 1e-6f);
            assertEquals(270, value.getB());
            assertEquals(1700000000000L, value.getT());
        }
    }
}
