/*
 * Declares what an RS4 gimbal controller exposes: shutdown, close, a shutdown check and ping,
 * showing and hiding a GUI, reading the axes, their speeds or the whole pose, setting absolute or
 * delta poses, speeds and focus, and reading the time-for-action byte.
 */
package com.ixsania.birdland.gimbal;

public interface RS4ControllerInterface {
    /**
     * Passes straight through to RS4Controller.getInstance(), so callers can obtain that
     * controller through this interface.
     */
    public static RS4Controller getInstance() {
		return RS4Controller.getInstance();
	}
	public abstract void shutdown();
	public abstract boolean isShutdown();
	public abstract String ping();
	public abstract void showGUI();
	public abstract void hideGUI();
	public abstract float getYaw();
	public abstract float getRoll();
	public abstract float getPitch();
	public abstract float getYawSpeed();
	public abstract float getRollSpeed();
	public abstract float getPitchSpeed();
	public abstract float[] getPose();
	public abstract void setPose(float yaw, float roll, float pitch);
	public abstract void setDeltaPose(float deltaYaw, float deltaRoll, float deltaPitch);
	public abstract void setSpeedControl(float yawSpeed, float rollSpeed, float pitchSpeed);
	public abstract float getFocus();
	public abstract void setFocus(int position);
	public abstract byte getTimeForAction();
	public abstract void close() throws Exception;
}
