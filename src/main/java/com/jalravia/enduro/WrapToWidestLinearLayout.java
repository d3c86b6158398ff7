/*
 * A vertical LinearLayout that, when its width is not fixed, sizes itself to its widest
 * MATCH_PARENT child measured as if it wrapped its content. Those children then stretch to the
 * widest one instead of the whole available width. It measures normally first and then re-measures
 * each eligible child at WRAP_CONTENT. It takes the largest width plus paddings and margins, caps
 * it under AT_MOST, and measures again with that width as EXACTLY.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class WrapToWidestLinearLayout extends LinearLayout
{
    /**
     * Children tagged with this string keep MATCH_PARENT and fill the final width, but they are
     * left out of the widest-child search.
     */
    private static final String FILL_ONLY = "fill_only";

    public WrapToWidestLinearLayout(Context context)
    {
        super(context);
    }

    public WrapToWidestLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WrapToWidestLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getOrientation() != VERTICAL)
            return;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY)
            return;
        int paddings = getPaddingLeft() + getPaddingRight();
        // Starting from the first pass's width keeps the result from shrinking below it.
        int max = getMeasuredWidth();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
            if (lp.width != LinearLayout.LayoutParams.MATCH_PARENT)
                continue;
            if (FILL_ONLY.equals(child.getTag()))
                continue;
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddings + lp.leftMargin + lp.rightMargin, LinearLayout.LayoutParams.WRAP_CONTENT);
            child.measure(childWidthSpec, MeasureSpec.UNSPECIFIED);
            max = Math.max(max, child.getMeasuredWidth() + paddings + lp.leftMargin + lp.rightMargin);
        }

        if (widthMode == MeasureSpec.AT_MOST)
            max = Math.min(max, MeasureSpec.getSize(widthMeasureSpec));
        // The second pass makes the MATCH_PARENT children fill exactly the chosen width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
