/*
 * Turns accelerometer readings into calls on a single listener: each reading is passed on as is,
 * and a large enough jump between two consecutive readings is also reported as a shake, at least a
 * second after the previous one. All state is static, so the whole process shares one
 * registration. isSupported must run before startListening, because it stores the SensorManager
 * that startListening registers with; stopListening removes the registration and forgets the
 * previous reading.
 */
package com.renrero.speaksms;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer for one AccelerometerListener: every reading goes to
 * onAccelerationChanged, and a change in acceleration past SHAKE_THRESHOLD goes to onShake, at
 * most once per SHAKE_INTERVAL.
 */
public class AccelerometerManager {

    // summed change of the three axes (m/s^2) between two readings that counts as a shake
    private static final float SHAKE_THRESHOLD = 15.0f;
    // least time between two shakes, in milliseconds
    private static final long SHAKE_INTERVAL = 1000;

    private static SensorManager sensorManager = null;
    private static AccelerometerListener listener = null;
    private static boolean running = false;
    private static boolean has_last = false;
    private static float last_x, last_y, last_z;
    private static long last_shake = 0;

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Event timestamps are in nanoseconds, so 2,500,000,000 becomes 2500 ms, the unit
            // SHAKE_INTERVAL uses.
            long time = event.timestamp / 1000000; // ns to ms
            // Sum of the absolute axis changes: going from (0, 0, 9.8) to (10, 2, 0) gives 10 + 2
            // + 9.8 = 21.8, which is above 15, so it is a shake if more than 1000 ms have passed
            // since the last one.
            float force = Math.abs(x - last_x) + Math.abs(y - last_y) + Math.abs(z - last_z);
            // has_last stops the first reading of a session from being compared with stale or zero
            // values.
            boolean shake = has_last && force > SHAKE_THRESHOLD && time - last_shake > SHAKE_INTERVAL;

            has_last = true;
            last_x = x;
            last_y = y;
            last_z = z;
            if (shake) {
                last_shake = time;
            }

            // Reads the field once, so both calls go to the same listener.
            AccelerometerListener target = listener;
            if (target != null) {
                target.onAccelerationChanged(x, y, z);
                if (shake) {
                    target.onShake(force);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static boolean isSupported(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public static boolean isListening() {
        return running;
    }

    public static void startListening(AccelerometerListener accelerometerListener) {
        listener = accelerometerListener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // running holds what registerListener returned, so it stays false if registration failed.
        running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stopListening() {
        running = false;
        // Clearing this makes the next session's first reading unable to count as a shake.
        has_last = false;
        listener = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }
}
