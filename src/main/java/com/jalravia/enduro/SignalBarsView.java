/*
 * Draws four bottom-aligned bars of rising height inside the padding. setState clamps and stores
 * the level and color, and redraws only when one of them changed. Blinking runs as an endless
 * reversing animation of the view's own alpha. The animator is created once, stopped when blinking
 * is turned off or the view is detached, and the alpha is then reset to full.
 */
package com.jalravia.enduro;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple 4-bar signal indicator. The number of lit bars is taken from a 0-4 level and the
 * lit bars are filled with the supplied color, while the remaining bars are drawn in a dimmed
 * version of the same color. When blinking is requested the whole view fades in and out.
 */
public class SignalBarsView extends View {

    private static final int BARS = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int level = 0;
    private int color = Color.GRAY;
    private ObjectAnimator blinkAnimator = null;

    public SignalBarsView(Context context) { super(context); }

    public SignalBarsView(Context context, AttributeSet attrs) { super(context, attrs); }

    public SignalBarsView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /**
     * Sets the indicator state.
     * @param level number of lit bars (0-4)
     * @param color base color for the lit bars
     * @param blink whether the view should blink
     */
    public void setState(int level, int color, boolean blink) {
        // Out-of-range levels are clamped, for example -2 becomes 0 and 7 becomes 4.
        int clamped = Math.max(0, Math.min(BARS, level));
        boolean changed = (this.level != clamped) || (this.color != color);
        this.level = clamped;
        this.color = color;
        if (changed) invalidate();
        // This runs even when nothing changed, and does nothing if the blink state is already as
        // requested.
        setBlinking(blink);
    }

    private void setBlinking(boolean blink) {
        if (blink) {
            if (blinkAnimator == null) {
                // Animates the view's whole alpha, not the paint, so padding and all bars fade
                // together.
                blinkAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
                blinkAnimator.setDuration(700);
                blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                blinkAnimator.start();
            }
        }
        else {
            if (blinkAnimator != null) {
                blinkAnimator.cancel();
                blinkAnimator = null;
                // Cancelling stops the animation at its current alpha, so full opacity has to be
                // restored here.
                setAlpha(1f);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the endless animator so that it does not keep running on a view that is off
        // screen.
        setBlinking(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if ((width <= 0) || (height <= 0)) return;

        // Example: a content width of 100 gives a gap of 12, a bar width of (100 − 36)/4 = 16 and
        // a corner radius of 4.
        float gap = width * 0.12f;
        float barWidth = (width - ((BARS - 1) * gap)) / BARS;
        float corner = barWidth * 0.25f;

        for (int i = 0; i < BARS; i++) {
            // Bars are 1/4, 2/4, 3/4 and 4/4 of the content height, all sharing the same bottom
            // edge.
            float barHeight = height * (i + 1) / BARS;
            float left = getPaddingLeft() + (i * (barWidth + gap));
            float bottom = getPaddingTop() + height;
            float top = bottom - barHeight;
            rect.set(left, top, left + barWidth, bottom);

            paint.setColor(color);
            // Must follow setColor, which replaces the paint's alpha with the color's own alpha.
            paint.setAlpha(i < level ? 255 : 60);
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
    }
}
