/*
 * Bridges Android motion sensors to native code as a SmglIoInterface. register obtains the
 * SensorManager, check reads the bit mask of sensors native code currently requests and registers
 * or unregisters listeners to match it, and unregister does the same with an empty mask. Each of
 * six Android sensor types maps to one SMGL_TYPE bit, and mSensorFlags remembers the last mask
 * applied so repeated checks with an unchanged mask do nothing. While a sensor is registered,
 * onSensorChanged forwards each reading with its timestamp to the matching SmglJni send call.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SmglSensor implements SensorEventListener, SmglIoInterface {

    private static final String TAG = "SmglSensor";


    /**
     * Distinct single bits, so any combination fits one int mask; accelerometer plus gyroscope is
     * 1 | 2 = 3.
     */
    public static final int SMGL_TYPE_ACCELEROMETER         = 1;
    public static final int SMGL_TYPE_GYROSCOPE             = 2;
    public static final int SMGL_TYPE_GRAVITY               = 4;
    public static final int SMGL_TYPE_LINEAR_ACCELERATION   = 8;
    public static final int SMGL_TYPE_ROTATION_VECTOR       = 16;
    public static final int SMGL_TYPE_GAME_ROTATION_VECTOR  = 32;

    
    /**
     * Last mask passed to checkSensors; it starts at 0, meaning nothing is registered.
     */
    private int mSensorFlags;
    private SensorManager mSensorManager;
    /**
     * Each Sensor field is non-null only while this listener is registered for that sensor.
     */
    private Sensor mAccelerometer;
    private Sensor mGyroscope;
    private Sensor mGravity;
    private Sensor mLinearAcceleration;
    private Sensor mRotationVector;
    private Sensor mGameRotationVector;


    SmglSensor() {
        mSensorFlags = 0;
        mSensorManager = null;
        mAccelerometer = null;
        mGyroscope = null;
        mGravity = null;
        mLinearAcceleration = null;
        mRotationVector = null;
        mGameRotationVector = null;
    }


    @Override
    public boolean register(Activity activity) {
    
        // Must run before check, because checkSensors uses mSensorManager as soon as the requested
        // mask differs from the stored one.
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        return true;
    }


    @Override
    public void unregister(Activity activity) {
        // A mask of 0 unregisters every sensor still held; if none was ever requested, the early
        // return leaves mSensorManager untouched.
        checkSensors(0);
    }


    @Override
    public void check() {
        // Safe to call repeatedly; it costs only a comparison while the requested mask is
        // unchanged.
        checkSensors(SmglJni.getSensorRequestedFlags());
    }



    @Override
    public String getName() {
        return "Sensor";
    }


    private void checkSensors(int flags) {
 
        // check first, is anything to do ?
        if (mSensorFlags == flags) {
            return;
        }
        Log.i(TAG, "one or more sensors requested for registration or unregistration");

        // check all sensors, register or unregister as necessary
        mAccelerometer
            = checkSensor(
                isAccelerometerRequested(flags),
                mAccelerometer,
                Sensor.TYPE_ACCELEROMETER
                );
        mGyroscope
            = checkSensor(
                isGyroscopeRequested(flags),
                mGyroscope,
                Sensor.TYPE_GYROSCOPE
                );
        mGravity
            = checkSensor(
                isGravityRequested(flags),
                mGravity,
                Sensor.TYPE_GRAVITY
                );
        mLinearAcceleration
            = checkSensor(
                isLinearAccelerationRequested(flags),
                mLinearAcceleration,
                Sensor.TYPE_LINEAR_ACCELERATION
                );
        mRotationVector
            = checkSensor(
                isRotationVectorRequested(flags),
                mRotationVector,
                Sensor.TYPE_ROTATION_VECTOR
                );
        mGameRotationVector
            = checkSensor(
                isGameRotationVectorRequested(flags),
                mGameRotationVector,
                Sensor.TYPE_GAME_ROTATION_VECTOR
                );

        // Stored even when a requested sensor is missing on the device, so it is not looked up
        // again until the mask changes.
        mSensorFlags = flags;
    }


    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        int type = event.sensor.getType();
        // Types not listed are ignored; only sensors registered through checkSensor deliver events
        // here.
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                SmglJni.sendAccelerometerEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GYROSCOPE:
                SmglJni.sendGyroscopeEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GRAVITY:
                SmglJni.sendGravityEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                SmglJni.sendLinearAccelerationEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                // Shorter value arrays get 0 for the fourth and fifth values; the last argument is
                // 0 here and 1 for the game rotation vector, so native code can tell the two
                // apart.
                if (event.values.length >= 5) {
                    SmglJni.sendRotationVectorEvent(event.timestamp, event.values[0], event.values[1], event.values[2], event.values[3], event.values[4], 0);
                } else {
                    SmglJni.sendRotationVectorEvent(event.timestamp, event.values[0], event.values[1], event.values[2], 0.0f, 0.0f, 0);
                }
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                if (event.values.length >= 5) {
                    SmglJni.sendRotationVectorEvent(event.timestamp, event.values[0], event.values[1], event.values[2], event.values[3], event.values[4], 1);
                } else {
                    SmglJni.sendRotationVectorEvent(event.timestamp, event.values[0], event.values[1], event.values[2], 0.0f, 0.0f, 1);
                }
                break;
        }
    }


    private Sensor checkSensor(boolean hasToBeRegistered, Sensor sensor, int type) {

        // Only the two mismatched cases act; a sensor that is requested and held, or unrequested
        // and absent, is returned unchanged.
        if (hasToBeRegistered && ( sensor == null ) ) {

            // getDefaultSensor returns null when the device lacks this type; then no listener is
            // registered and null is returned.
            sensor = mSensorManager.getDefaultSensor(type);
            if(sensor != null) {
                Log.i(TAG, "register sensor for type " + type);
                // Fastest rate; every event goes to onSensorChanged on this same instance.
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

        } else if (!hasToBeRegistered && (sensor != null)) {

            Log.i(TAG, "unregister sensor for type " + type);
            mSensorManager.unregisterListener(this, sensor);
            // Cleared so the caller stores null and a later request registers the sensor again.
            sensor = null;
        }

        return sensor;
    }


    private boolean isAccelerometerRequested(int flags)
    { 
        // Tests one bit; flags 5 (1 | 4) makes both this and isGravityRequested true.
        return ((flags & SMGL_TYPE_ACCELEROMETER) > 0); 
    }


    private boolean isGameRotationVectorRequested(int flags)
    { 
        return ((flags & SMGL_TYPE_GAME_ROTATION_VECTOR) > 0); 
    }


    private boolean isGravityRequested(int flags)
    {
        return ((flags & SMGL_TYPE_GRAVITY) > 0);
    }

    
    private boolean isGyroscopeRequested(int flags)
    { 
        return ((flags & SMGL_TYPE_GYROSCOPE) > 0); 
    }


    private boolean isLinearAccelerationRequested(int flags)
    { 
        return ((flags & SMGL_TYPE_LINEAR_ACCELERATION) > 0); 
    }


    private boolean isRotationVectorRequested(int flags)
    { 
        return ((flags & SMGL_TYPE_ROTATION_VECTOR) > 0); 
    }


}
