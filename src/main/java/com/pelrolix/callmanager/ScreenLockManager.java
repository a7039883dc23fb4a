package com.pelrolix.callmanager;

import android.app.KeyguardManager;
import android.util.Log;

/**
 * Holds the keyguard lock that keeps the lock screen away while PageScreenLock is shown.
 */
public class ScreenLockManager
{
	public static final String TAG = "ScreenLockManager";

	private KeyguardManager.KeyguardLock m_clsKeyguardLock = null;

	/**
	 * Lets the keyguard come back and drops the lock, so a second call does nothing.
	 */
	public void releaseUnlock()
	{
		Log.d(TAG, "releaseUnlock: ");

		if(m_clsKeyguardLock!=null)
		{
			m_clsKeyguardLock.reenableKeyguard();
			m_clsKeyguardLock = null;
		}
	}
}
