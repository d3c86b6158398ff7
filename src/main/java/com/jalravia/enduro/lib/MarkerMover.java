/*
 * Animates a map marker and its circle from their current position and radius to new ones. Three
 * float animators run together in one AnimatorSet. The latitude and longitude listeners each read
 * the other animator's current value, so every update sets both coordinates, and the radius
 * listener moves the circle's center along with its size. The static isMoving flag is shared by
 * all calls: while any animation runs, new calls return at once and their target is dropped, not
 * queued. When the set ends or is cancelled, the marker is placed on the exact target.
 */
package com.jalravia.enduro.lib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerMover
{
    /**
     * Set when an animation starts and cleared when it ends or is cancelled.
     */
    public static boolean isMoving = false;

    /**
     * circle must not be null, since its radius is read before animating. The animation lasts 900
     * ms only when isPathOn is false and gpxFilePath is null. Otherwise it lasts 10 ms, so the
     * marker all but jumps while a path is drawn or a track is recorded.
     */
    public static void moveMarker (Marker marker, double newLat, double newLon, float circleRad, Circle circle)
    {
        if (marker == null)
            return;
        // duration in ms
        long duration = (!MyPropertiesLib.getInstance().isPathOn && MyPropertiesLib.getInstance().gpxFilePath == null) ? 900 : 10; // 10 ms - to move fast
        if (!isMoving)
        {
            final LatLng startPosition = marker.getPosition();
            final double startLat = startPosition.latitude;
            final double startLon = startPosition.longitude;
            final double startCircleRad = circle.getRadius();
            // With a null target and an empty property name, the animators only produce values and
            // the listeners apply them. The values are floats with about seven significant digits,
            // so a latitude of 47.1234567 shows near 47.12346 during the move.
            ObjectAnimator animatorLat = ObjectAnimator.ofFloat(null, "" , (float)startLat, (float)newLat);
            final ObjectAnimator animatorLon = ObjectAnimator.ofFloat(null, "" , (float)startLon, (float)newLon);
            ValueAnimator animatorRad = ObjectAnimator.ofFloat(null, "" , (float)startCircleRad, (float)circleRad);
            final AnimatorSet as = new AnimatorSet();
            as.playTogether(animatorLat,animatorLon,animatorRad);
            as.setDuration(duration);
            animatorLat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation)
                {
                    try
                    {
                        float v = (float)updatedAnimation.getAnimatedValue();
                        float lo = (float)animatorLon.getAnimatedValue();
                        marker.setPosition(new LatLng(v,lo));
                    }
                    catch (Exception e)
                    {
                        // EMPTY
                    }
                }
            });
            animatorLon.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation)
                {
                    try
                    {
                        float v = (float)updatedAnimation.getAnimatedValue();
                        float la = (float)animatorLat.getAnimatedValue();
                        marker.setPosition(new LatLng(la,v));
                    }
                    catch (Exception e)
                    {
                        // EMPTY
                    }
                }
            });
            animatorRad.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation)
                {
                    try
                    {
                        float la = (float)animatorLat.getAnimatedValue();
                        float lo = (float)animatorLon.getAnimatedValue();
                        float radius = (float)updatedAnimation.getAnimatedValue();
                        circle.setCenter(new LatLng(la,lo));
                        circle.setRadius(radius);
                    }
                    catch (Exception e)
                    {
                        // EMPTY
                    }
                }
            });
            as.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart (Animator animation)
                {
                    isMoving = true;
                }

                @Override
                public void onAnimationEnd (Animator animation)
                {
                    isMoving = false;
                    // The exact double target replaces the last float value from the animation;
                    // the circle keeps its last animated center and radius.
                    marker.setPosition(new LatLng(newLat, newLon));
                }

                @Override
                public void onAnimationCancel (Animator animation)
                {
                    isMoving = false;
                    marker.setPosition(new LatLng(newLat, newLon));
                }

                @Override
                public void onAnimationRepeat (Animator animation)
                {
                    // EMPTY
                }
            });
            as.start();
        }
    }
}
