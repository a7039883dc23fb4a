/*
 * Downloads a URL to a local file over HTTP or HTTPS. Get downloads unconditionally, and
 * CheckModify writes the file only when the server reports a changed copy. Both methods choose a
 * branch from the URL's first five characters, keep the open connection and a reader in instance
 * fields, copy raw bytes through writeFile, and release everything with CloseSession. Before each
 * HTTPS request, trustAllHosts rebuilds the static SSLContext and installs its socket factory as
 * the process-wide default. Each method returns true when no IOException escaped, not when bytes
 * were written.
 */
package com.pelrolix.common;

import android.content.Context;
import android.util.Log;

import com.pelrolix.net.TLSVersions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class DownloadFile {

	public final String TAG = "DownloadFile";

	Context mContext = null;

	/**
	 * These fields hold only the latest session. Overlapping calls on one instance therefore
	 * replace each other's handles, and CloseSession releases whatever was stored last.
	 */
	public HttpsURLConnection clsHttpsConn = null;
	public HttpURLConnection clsHttpConn = null;
	public BufferedReader clsInputStream = null;

	public DownloadFile(Context context) {
		this.mContext = context;
	}

	/**
	 * Disconnects whichever connection kinds are set and closes the reader. The fields keep their
	 * references afterwards, so a later call disconnects them again. Clearing sc affects every
	 * instance because sc is static.
	 */
	public void CloseSession() {
		if (clsHttpConn != null)
			clsHttpConn.disconnect();
		if (clsHttpsConn != null)
			clsHttpsConn.disconnect();
		if (clsInputStream != null) {
			try {
				clsInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sc != null) {
			sc = null;
		}
	}

	/************************************************************************************************************
	 * @brief	Download URL file
	 * @param	String strUrl : 
	 * @param	String strPath : 
	 * @return	boolean result
	 ***********************************************************************************************************/
	public boolean Get(String strUrl, String strPath) {
		Log.v(TAG, "Get(" + strUrl + "," + strPath + ")");
		boolean result = false;

		try {
			URL url = new URL(strUrl);
			File file = new File(strPath);
			file.lastModified();

			String strProtocol = strUrl.substring(0, 5);
			Log.i(TAG, "born protocol = " +strProtocol);

			if ( strProtocol.equals("https")) {
				
				Log.i(TAG, "born protocol = " +strUrl);
				
				// Called before openConnection, so the connection is created after the freshly
				// built default socket factory is installed.
				trustAllHosts();
				clsHttpsConn = (HttpsURLConnection)url.openConnection();
				clsHttpsConn.setHostnameVerifier(DO_NOT_VERIFY);
				clsHttpsConn.setDoInput(true);
				clsHttpsConn.setInstanceFollowRedirects(true);
				clsHttpsConn.setConnectTimeout(5000); 		// milliseconds
				clsHttpsConn.setReadTimeout(5000); 
				clsHttpsConn.setRequestProperty("Connection", "close");
				
				clsInputStream = new BufferedReader(new InputStreamReader(
						clsHttpsConn.getInputStream()));
			} else {
				Log.i(TAG, "born protocol = http");
				clsHttpConn = (HttpURLConnection)url.openConnection();
				clsHttpConn.setInstanceFollowRedirects(true);
				clsHttpConn.setConnectTimeout(5000); 		// milliseconds
				clsHttpConn.setReadTimeout(5000); 
				clsHttpConn.setRequestProperty("Connection", "close");

				clsInputStream = new BufferedReader(new InputStreamReader(
						clsHttpConn.getInputStream()));
			}

			// writeFile copies the connection's raw byte stream instead of going through the
			// reader, so the file receives the body bytes without character decoding.
			if (clsInputStream != null) {
				InputStream rawInput = strProtocol.equals("https") ? clsHttpsConn.getInputStream()
						: clsHttpConn.getInputStream();
				writeFile(rawInput, strPath);
				CloseSession();
			}

			// Reached only when every step above succeeded. A 404, which getInputStream reports as
			// FileNotFoundException, or a target path that cannot be opened leaves result false.
			result = true;
		} catch (MalformedURLException e) {
			CloseSession();
		} catch (FileNotFoundException e) {
			CloseSession();
		} catch (IOException e) {
			// Any other I/O failure ends here, such as a timeout after the 5000 ms limits.
			// FileNotFoundException and MalformedURLException are subclasses of IOException, so
			// their catches must stay above this one or the compiler rejects them as unreachable.
			CloseSession();
		}

		return result;
	}
	
	/** Copies the stream's bytes to the file; the file is closed even when a read fails. */
	private static void writeFile(InputStream input, String strPath) throws IOException {
		// Opening the output truncates any existing file first, so a read that fails midway leaves
		// a partial file where the old one was.
		FileOutputStream output = new FileOutputStream(strPath);
		try {
			while (true) {
				// Reads one byte per call, and -1 marks end of stream. A zero-length body
				// therefore produces an empty file.
				int data = input.read();
				if (-1 == data)
					break;
				else
					output.write(data);
			}
		} finally {
			output.close();
		}
	}

	/************************************************************************************************************
	 * @brief	Download URL file then check file modify
	 * @param	String strUrl : 
	 * @param	String strPath : 
	 * @return	boolean result
	 ***********************************************************************************************************/
	public boolean CheckModify(String strUrl, String strPath) {
		Log.v(TAG, "Get(" + strUrl + "," + strPath + ")");
		boolean result = false;

		try {
			URL url = new URL(strUrl);
			
			File file = new File(strPath);
			// lastModified() returns 0 when the file doesn't exist or can't be read. That value
			// becomes the request's if-modified-since setting.
			long lDate = file.lastModified();
			
			String strProtocol = strUrl.substring(0, 5);
			Log.i(TAG, "born protocol = " +strProtocol);

			if ( strProtocol.equals("https")) {
				
				Log.i(TAG, "born protocol = " +strUrl);
				
				trustAllHosts();

				clsHttpsConn = (HttpsURLConnection)url.openConnection();
				clsHttpsConn.setHostnameVerifier(DO_NOT_VERIFY);
				clsHttpsConn.setDoInput(true);
				clsHttpsConn.setInstanceFollowRedirects(true);
				clsHttpsConn.setConnectTimeout(5000); 		// milliseconds
				clsHttpsConn.setReadTimeout(5000);
				clsHttpsConn.setIfModifiedSince(lDate);
				clsHttpsConn.setRequestProperty("Connection", "close");

				clsInputStream = new BufferedReader(new InputStreamReader(
						clsHttpsConn.getInputStream()));

				// The body is written only when the server sent a Last-Modified header and did not
				// answer 304. For example, 200 with Last-Modified writes the file, 304 skips it,
				// and 200 without that header also skips it.
				if(clsHttpsConn.getLastModified() != 0
						&& clsHttpsConn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					Log.i(TAG, "BORN 20131112 Change file");
					InputStream input = clsHttpsConn.getInputStream();
					if (input != null) {
						// writeFile leaves the input open, so it is closed here before the session
						// is torn down.
						writeFile(input, strPath);
						input.close();
					} 
					CloseSession();
				} else {
					Log.i(TAG, "BORN 20131112 NOT Change file");
					CloseSession();
				}
				
				Log.i(TAG, "BORN 20131112 file.lastModified " +file.lastModified());
				Log.i(TAG, "BORN 20131112 clsHttpsConn getLastModified " +clsHttpsConn.getLastModified());
				Log.i(TAG, "BORN 20131112 clsHttpsConn getIfModifiedSince " +clsHttpsConn.getIfModifiedSince());
			} else {
				Log.i(TAG, "born protocol = http");
				clsHttpConn = (HttpURLConnection)url.openConnection();
				clsHttpConn.setInstanceFollowRedirects(true);
				clsHttpConn.setConnectTimeout(5000); 		// milliseconds
				clsHttpConn.setReadTimeout(5000);
				clsHttpConn.setIfModifiedSince(lDate);
				clsHttpConn.setRequestProperty("Connection", "close");

				clsInputStream = new BufferedReader(new InputStreamReader(
						clsHttpConn.getInputStream()));

				// Same test as the HTTPS branch, so a plain HTTP response without Last-Modified is
				// never written either.
				if(clsHttpConn.getLastModified() != 0
						&& clsHttpConn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					Log.i(TAG, "BORN 20131112 Change file");
					InputStream input = clsHttpConn.getInputStream();
					if (input != null) {
						writeFile(input, strPath);
						input.close();
					} 
					CloseSession();
				}  else {
					Log.i(TAG, "BORN 20131112 NOT Change file");
					CloseSession();
				}
				
				Log.i(TAG, "BORN 20131112 file.lastModified " +file.lastModified());
				Log.i(TAG, "BORN 20131112 clsHttpConn getLastModified " +clsHttpConn.getLastModified());
				Log.i(TAG, "BORN 20131112 clsHttpConn getIfModifiedSince " +clsHttpConn.getIfModifiedSince());
			}

			// True here means the exchange completed, whether or not the file was rewritten.
			// Callers cannot tell a 304 from a fresh download by this value.
			result = true;
		} catch (MalformedURLException e) {
			Log.w(TAG, e.toString());
			CloseSession();
		} catch (FileNotFoundException e) {
			Log.w(TAG, e.toString());
			CloseSession();
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			CloseSession();
		}

		return result;
	}
	
	/**
	 * Shared by all instances. trustAllHosts rebuilds it before each HTTPS request and
	 * CloseSession clears it, but clearing it does not remove the default socket factory that was
	 * already installed.
	 */
	public static SSLContext sc = null;

	/**
	 * Delegates every check to the platform's default hostname verifier, so the result is whatever
	 * that verifier decides for the host and session.
	 */
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession sslSession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
		}
	};

	private static class CustomizedHostnameVerifier implements javax.net.ssl.HostnameVerifier {
		public boolean verify(String host, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
		}
	}

	@SuppressWarnings("unused")
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@SuppressWarnings("unused")
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Passing null key managers, trust managers and random source to init makes the context use
	 * the platform defaults. setDefaultSSLSocketFactory changes the factory for every
	 * HttpsURLConnection the process creates afterwards. Any exception is printed and swallowed,
	 * and the connection is still opened afterwards.
	 */
	private static void trustAllHosts() {
		try {
			Log.i("DownloadFile", "20151202 1");
			
			TLSVersions clsTLSVersions = new TLSVersions();
			clsTLSVersions.getTLSVersion();
			
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
