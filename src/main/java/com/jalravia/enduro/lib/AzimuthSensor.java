/*
 * Turns magnetometer and accelerometer readings into a smoothed compass azimuth in degrees and
 * passes it to one listener. Callers drive it through UpdateSensorManager, which registers for
 * both sensors only while the screen is on or the GPS rotation is 0, and the speed is below 0.6;
 * otherwise it unregisters. Each sensor event stores a copy of that sensor's values and builds a
 * rotation matrix once both sensors have reported. It then takes the orientation azimuth, averages
 * it over the last 50 readings and hands the result to the listener.
 */
package com.jalravia.enduro.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class AzimuthSensor implements SensorEventListener {
    public interface OnAzimuthChangedEventListener {
        void onAzimuthChangedEvent(float azimuth);
    }

    private Context context;
    private SensorManager mSensorManager;
    /**
     * True while no listener is registered; UpdateSensorManager registers only when this is true.
     */
    private boolean mSensorManagerUnregistered = true;
    private float[] accelerationValues;
    private float[] magneticValues;

    /**
     * These three hold the last values given to UpdateSensorManager, and onSensorChanged re-checks
     * the same condition with them.
     */
    private boolean IsScreenOn = true;
    private float SelfSpeed = 0.0f;
    private int SelfGPSRotation = 0;

    /**
     * Number of recent raw azimuths averaged; a larger window is steadier but slower to follow
     * turns.
     */
    private static final int SMOOTHING_WINDOW_SIZE = 50;
    private final Queue<Float> azimuthHistory = new LinkedList<>();

    private OnAzimuthChangedEventListener mListener;

    public AzimuthSensor(Context context) {
        this.context = context;
    }

    /**
     * Wraps by whole turns into [-180, 180]; e.g. 190 becomes -170 and -200 becomes 160.
     */
    private float normalizeAzimuth(float azimuth) {
        while (azimuth > 180)
            azimuth -= 360;
        while (azimuth < -180)
            azimuth += 360;
        return azimuth;
    }

    private float[] generateRotationMatrix() {

        // Both sensors must have reported at least once before a matrix can be built.
        if (accelerationValues == null || magneticValues == null)
            return null;

        float[] rotationMatrix = new float[16];
        // getRotationMatrix returns false when it cannot compute a matrix, and then no azimuth is
        // produced for this event.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerationValues, magneticValues)) {
            return null;
        }

        return rotationMatrix;
    }

    private void determineOrientation(float[] rotationMatrix) {

        float[] orientationValues = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationValues);
        // orientationValues[0] is the azimuth in radians.
        float rawAzimuth = normalizeAzimuth(
                (float) Math.toDegrees(orientationValues[0])
        );
        float smoothAzimuth = smoothAzimuth(rawAzimuth);
        if (mListener != null)
            mListener.onAzimuthChangedEvent(smoothAzimuth);
    }

    /**
     * Uses a circular mean of sines and cosines so values across the ±180 seam don't cancel; e.g.
     * 179 and -179 average to 180, not 0.
     */
    private float smoothAzimuth(float rawAzimuth) {
        azimuthHistory.add(rawAzimuth);
        // Drops the oldest reading so the window never holds more than 50.
        if (azimuthHistory.size() > SMOOTHING_WINDOW_SIZE) {
            azimuthHistory.poll();
        }
        double sinSum = 0;
        double cosSum = 0;
        for (Float az : azimuthHistory) {
            sinSum += Math.sin(Math.toRadians(az));
            cosSum += Math.cos(Math.toRadians(az));
        }
        double avgAzimuth = Math.atan2(
                sinSum / azimuthHistory.size(),
                cosSum / azimuthHistory.size()
        );
        return normalizeAzimuth((float) Math.toDegrees(avgAzimuth));
    }

    public void setAzimuthChangedEventListener(OnAzimuthChangedEventListener listener) {
        mListener = listener;
    }

    /**
     * Clearing the flag lets the next qualifying UpdateSensorManager call register again.
     */
    public void UnregisterListener()
    {
        if (mSensorManager!=null)
            mSensorManager.unregisterListener(this);
        mSensorManagerUnregistered=true;
    }
    public void UpdateSensorManager(boolean IsScreenOn,float speed,int Rotation)
    {
        try {
            this.IsScreenOn=IsScreenOn;
            this.SelfSpeed=speed;
            this.SelfGPSRotation=Rotation;
            // E.g. screen off with rotation 90 unregisters, as does screen on at speed 0.7; screen
            // on at speed 0.3 registers.
            if ((IsScreenOn || Rotation==0) && speed<0.6f) {
                // Registers only on the transition; calls while already registered just refresh
                // the stored values.
                if (mSensorManagerUnregistered) {
                    if (mSensorManager != null)
                        mSensorManager.unregisterListener(this);

                    if (mSensorManager == null)
                        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                }
                mSensorManagerUnregistered=false;
            } else
                UnregisterListener();
        }
        catch (Exception ex)
        {
            // Errors are printed to stderr and otherwise ignored.
            System.err.println (ex.getLocalizedMessage());
        }
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events that arrive after the stored conditions stop qualifying.
        if (!((IsScreenOn || SelfGPSRotation==0) && SelfSpeed<0.6f))
            return;

        try {
            switch (event.sensor.getType())
            {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Copies the array because the framework can reuse the event object.
                    magneticValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerationValues = event.values.clone();
                    break;
                default:
                    // Other sensor types leave the stored readings untouched and produce no
                    // azimuth.
                    return;
            }
            float[] rotationMatrix = generateRotationMatrix();
            if (rotationMatrix != null) {
                determineOrientation(rotationMatrix);
            }
        }
        catch (Exception ex)
        {
            System.err.println (ex.getLocalizedMessage());
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
