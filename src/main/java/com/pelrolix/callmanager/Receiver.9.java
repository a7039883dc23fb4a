package com.pelrolix.callmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.net.SipStack;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Broadcast receiver that decides between mobile data and Wi-Fi for calls. m_iCallState needs at
 * least two entries, and s_avg_lv needs at least five, before the methods that read them run.
 */
public class Receiver extends BroadcastReceiver {
	public static SipStack mSipStack = null;
	public static ConnectivityManager connectivity = null;
	public Context mContext;
	public int[] m_iCallState;
	WifiManager wm;
	ConnectivityManager.NetworkCallback mCallback;

	public int[] s_avg_lv;
	public String getOnActivity() {
		Log.d("Receiver", "getOnActivity: ");

		// Reads only the top task. An empty task list would throw at get(0).
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo info = taskList.get(0);
		ComponentName componentName = info.topActivity;

		String strPackageName = componentName.getPackageName();
		String strClassName = componentName.getClassName();
		String strcomponentName = componentName.toString();

		Log.i("Package : ", "20141002 " + strPackageName);
		Log.i("Class : ", "20141002 " +  strClassName);
		Log.i("Component : ", "20141002 " +  strcomponentName);

		return strClassName;
	}

	/**
	 * The switch only logs a name. The raw SDK_INT is returned, and callers compare it with 21.
	 */
	public int getSDK_Version() {
		Log.d("Receiver", "getSDK_Version: ");

		int iSDK_Version = Build.VERSION.SDK_INT;
		String strSDK = Build.VERSION.RELEASE;

		Log.i("Receiver", "SDK Version : " + iSDK_Version + " ("+strSDK+")");
		switch (iSDK_Version) {
			case Build.VERSION_CODES.CUPCAKE			:	// API Level 3
			{	Log.i("Receiver", "CUPCAKE 1.5"); break; }
			case Build.VERSION_CODES.DONUT				:	// API Level 4
			{	Log.i("Receiver", "DONUT 1.6"); break; }
			case Build.VERSION_CODES.ECLAIR				:	// API Level 5
			{	Log.i("Receiver", "ECLAIR 2.0"); break; }
			case Build.VERSION_CODES.ECLAIR_0_1			:	// API Level 6
			{	Log.i("Receiver", "ECLAIR 2.0.1"); break; }
			case Build.VERSION_CODES.ECLAIR_MR1			:	// API Level 7
			{	Log.i("Receiver", "ECLAIR 2.1"); break; }
			case Build.VERSION_CODES.FROYO				:	// API Level 8
			{	Log.i("Receiver", "FROYO 2.2"); break; }
			case Build.VERSION_CODES.GINGERBREAD		:	// API Level 9
			{	Log.i("Receiver", "GINGERBREAD 2.3"); break; }
			case Build.VERSION_CODES.GINGERBREAD_MR1	:	// API Level 10
			{	Log.i("Receiver", "GINGERBREAD_MR1 2.3.3-2.3.4"); break; }
			case Build.VERSION_CODES.HONEYCOMB			:	// API Level 11
			{	Log.i("Receiver", "HONEYCOMB 3.0"); break; }
			case Build.VERSION_CODES.HONEYCOMB_MR1		:	// API Level 12
			{	Log.i("Receiver", "HONEYCOMB_MR1 3.1"); break; }
			case Build.VERSION_CODES.HONEYCOMB_MR2		:	// API Level 13
			{	Log.i("Receiver", "HONEYCOMB_MR2 3.2"); break; }
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH	:	// API Level 14
			{	Log.i("Receiver", "ICE_CREAM_SANDWICH 4.0"); break; }
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1	:	//API Level 15
			{	Log.i("Receiver", "ICE_CREAM_SANDWICH_MR1 4.0.3"); break; }
			case Build.VERSION_CODES.JELLY_BEAN				:	// API Level 16
			{	Log.i("Receiver", "JELLY_BEAN 4.1"); break; }
			case Build.VERSION_CODES.JELLY_BEAN_MR1			:	// API Level 17
			{	Log.i("Receiver", "JELLY_BEAN_MR1 4.2"); break; }
			case Build.VERSION_CODES.JELLY_BEAN_MR2			:	// API Level 18
			{	Log.i("Receiver", "JELLY_BEAN_MR2 4.3"); break; }
			case Build.VERSION_CODES.KITKAT					:	// API Level 19
			{	Log.i("Receiver", "KITKAT 4.4"); break; }
			case Build.VERSION_CODES.KITKAT_WATCH				:	// API Level 20
			{	Log.i("Receiver", "KITKAT_WATCH 4.4W"); break; }
			case Build.VERSION_CODES.LOLLIPOP				:	// API Level 21
			{	Log.i("Receiver", "LOLLIPOP 5.0"); break; }
			case 2				:
			{	Log.i("Receiver", "lolipop Level 21"); break; }
			default :  break;
		}
		return iSDK_Version;
	}

	@SuppressLint("NewApi")
	public boolean forceMobileConnectionForAddress(Context ctx, String address, String strCommand) {
		Log.d("Receiver", "forceMobileConnectionForAddress: address="+address + ", strCommand=" + strCommand);

		ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;

		if(null==connectivityManager) {
			Log.d("Receiver", "ConnectivityManager is null, cannot try to force a mobile connection");
			return result;
		}

		//check if mobile connection is available and connected
		if (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().getTypeName().equals("mobile") && (connectivityManager.getActiveNetworkInfo().isConnected())) {
			if(m_iCallState[0]!=0 || m_iCallState[1]!=0) {
				Log.i("Receiver", "Mobile Enabled! return");
				return true;
			}
			else {
				Log.i("Receiver", "forceMobileConnectionForAddress change: " + strCommand);
			}
		}

		// Any command other than "start" or "stop" does nothing and returns false. A null command
		// throws.
		if(strCommand.equals("start")){
			if (getSDK_Version() < 21) {
				if (wm != null) {
					// Below API 21, Wi-Fi is dropped first so the system does not keep routing
					// over it while HIPRI comes up.
					wm.disconnect();
					Log.i("Receiver", "20151202 wm.disconnect() force start");
				}

				NetworkInfo.State mobileHiPriState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
				Log.d("Receiver", "TYPE_MOBILE_HIPRI network state: " + mobileHiPriState);
				if (!mobileHiPriState.equals(NetworkInfo.State.CONNECTED) && !mobileHiPriState.equals(NetworkInfo.State.CONNECTING)) {

					// startUsingNetworkFeature returns -1 on failure, 0 when the feature is
					// already active and 1 when a request has started. Even on -1, plain mobile
					// being connected or connecting counts as success.
					int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_HIPRI, "enableHIPRI");

					Log.d("Receiver", "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
					if (-1 == resultInt) {
						if (connectivityManager.getActiveNetworkInfo() != null)
							if (connectivityManager.getActiveNetworkInfo().getTypeName() != null)
								if (connectivityManager.getActiveNetworkInfo().getTypeName().equals("mobile") && (connectivityManager.getActiveNetworkInfo().isConnected())) {
									Log.d("Receiver", "Mobile Enabled return true");
									m_bHandoverCall = true;
									return true;
								}

						NetworkInfo.State state2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
						Log.i("Receiver", "state2 = " + state2);
						if ((state2.equals(NetworkInfo.State.CONNECTED)) || (state2.equals(NetworkInfo.State.CONNECTING))) {
							Log.d("Receiver", "Mobile Enabled return true");
							m_bHandoverCall = true;
							return true;
						}
					}
					if (0 == resultInt) {
						if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().getTypeName().equals("mobile") && (connectivityManager.getActiveNetworkInfo().isConnected())) {
							Log.d("Receiver", "Mobile Enabled return true");
							return true;
						} else {
							Log.d("Receiver", "No need to perform additional network settings");
							return true;
						}
					} else if (1 == resultInt) {
						if (connectivityManager.getActiveNetworkInfo() != null) {
							if (connectivityManager.getActiveNetworkInfo().getTypeName().equals("mobile") && (connectivityManager.getActiveNetworkInfo().isConnected())) {
								Log.d("Receiver", "Mobile Enabled return true");
								m_bHandoverCall = true;
								return true;
							} else
								m_bHandoverCall = true;
						} else {
							m_bHandoverCall = true;
						}
					} else {
						if (connectivityManager.getActiveNetworkInfo() != null && (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) && (connectivityManager.getActiveNetworkInfo().isConnected())) {
							Log.d("Receiver", "Mobile Enabled return true");
							m_bHandoverCall = true;
							return true;
						} else
							m_bHandoverCall = true;
					}

					// The route is requested for the address of "localhost". A lookup failure
					// makes the whole start fail.
					int hostAddress = lookupHost("localhost");
					if (-1 == hostAddress) {
						Log.e("Receiver", "Wrong host address transformation, result was -1");
						return false;
					}

					int counter = 0;
					//wait until status is connected...
					while (counter < 30) {
						try {
							NetworkInfo.State checkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
							if (!checkState.equals(NetworkInfo.State.CONNECTED)) {
								Thread.sleep(100);
								counter++;
							} else {
								Log.i("DEV", "TYPE_MOBILE == CONNECTED");
								break;
							}
						} catch (InterruptedException e) {
							break;
						}
					}

					if (connectivityManager.getActiveNetworkInfo() != null
							&& (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) && (connectivityManager.getActiveNetworkInfo().isConnected()))
					{
						Log.d("Receiver", "Mobile Enabled return true");
						boolean requestResult = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
						Log.d("Receiver", "requestRouteToHost result: " + requestResult);
						if (!requestResult) {
							Log.e("Receiver", "Wrong requestRouteToHost result: expected true, but was false");
						}
						m_bHandoverCall = true;
						return true;
					}
					return false;
				}
				else
				{
					// HIPRI already connected or connecting counts as success with no further
					// work.
					return true;
				}
			}
			else {
				Log.i("Receiver", "20151109 start forceMobileConnectionForAddress");
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 0");
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 1");
				builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 2");
				builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 3");
				NetworkRequest nr = builder.build();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 4");

				mCallback = new MyCallback();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 5");
				// The same callback is passed to both requestNetwork and registerNetworkCallback.
				// resetDefaultNetwork unregisters it through the static connectivity field.
				connectivityManager.requestNetwork(nr, mCallback);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 6");

				connectivityManager.registerNetworkCallback(nr, mCallback);

				try {
					int counter = 0;
					// counter advances on every pass, but the 100 ms sleep runs only while
					// getMobileCheck() is true and no mobile IP is known yet. When
					// getMobileCheck() is false, the 30 passes end without waiting.
					while (counter < 30) {
						if (getMobileCheck()) {
							if (engine() != null) {
								String strIP = engine().getMobileIPAddress();
								Log.i("Receiver", "20151110 forceMobileConnectionForAddress 7 " + strIP);
								if (strIP != null) {
									Log.i("Receiver", "TYPE_MOBILE == CONNECTED, strIP " + strIP);
									Log.i("Receiver", "20151110 forceMobileConnectionForAddress 8 " + strIP);
									// In LTE-only mode the SIP stack's local IP becomes the mobile
									// address, so mSipStack and its setup must already exist here.
									if (AppSettings.m_bLTEOnly)
										mSipStack.m_clsSetup.m_strLocalIp = strIP;
									result = true;
									m_bHandoverCall = true;
									break;
								}
							}
							Thread.sleep(100);
						}
						counter++;
					}
				} catch (InterruptedException e) {
				}
			}
		}
		else if(strCommand.equals("stop"))
		{
			if (getSDK_Version() < 21) {
				int resultInt = connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_HIPRI, "enableHIPRI");
				Log.d("Receiver", "stopUsingNetworkFeature for enableHIPRI result: " + resultInt);

				if (-1 == resultInt) {
					Log.e("Receiver", "Wrong result of stopUsingNetworkFeature, maybe problems");
					result = false;
				} else if (0 == resultInt) {
					Log.d("Receiver", "No need to perform additional network settings");
					result = true;
				} else if (1 == resultInt) {
					result = true;
				}

				// Once HIPRI is released below API 21, Wi-Fi is reconnected and a scan is started,
				// undoing the disconnect made on start.
				if (wm != null) {
					wm.reconnect();
					wm.startScan();
					Log.i("Receiver", "20151202 wm.reconnect()");
				} else {
					Log.i("Receiver", "20151218 wm == null");
				}
			} else {
				Log.i("Receiver", "20151109 stop resetDefaultNetwork()");
				resetDefaultNetwork();
				m_bStartMobileCall = false;

				// On API 21 and above, Wi-Fi is reconnected only when handover is enabled and
				// LTE-only is off.
				if (wm != null && AppSettings.m_bHandover && AppSettings.m_bLTEOnly == false) {
					wm.reconnect();
					Log.i("Receiver", "20151111 wm.reconnect()");
				}
			}
		}
		Log.i("Receiver", " resultBool == " + result );
		return result;
	}

	@SuppressLint("NewApi")
	public void resetDefaultNetwork()
	{
		Log.i("Receiver", "resetDefaultNetwork");
		// Clears any process-wide network binding so sockets follow the system default again.
		if (ConnectivityManager.getProcessDefaultNetwork() != null) {
			ConnectivityManager.setProcessDefaultNetwork(null);
			Log.i("Receiver", "setProcessDefaultNetwork(null)");
		}

		if (mCallback != null) {
			// Unregistering a callback that is not registered throws IllegalArgumentException.
			// mCallback is not cleared afterwards, so a second call lands here.
			try {
				connectivity.unregisterNetworkCallback(mCallback);
				Log.i("Receiver", "unregisterNetworkCallback(mCallback)");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private int lookupHost(String m_strSipServerIp) {
		Log.d("Receiver", "lookupHost: m_strSipServerIp="+m_strSipServerIp);
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(m_strSipServerIp);
		}
		catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		// The & 0xff is needed because Java bytes are signed. Without it, 192 (stored as -64)
		// would sign-extend and set every higher bit.
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				|  (addrBytes[0] & 0xff);
		return addr;
	}


	public boolean m_bHandoverCall = false;
	public boolean m_bStartMobileCall = false;

	/**
	 * Returns true only when a whitelisted Wi-Fi network is already joined or has just been
	 * enabled. Any exception, including an entry of m_strWifiWhiteList that is null or missing
	 * among the first five, ends in false.
	 */
	public boolean WiFiWhiteList(final ConnectivityManager Connectivity, final WifiManager WiFiMgr)
	{
		Log.d("Receiver", "WiFiWhiteList: ");

		try {

			if (null == Connectivity || null == WiFiMgr) {
				Log.i("Receiver", "Whitelist flase 3");
				return false;
			}

			final NetworkInfo mobile;
			final NetworkInfo wifi;

			mobile = Connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifi = Connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			boolean Whitelist = false;
			Whitelist = AppSettings.m_bUseWhiteList;

			// This branch covers mobile data that is missing, has no extra info, is unavailable or
			// is disconnected. The else branch covers connected mobile data and refuses while a
			// call is active.
			if (null == mobile || (null != mobile && null == mobile.getExtraInfo()) || !mobile.isAvailable() || !mobile.isConnected()) {

				if (!Whitelist || null == wifi || !wifi.isAvailable()) {
					Log.i("Receiver", "Whitelist flase 5");
					return false;
				}

				int iNetCount =0;

				List<WifiConfiguration> al_conf = WiFiMgr.getConfiguredNetworks();
				List<ScanResult> al = WiFiMgr.getScanResults();
				if (al == null) {
					Log.i("Receiver", "20140228 al null");
					if (null != mobile && mobile.isConnected()) {
						Log.i("Receiver", "Whitelist true 3");
						return true;
					}
					Log.i("Receiver", "Whitelist flase 2");
					return false;
				}

				// The quotes that WifiManager puts around SSIDs are stripped so they match the
				// plain whitelist strings.
				String getSSID  = WiFiMgr.getConnectionInfo().getSSID().replaceAll("\"", "");

				// Already connected to a whitelisted SSID?
				for(int i =0; i < 5; i++) {

					if (null == WiFiMgr || !WiFiMgr.isWifiEnabled()) {
						return false;
					}

					Log.i("Receiver", "20140228 getSSID " + getSSID + ", AppSettings.m_strWifiWhiteList[i]" + AppSettings.m_strWifiWhiteList[i]);
					// Empty whitelist entries never match, even against an empty SSID.
					if (null != getSSID && getSSID.equals(AppSettings.m_strWifiWhiteList[i]) && 0 < AppSettings.m_strWifiWhiteList[i].length()) {
						Log.i("Receiver", "20140304 Same Wifi SSID");
						iNetCount++;
						Log.i("Receiver", "Whitelist true 1");
						return true;
					}
				}

				Log.i("Receiver", "20140228 iNetCount" + iNetCount);

				if (iNetCount == 0) {

					// Switch to a configured, whitelisted network that is in range
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < al.size(); j++) {

							// This checks the field wm, not the WiFiMgr argument. Either one being
							// null or disabled ends the search with false.
							if (null == wm || !wm.isWifiEnabled()) {
								return false;
							}

							String sysSSID = al.get(j).SSID.replaceAll("\"", "");

							Log.i("Receiver", "20140304 sysSSID = " + sysSSID + "(" + sysSSID.length() + "), " + AppSettings.m_strWifiWhiteList[i] + "(" + AppSettings.m_strWifiWhiteList[i].length() + ")");
							if (sysSSID.equals(AppSettings.m_strWifiWhiteList[i]) && 0 < AppSettings.m_strWifiWhiteList[i].length()) {
								for (int k = 0; k < al_conf.size(); k++) {

									String sysSSID_Conf = al_conf.get(k).SSID.replaceAll("\"", "");
									Log.i("Receiver", "getConfiguredNetworks = " + sysSSID_Conf);

									if (sysSSID_Conf.equals(sysSSID)) {

										// Networks weaker than -65 dBm are skipped. For example, a
										// level of -70 gives 70 > 65 and is only logged.
										if (0 - al.get(j).level > 65)
											Log.i("Receiver", "20140304 " + al.get(j).level);
										else {


											WifiConfiguration wfc = new WifiConfiguration();
											wfc.SSID = "\"".concat(sysSSID).concat("\"");
											wfc.status = WifiConfiguration.Status.DISABLED;
											wfc.priority = 40;

											if (al.get(j).capabilities.contains("WEP")) {
												Log.i("Receiver", "20140304 WEP");
												wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
												wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
												wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
												wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
												wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
												wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
												wfc.wepTxKeyIndex = 0;

											} else if (al.get(j).capabilities.contains("WPA") || al.get(j).capabilities.contains("WPA2")) {
												Log.i("Receiver", "20140304 WPA || WPA2");
												wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

												wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
												wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
												wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
												wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
											} else {
												Log.i("Receiver", "20140304 OPen");
												wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
												wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
												wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
												wfc.allowedAuthAlgorithms.clear();
												wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
												wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
											}

											// Only the already-configured network's id is enabled,
											// saved and reconnected. The first in-range match with
											// the usable signal wins.
											int idx = al_conf.get(k).networkId;
											if (-1 != idx){

												if(null != wm && wm.isWifiEnabled()) {
													if (WiFiMgr.enableNetwork(al_conf.get(k).networkId, true)) {

														WiFiMgr.saveConfiguration();
														WiFiMgr.reconnect();
														Log.i("Receiver", "wm.reconnect() 20140304 Change Wifi");
														Log.i("Receiver", "Whitelist true 2");
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if(m_iCallState[0]!=0 || m_iCallState[1]!=0) {
					Log.i("Receiver", "Whitelist flase 1");
					return false;
				}
			}

			Log.i("Receiver", "Whitelist flase 4");
		}
		catch (Exception e) {

		}
		return false;
	}

	// Weighted moving average of the last five Wi-Fi RSSI values
	public int getWiFiRSSI(int WiFiRSSI)
	{
		Log.d("Receiver", "getWiFiRSSI: " + WiFiRSSI);

		s_avg_lv[0] = s_avg_lv[1];
		s_avg_lv[1] = s_avg_lv[2];
		s_avg_lv[2] = s_avg_lv[3];
		s_avg_lv[3] = s_avg_lv[4];
		s_avg_lv[4] = WiFiRSSI;

		int average = ((1*s_avg_lv[0])+(2*s_avg_lv[1])+(3*s_avg_lv[2])+(5*s_avg_lv[3])+(8*s_avg_lv[4]))/(1+2+3+5+8);

		return average;
	}
}
