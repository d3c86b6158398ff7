/*
 * Edits an integer from 0 to 300, starting from the value extra, with the title from the title
 * extra. Every change, by touch or by rotary crown, writes result into the launching intent, sets
 * RESULT_OK and vibrates. The screen stays open until the close button finishes it, so the caller
 * receives the last value.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.wear.widget.CurvedTextView;

import com.jalravia.enduro.lib.Utils;

import androidx.core.view.ViewConfigurationCompat;

public class NumberPickerActivity extends AppCompatActivity {
    private NumberPicker numberPicker;
    private Context context;

    private void Vibro () {
        // This pattern is passed to Utils.MakeVibro on every value change.
        long[] pattern = {0, 1L};
        Utils.MakeVibro(context, pattern);
    }

    public void closeBtnClick (View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_picker);
        context = this;

        CurvedTextView curvedTextView = findViewById(R.id.curvedTextView);
        curvedTextView.setText(getIntent().getStringExtra("title"));
        int value = getIntent().getIntExtra("value", 0);

        numberPicker = findViewById(R.id.numberPicker);
        // With wrapping off, NumberPicker clamps setValue, so a value extra of 350 shows 300 and
        // -5 shows 0.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(300);
        numberPicker.setValue(value);
        numberPicker.setWrapSelectorWheel(false);

        // Only user changes on the picker reach this listener; the rotary path below reports its
        // own result.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            getIntent().putExtra("result", newVal);
            setResult(RESULT_OK, getIntent());
            Vibro();
        });


        CoordinatorLayout rootLayout = findViewById(R.id.numberPickerActivity);
        // Rotary crown scroll events reach the focused root layout, not the picker, so they are
        // handled here.
        rootLayout.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                    ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Don't forget the negation here
                float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) *
                        ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                ViewConfiguration.get(getApplicationContext()), getApplicationContext());

                // Only the sign is used: each event moves one step whatever its size, and a delta
                // of exactly 0 counts as a step down.
                if (delta > 0) {
                    // A programmatic setValue does not fire the change listener, so the result and
                    // vibration are repeated here. At 300 the value stays clamped, but the result
                    // is still written and the device still vibrates.
                    numberPicker.setValue(numberPicker.getValue() + 1);
                    getIntent().putExtra("result", numberPicker.getValue());
                    setResult(RESULT_OK, getIntent());
                    Vibro();
                } else {
                    numberPicker.setValue(numberPicker.getValue() - 1);
                    getIntent().putExtra("result", numberPicker.getValue());
                    setResult(RESULT_OK, getIntent());
                    Vibro();
                }

                // Returning true consumes rotary scrolls; other motion events fall through with
                // false.
                return true;
            }
            return false;
        });


        // Focus on the root layout is what routes rotary events to the listener above.
        rootLayout.requestFocus();
    }
}
