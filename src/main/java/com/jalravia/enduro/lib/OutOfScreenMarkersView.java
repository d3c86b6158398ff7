/*
 * Draws arrows on the view's edge pointing toward off-screen markers, plus a distinct arrow for
 * the user's own position and, on round screens, a distance scale bar. Callers fill the
 * index-aligned lists anglesToDraw, alphasToDraw, colorsToDraw and distancesToDraw, set selfAngle,
 * projection and the flags, then trigger a redraw. Each onDraw first runs init to rebuild sizes
 * from the current view size and displayDensity, then drawEdgeMarkers places every arrow. On round
 * screens each arrow sits on a circle at its bearing; on rectangular screens it is projected onto
 * the nearest edge. Arrows shrink with distance.
 */
package com.jalravia.enduro.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class OutOfScreenMarkersView extends View {
    private int mCentreX;
    private int mCentreY;
    private int mHeight;
    private int mMinimum;
    private int mPadding = 15;
    private int iconSize = 80;
    private int selfIconSize = 80;
    private int mRadius;
    private int mWidth;
    /**
     * Distance at which arrows reach their smallest size, in the same units as distancesToDraw and
     * selfDistanceToDraw.
     */
    private int maxDist = 20000;
    public float displayDensity = 2.65f;
    /**
     * Entry i of each of these four lists describes the same marker; a shorter list falls back to
     * a default for the missing entries.
     */
    public List<Double> anglesToDraw = new ArrayList<>();
    public List<Integer> alphasToDraw = new ArrayList<>();
    public List<Integer> colorsToDraw = new ArrayList<>();
    public List<Float> distancesToDraw = new ArrayList<>();
    /**
     * NaN means the own-position arrow is not drawn.
     */
    public double selfAngle = Double.NaN;
    public float selfDistanceToDraw = 0;
    public boolean isAmbient = false;
    public boolean isScreenRound = false;
    public boolean isOSM = false;
    public boolean drawing = false;
    public boolean mIsImperial = false;
    public boolean mIsNautical = false;
    private Paint mPaint = new Paint();
    public int scaleColor;
    /**
     * Used only to turn the scale bar's end points into map coordinates.
     */
    public Projection projection;


    public OutOfScreenMarkersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1);
        // Text grows for wider screens: at 240 dp the scale is 240/192 + 0.1 = 1.35, giving 24.3
        // px; 192 dp or less keeps 18 px.
        int smallestScreenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        float textScale = (smallestScreenWidth > 192) ? (smallestScreenWidth / 192f  + 0.1f) : 1f;
        mPaint.setTextSize(18 * textScale);
    }

    private void drawEdgeMarkers(Canvas canvas) {
        try {
            drawing = true;
            // Angles run clockwise from straight up, with 0 at the top and 90 at the right.
            // topCornerAngle is the bearing of the top-right corner. For 1080x1920 it is
            // atan(0.5625) ≈ 29.4°, so bearings from 29.4° to 150.6° land on a side edge.
            double topCornerAngle = Math.toDegrees(Math.atan((double) mWidth / mHeight));
            // Mirrors the top-right corner bearing into the bottom-right corner; the same pair
            // bounds the left edge through the absolute value of negative bearings.
            double bottomCornerAngle = 180 - topCornerAngle;

            double M_PI_2 = Math.toRadians(90);

            int x;
            int y;
            int size;
            double rotation;

            // Drawn before the other markers, so they paint over it, and always at full alpha 255.
            if (!Double.isNaN(selfAngle)) {
                double rad = Math.toRadians(selfAngle);
                double angle = selfAngle;
                rotation = angle;
                Drawable self_drawable;

                size = selfIconSize;
                float dist = selfDistanceToDraw;
                if (dist > maxDist) dist = maxDist;
                // Shrink is capped at half, so far markers keep half their size: at distance 5000
                // shrink is 0.25 and an 80 px icon becomes 60 px.
                float shrink = dist / maxDist;
                if (shrink > 0.5f) shrink = 0.5f;
                size = (int) (size * (1 - shrink));

                if (isScreenRound) {
                    // Subtracting 90° makes bearing 0 land at the top of the circle and 90 at the
                    // right, since screen y grows downward.
                    x = (int) (mCentreX + Math.cos(rad - M_PI_2) * mRadius);
                    y = (int) (mCentreY + Math.sin(rad - M_PI_2) * mRadius);
                } else {
                    // Angles between the corner bearings hit a side edge; positive ones go right
                    // and negative ones left. Rotation here snaps to the edge direction instead of
                    // following the bearing.
                    if (Math.abs(angle) >= topCornerAngle && Math.abs(angle) <= bottomCornerAngle) {
                        if (angle >= 0) {
                            x = mWidth - mPadding;
                            y = computeVerticalPosition(angle, mWidth, mHeight, true);
                            rotation = 90;
                        } else {
                            x = mPadding;
                            y = computeVerticalPosition(angle, mWidth, mHeight, false);
                            rotation = -90;
                        }
                    } else if (Math.abs(angle) < topCornerAngle) {
                        y = mPadding;
                        x = computeHorizontalPosition(angle, mHeight, mWidth, true);
                        rotation = 0;
                    } else {
                        y = mHeight - mPadding;
                        x = computeHorizontalPosition(angle, mHeight, mWidth, false);
                        rotation = 180;
                    }
                }
                if (isAmbient) {
                    self_drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.white_arrow_drop_up_24, null);
                } else {
                    self_drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.self_arrow_drop_up_24, null);
                }
                drawRotatedIcon(canvas, self_drawable, x, y, size, rotation, 255);
            }

            int i = 0;
            for (double angle : anglesToDraw) {
                double rad = Math.toRadians(angle);
                rotation = angle;
                size = iconSize;
                // Missing distance leaves the icon at full iconSize.
                if (distancesToDraw.size() > i) {
                    float dist = distancesToDraw.get(i);
                    if (dist > maxDist) dist = maxDist;
                    float shrink = dist / maxDist;
                    if (shrink > 0.5f) shrink = 0.5f;
                    size = (int) (iconSize * (1 - shrink));
                }
                if (isScreenRound) {
                    x = (int) (mCentreX + Math.cos(rad - M_PI_2) * mRadius);
                    y = (int) (mCentreY + Math.sin(rad - M_PI_2) * mRadius);
                } else {
                    if (Math.abs(angle) >= topCornerAngle && Math.abs(angle) <= bottomCornerAngle) {
                        if (angle >= 0) {
                            x = mWidth - mPadding;
                            y = computeVerticalPosition(angle, mWidth, mHeight, true);
                            rotation = 90;
                        } else {
                            x = mPadding;
                            y = computeVerticalPosition(angle, mWidth, mHeight, false);
                            rotation = -90;
                        }
                    } else if (Math.abs(angle) < topCornerAngle) {
                        y = mPadding;
                        x = computeHorizontalPosition(angle, mHeight, mWidth, true);
                        rotation = 0;
                    } else {
                        y = mHeight - mPadding;
                        x = computeHorizontalPosition(angle, mHeight, mWidth, false);
                        rotation = 180;
                    }
                }
                Drawable arrowDrawable = selectIcon(i);
                // Without an entry in alphasToDraw the arrow is drawn at alpha 1 of 255.
                int alpha = 1;
                if (alphasToDraw.size() > i) {
                    alpha = alphasToDraw.get(i);
                }
                drawRotatedIcon(canvas, arrowDrawable, x, y, size, rotation, alpha);
                i++;
            }

            if (isScreenRound) {
                // The bar spans half the width, centred, at the height divided by 1.2, with 10 px
                // end ticks drawn upward.
                Point left = new Point(mCentreX - this.mWidth / 4, (int) (this.getHeight() / 1.2));
                Point right = new Point(mCentreX + this.mWidth / 4, (int) (this.getHeight() / 1.2));
                canvas.drawLine(left.x, left.y, right.x, right.y, mPaint);
                canvas.drawLine(left.x, left.y - 10, left.x, left.y, mPaint);
                canvas.drawLine(right.x, right.y - 10, right.x, right.y, mPaint);
                Location loc_left = new Location("");
                Location loc_right = new Location("");
                // Without a projection both Locations keep latitude and longitude 0, so the
                // distance is 0 and the label shows zero of the smallest unit.
                if (projection != null) {
                    LatLng left_geo = projection.fromScreenLocation(left);
                    LatLng right_geo = projection.fromScreenLocation(right);
                    loc_left.setLatitude(left_geo.latitude);
                    loc_right.setLatitude(right_geo.latitude);
                    loc_left.setLongitude(left_geo.longitude);
                    loc_right.setLongitude(right_geo.longitude);
                }
                String scaleBarLength = scaleBarLengthText(loc_left.distanceTo(loc_right));
                Rect bounds = new Rect();
                mPaint.getTextBounds(scaleBarLength, 0, scaleBarLength.length(), bounds);
                // Left end plus a quarter width is the bar's centre; the text is centred there by
                // subtracting half its measured width, with its baseline 10 px above the bar.
                canvas.drawText(scaleBarLength, (float) (left.x + this.mWidth / 4f - bounds.width() / 2d), left.y - 10, mPaint);
            }
            drawing = false;
        }catch (Exception ignored){}
    }

    /**
     * Ambient mode always gets the white arrow. Otherwise colour codes 2 to 5 pick yellow, green,
     * blue and purple, and any other code or a missing entry gives red.
     */
    private Drawable selectIcon(int i) {
        Drawable arrowDrawable;
        if (isAmbient) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.white_arrow_drop_up_24, null);
        }
        int color = 1;
        if (i < colorsToDraw.size()) color = colorsToDraw.get(i);
        switch (color) {
            case 2:
                arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.yellow_arrow_drop_up_24, null);
                break;
            case 3:
                arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.green_arrow_drop_up_24, null);
                break;
            case 4:
                arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.blue_arrow_drop_up_24, null);
                break;
            case 5:
                arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.purple_arrow_drop_up_24, null);
                break;
            default:
                arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.red_arrow_drop_up_24, null);
                break;
        }
        return arrowDrawable;
    }

    /**
     * Runs on every draw so size or density changes take effect at once; it also replaces the
     * constructor's black paint colour with scaleColor.
     */
    private void init() {
        mHeight = this.getHeight();
        mWidth = this.getWidth();
        mCentreX = mWidth / 2;
        mCentreY = mHeight / 2;
        mMinimum = Math.min(mHeight, mWidth);
        // Sizes are scaled relative to a density of 2.625, where the arrows are 80 and 100 px. At
        // density 2.0 iconSize becomes round(60.95) = 61, padding 12, and on a 454 px round screen
        // the radius is 227 - 12 = 215.
        iconSize = (int) Math.round(80 * displayDensity / 2.625);
        selfIconSize = (int) Math.round(100 * displayDensity / 2.625);
        mPadding = iconSize / 5;
        mRadius = (mMinimum / 2 - mPadding);
        mPaint.setColor(scaleColor);
    }


    /**
     * Measures x from the centre along the top or bottom edge, half the height away: for 1080x1920
     * at bearing 20°, offset = 960·tan 20° ≈ 349, so the top x is 889. Bottom bearings like 170°
     * have negative tangents, so subtracting moves right.
     */
    private int computeHorizontalPosition(double angle, int height, int width, boolean top) {
        double x = width / 2d;
        double offset = (height / 2d) * Math.tan(Math.toRadians(angle));
        if (top) x += offset;
        else x -= offset;
        return (int) x;
    }

    /**
     * Called with the view width then height, so inside here height holds the width and width the
     * height: y starts at half the view height and the offset is half the view width over
     * tan(angle). At 90° the offset is 0 and the arrow sits at mid-height.
     */
    private int computeVerticalPosition(double angle, int height, int width, boolean right) {
        double y = width / 2d;
        double offset = (height / 2d) / Math.tan(Math.toRadians(angle));
        if (right) y -= offset;
        else y += offset;
        return (int) y;
    }

    /**
     * Size is half the side of the drawn square, so an 80 px size yields a 160 px icon.
     */
    private void drawRotatedIcon(Canvas canvas, Drawable img, int x, int y, int size, double rotation, int alpha) {
        if (img == null) return;
        RotateDrawable rd = new RotateDrawable();
        rd.setDrawable(img);
        // The bounds form a square of side 2·size centred on x,y. Level 2 of 10000 adds only about
        // 0.07° to fromDegrees.
        rd.setBounds(x - size, y - size, x + size, y + size);
        // On round screens this is the marker's bearing; on rectangular ones it is 0, 90, 180 or
        // -90 for top, right, bottom or left.
        rd.setFromDegrees((float) rotation);
        rd.setAlpha(alpha);
        rd.setLevel(2);
        rd.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        init();
        drawEdgeMarkers(canvas);
    }

    /**
     * Imperial is tested before nautical, so it wins when both flags are set. Below a mile or a
     * nautical mile the label switches to feet: 1500 m shows as 4921 feet. Metric shows whole
     * kilometres from 1000 m, so 2400 m reads 2 km.
     */
    private String scaleBarLengthText(float distance) {
        if (mIsImperial) {
            double miles = distance / 1609.344;
            if (distance >= 1609.344) {
                return String.format("%.0f", miles) + getResources().getString(R.string.miles);
            } else {
                return String.format("%.0f", distance * 3.2808399) + getResources().getString(R.string.feet);
            }
        } else if (mIsNautical) {
            if (distance >= 1852) {
                float nm = distance / 1852f;
                return String.format("%.0f", nm) + "nm";
            } else {
                return String.format("%.0f", distance * 3.2808399) + getResources().getString(R.string.feet);
            }
        } else {
            if (distance >= 1000) {
                return String.format("%.0f", distance / 1000f) + getResources().getString(R.string.kilometers);
            } else {
                return String.format("%.0f", distance) + getResources().getString(R.string.meters);
            }
        }
    }
}
