/*
 * Callback contract for reporting acceleration readings and detected shakes.
 */
package com.renrero.speaksms;

public interface AccelerometerListener {
    public void onAccelerationChanged(float x, float y, float z);
    public void onShake(float force);
}
