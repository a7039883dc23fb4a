/*
 * Loads the native library and runs its native initialisation once, when the class is first used,
 * then exposes static native calls that act on integer socket handles. CTlsInputStream and
 * CTlsOutputStream wrap Recv and Send for a single handle.
 */
package com.prinelio.aria;

import android.util.Log;

public class CTlsFactory
{
	private static final String DEBUG_TAG = "CTlsFactory";

	static
	{
		Log.d(DEBUG_TAG, "Loading AndroidOpensslAria...");
		System.loadLibrary("AndroidOpensslAria");

		Log.d(DEBUG_TAG, "Calling native init...(AndroidOpensslAria)");
		// NativeInit can only be resolved after loadLibrary succeeds. A false result throws, so
		// class loading fails and no caller can reach the other natives uninitialised.
		if (!NativeInit())
		{
			Log.e(DEBUG_TAG, "Native init failed");
			throw new RuntimeException("Native init failed");
		}
		else
		{
			Log.d(DEBUG_TAG, "Native init successful");
		}
	}
	public static native int Connect(String strIp, int iPort, int iTimeout);
	public static native boolean Final();
	public static native int GetLocalPort(int iSocket);
	public static native boolean Init(String strCrtPath, String strKeyPath, String strRootCrtPath);
	private static native boolean NativeInit();
	public static native int Send(int iSocket, byte[] buffer);
	public static native int Close(int iSocket);
	public static native int CloseSocket(int iSocket);
	public static native int Listen(int iPort);
	public static native int Accept(int iSocket, int iTimeout);
	public static native int Recv(int iSocket, byte[] buffer, int iTimeout);
};
