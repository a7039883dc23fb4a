package com.pelrolix.net;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Logs the TLS protocol versions the platform supports and enables by default, before the callers
 * pick their own version for an SSLContext.
 */
public class TLSVersions {
	private static final String TAG = "TLSVersions";

	public TLSVersions() {
	}

	/**
	 * Returns "supported=[...], enabled=[...]", or null when no default SSLContext exists.
	 */
	public static String getTLSVersion() {
		try {
			SSLContext clsContext = SSLContext.getDefault();
			SSLParameters clsSupported = clsContext.getSupportedSSLParameters();
			SSLParameters clsEnabled = clsContext.getDefaultSSLParameters();
			String strVersions = "supported=" + Arrays.toString(clsSupported.getProtocols())
					+ ", enabled=" + Arrays.toString(clsEnabled.getProtocols());
			Log.i(TAG, "getTLSVersion: " + strVersions);
			return strVersions;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getTLSVersion: " + e.toString());
			return null;
		}
	}
}
