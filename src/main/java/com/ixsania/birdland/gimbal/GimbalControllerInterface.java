/*
 * Declares the gimbal control contract: position commands with a total time and yaw delta, speed
 * commands with a total time, a focus position, and readers for yaw, roll, pitch and focus.
 */
package com.ixsania.birdland.gimbal;

public interface GimbalControllerInterface {

    // Control methods
    public void setPosControl(float yaw, float roll, float pitch, byte totalTime, byte yawDelta);
    public void setSpeedControl(float yawSpeed, float rollSpeed, float pitchSpeed, byte totalTime);
    public void setFocControl(int position);

    // Getter methods
    public float getYaw();
    public float getRoll();
    public float getPitch();
    public int getFocus();
}
