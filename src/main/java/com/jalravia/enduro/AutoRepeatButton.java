/*
 * A button that clicks once when pressed and then keeps clicking, faster and faster, while it is
 * held. The touch listener starts and stops a runnable that posts itself again. The down flag,
 * shared between the two, tells the runnable whether to continue.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class AutoRepeatButton extends AppCompatButton {


    /**
     * This is the delay before the action starts repeating while the button is held down.
     */
    private final long initialRepeatDelay = 500;
    /**
     * This is the interval in milliseconds after which the button click is repeated.
     */
    private final long repeatIntervalInMilliseconds = 200;
    /**
     * Reset to 200 on every press. The first repeat comes after 500 ms, then the gaps run 195, 190
     * and so on, reaching 40 ms after 32 repeats, because the check happens before each
     * subtraction.
     */
    private long repeatIntervalCurrent = repeatIntervalInMilliseconds;
    /**
     * Amount by which the repeat interval shrinks after each repeated click.
     **/
    private final long repeatIntervalStep = 5;
    /**
     * Sets the minimum allowed time between button clicks
     **/
    private final long repeatIntervalMin = 40;

    private final Runnable repeatClickWhileButtonHeldRunnable = new Runnable() {
        @Override
        public void run() {
            // Checking down means a run that slipped through after release stops instead of
            // posting itself again.
            if (down) {
                performClick();
                if (repeatIntervalCurrent > repeatIntervalMin) {
                    repeatIntervalCurrent -= repeatIntervalStep;
                }
                postDelayed(repeatClickWhileButtonHeldRunnable, repeatIntervalCurrent);
            } else {
                removeCallbacks(repeatClickWhileButtonHeldRunnable);
            }
        }
    };
    /**
     * This flag is set to true when the button is held down and set to false when the button is released.
     */
    private boolean down = false;

    public AutoRepeatButton(Context context) {
        super(context);
        commonConstructorCode();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructorCode();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonConstructorCode();
    }

    private void commonConstructorCode() {
        setOnTouchListener(this::handleTouch);
    }

    private boolean handleTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                down = true;
                // Any pending runnable is removed before a new one is posted, so a second press
                // never starts two repeat chains.
                removeCallbacks(repeatClickWhileButtonHeldRunnable);
                if (down) performClick();
                repeatIntervalCurrent = repeatIntervalInMilliseconds;
                postDelayed(repeatClickWhileButtonHeldRunnable, initialRepeatDelay);
                break;
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_CANCEL):
                down = false;
                removeCallbacks(repeatClickWhileButtonHeldRunnable);
                break;
            default:
                break;
        }
        // Returning true consumes every touch event, so the button's normal click handling never
        // fires; clicks come only from performClick here.
        return true;
    }

}
