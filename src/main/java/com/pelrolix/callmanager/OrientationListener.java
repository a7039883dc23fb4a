/*
 * Callback contract for orientation updates: raw angles through onOrientationChanged, plus one
 * no-argument callback per reported device face.
 */
package com.pelrolix.callmanager;

public interface OrientationListener {
	public void onOrientationChanged(float azimuth, float pitch, float roll);
	public void onTopUp();
	public void onTopDown();
	public void onLeftUp();
	public void onRightUp();
	public void onBottomUp();
}
