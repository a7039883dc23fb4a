package com.pelrolix.app;

import android.content.Context;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Call-back / call-through request to the HTTP service server. The reply is the server's result
 * code: "100" accepted, "101" authentication failed, "102" permission denied, "103" call
 * restricted; null when the server could not be asked.
 */
public class CallService {
	private static final String TAG = "CallService";

	/**
	 * Service URL from provisioning (http_svc_url). Static, so the instances the call dialogs make
	 * use the URL provisioning wrote through Receiver's instance.
	 */
	public static String strHTTPS_URL = null;

	/**
	 * Posts type ("callback" or "callthrough"), the account's user id and password, and the source
	 * and destination numbers, and returns the first line of the reply. Callers are on the UI
	 * thread, so the request runs on a worker thread and this waits for it.
	 */
	public String callService(String strType, String strSrcNumber, String strDestNumber, Context context) {
		Log.d(TAG, "callService: type=" + strType + ", src=" + strSrcNumber + ", dest=" + strDestNumber);

		String strUrl = strHTTPS_URL;
		// Provisioning also stores the URL in the settings, which survive a restart.
		if (strUrl == null || strUrl.length() == 0) {
			strUrl = AppSettings.m_strCall_b_tServer;
		}
		if (strUrl == null || strUrl.length() == 0) {
			Log.e(TAG, "callService: no service URL");
			return null;
		}

		final String strRequestUrl = strUrl;
		final String strBody;
		try {
			strBody = "type=" + encode(strType)
					+ "&id=" + encode(AppSettings.m_strUserId)
					+ "&password=" + encode(AppSettings.m_strUserPassWord)
					+ "&src=" + encode(strSrcNumber)
					+ "&dest=" + encode(strDestNumber);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "callService: " + e.toString());
			return null;
		}

		final String[] strResult = new String[1];
		Thread thread = new Thread() {
			@Override
			public void run() {
				strResult[0] = request(strRequestUrl, strBody);
			}
		};
		thread.start();
		try {
			// connect and read time out after 5 s each
			thread.join(12000);
		} catch (InterruptedException e) {
			Log.e(TAG, "callService: interrupted");
		}
		Log.i(TAG, "callService: result=" + strResult[0]);
		return strResult[0];
	}

	private String encode(String strValue) throws UnsupportedEncodingException {
		return URLEncoder.encode(strValue == null ? "" : strValue, "UTF-8");
	}

	private String request(String strUrl, String strBody) {
		HttpURLConnection clsConn = null;
		try {
			// an https URL gives an HttpsURLConnection with the platform's certificate checks
			clsConn = (HttpURLConnection) new URL(strUrl).openConnection();
			clsConn.setConnectTimeout(5000);
			clsConn.setReadTimeout(5000);
			clsConn.setDoOutput(true);
			clsConn.setRequestMethod("POST");
			clsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			clsConn.setRequestProperty("Connection", "close");

			OutputStream output = clsConn.getOutputStream();
			output.write(strBody.getBytes("UTF-8"));
			output.close();

			if (clsConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "request: HTTP " + clsConn.getResponseCode());
				return null;
			}
			BufferedReader input = new BufferedReader(new InputStreamReader(clsConn.getInputStream(), "UTF-8"));
			String strLine = input.readLine();
			input.close();
			return (strLine == null) ? null : strLine.trim();
		} catch (IOException e) {
			Log.e(TAG, "request: " + e.toString());
			return null;
		} finally {
			if (clsConn != null) {
				clsConn.disconnect();
			}
		}
	}
}
