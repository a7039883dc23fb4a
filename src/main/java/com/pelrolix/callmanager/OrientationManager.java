package com.pelrolix.callmanager;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Holds the orientation sensor registration that feeds an OrientationListener. The call screen
 * stops it when its calls are over.
 */
public class OrientationManager
{
	private static SensorManager sensorManager = null;
	private static SensorEventListener sensorEventListener = null;
	private static boolean running = false;

	/**
	 * True while the sensor listener is registered.
	 */
	public static boolean isListening()
	{
		return running;
	}

	/**
	 * Unregisters the sensor listener.
	 */
	public static void stopListening()
	{
		running = false;
		if (sensorManager != null && sensorEventListener != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
}
