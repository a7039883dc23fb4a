/*
 * Keeps the program's settings in static fields and moves them between those fields and a private
 * SharedPreferences file. Exchange names every key once and runs in two modes: reading, when
 * GetSetting has put a snapshot of the file in m_mapStored, and writing, when Store has also
 * opened m_clsEditor. Sync decides key by key whether the field or the file wins, using
 * m_mapLoaded, the text each key had when last exchanged. Until a constructor opens the file, the
 * static initialiser leaves every field at its default. The class also builds the SIP stack setup,
 * picks the local address and the next server, and takes server-reported do-not-disturb and
 * forwarding state.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelrolix.app.R;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.ECallForwardType;
import com.pelrolix.common.EIntegratedDialType;
import com.pelrolix.common.EPreferredType;
import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.EDtmfType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings every part of the program reads. The values are static fields, loaded from the
 * "com.phonean.app_preferences" file that the settings screens bind to and written back by
 * SetSetting. Numbers are kept there as strings, as the Edit*Preference classes persist them.
 * Reading keeps a value the program changed since it was last read or written (the fallback
 * server, provisioned values, the handover state); writing keeps a value changed in the file
 * since then that the program did not change.
 */
public class AppSettings {
	private static final String TAG = "AppSettings";

	/**
	 * Exchange indexes this array with m_strWifiWhiteList's positions, so both arrays must keep
	 * the same length.
	 */
	public static final String[] STRWifiWhiteListKey = { "WhiteList1", "WhiteList2", "WhiteList3", "WhiteList4", "WhiteList5" };
	/**
	 * Exchange reads this key into m_strCall_b_tServer, the service URL used when no provisioned
	 * URL is set.
	 */
	public static final String STRCall_B_TKey = "Call_B_T_server";
	public static final String STRUsimInfoKey = "UsimInfo";
	public static final String STRWiFiMacAddressKey = "WiFiMacAddress";

	// keys of m_strServerAddress[0..9]
	private static final String[] STRServerAddressKey = { "SipServerIp", "SipServerIp_Backup",
		"SipServerIp_Sub1", "SipServerIp_Sub2", "SipServerIp_Sub3", "SipServerIp_Sub4",
		"SipServerIp_Sub5", "SipServerIp_Sub6", "SipServerIp_Sub7", "SipServerIp_Sub8" };

	// a change of these keys takes effect only with a new registration
	private static final String[] STRReregisterKey = { "UserId", "AuthId", "UserPassWord", "DisplayName",
		"SipServerIp", "SipServerIp_Backup", "SipServerIp_Sub1", "SipServerIp_Sub2", "SipServerIp_Sub3",
		"SipServerIp_Sub4", "SipServerIp_Sub5", "SipServerIp_Sub6", "SipServerIp_Sub7", "SipServerIp_Sub8",
		"SipServerPort", "CustomerSipServerPort", "Transport", "TLS", "SRTP",
		"use_wlan", "use_mobile", "LTEOnly", "use_whitelist",
		"WhiteList1", "WhiteList2", "WhiteList3", "WhiteList4", "WhiteList5",
		"UseProvisioning", "PorvisioningServer" };

	public static final int m_iVCC_WifiRSSI_DEFAUTL = 70;

	/**
	 * Set by the constructor. While it is null, GetSetting and Store return at once and Sync
	 * yields defaults. ResetSetting, restore, getString and GetSipSetup's DTMF lookup use it
	 * without a check, so they need a constructed instance first.
	 */
	public static SharedPreferences mSettings = null;
	public static PageAdvancedSettings mPreferenceScreen = null;
	// false while PageAdvancedSettings is open
	public static boolean m_bReceiveNotify = true;
	/**
	 * Needed by IsCustomPort and by the Wi-Fi part of getLocalIpAddress; while it is null there is
	 * no custom port and no Wi-Fi address.
	 */
	private static Context mContext = null;

	// set while SetSetting writes; null while values are read
	private static SharedPreferences.Editor m_clsEditor = null;
	// the file's content while it is read or written
	private static Map<String, ?> m_mapStored = Collections.emptyMap();
	// the text of each key as last read from or written to the file
	private static HashMap<String, String> m_mapLoaded = new HashMap<String, String>();

	// account and server
	public static String m_strUserId;
	/**
	 * When this is empty, GetSipSetup authenticates with m_strUserId instead.
	 */
	public static String m_strAuthId;
	public static String m_strUserPassWord;
	public static String m_strDisplayName;
	/**
	 * Slot i is read from STRServerAddressKey[i], so the two arrays must have the same length of
	 * ten. Empty slots are skipped when a server is chosen or retried.
	 */
	public static String[] m_strServerAddress = new String[10];
	// the server registered to; GetRetryDnsLookup moves it along m_strServerAddress
	public static String m_strSipServerIp = null;
	/**
	 * Kept as text as the list preference stores it; GetSipSetup parses it and uses 5060 when it
	 * is not a number.
	 */
	public static String m_strSipServerPort;
	public static String m_strCustomerSipServerPort;
	/**
	 * Recomputed by Exchange and GetSipSetup from m_strSipServerPort, so a value set here by hand
	 * does not last.
	 */
	public static boolean m_bCustmoerSipServerPort = false;
	public static String m_strTransport;
	public static String m_strTLS;
	public static String m_strUseSrtp;
	/**
	 * The codec number GetSipSetup moves to the front of its offer; a number outside that list
	 * leaves the order unchanged.
	 */
	public static int m_iCodecSeq;
	public static boolean m_bUseProvisioning;
	public static String m_strProvisioningServer;
	public static String m_strVoiceMessage;
	public static String m_strAccessCode0;
	public static String m_strPrefixCode0;
	public static String m_strPrefixCode1;
	public static String m_strPrefixCode2;
	public static String m_strPrefixCode3;
	public static String m_strPrefixCode4;
	public static String m_strPrefixCode5;
	public static String m_strPrefixCode6;
	public static String m_strPrefixCode7;
	public static String m_strPrefixCode8;
	public static String m_strPrefixCode9;

	// networks
	public static boolean m_bUseWLAN;
	public static boolean m_bUseMobile;
	public static boolean m_bUseWlanRegi = false;
	public static boolean m_bHandover;
	public static boolean m_bLTEOnly;
	public static boolean m_bUseWhiteList;
	public static String[] m_strWifiWhiteList = new String[5];
	public static boolean m_bWiFiLastState;

	// call types
	public static boolean m_bUsePreferredType;
	public static EPreferredType m_ePreferredType;
	public static boolean m_bUseIntegratedDialType;
	/**
	 * After each Exchange exactly one of these four flags is true, derived from the single
	 * IntegratedDialType choice.
	 */
	public static boolean m_bUseSIP;
	public static boolean m_bUseCallBack;
	public static boolean m_bUseCallThrough;
	public static boolean m_bUseVCC;
	public static String m_strSourceNum;
	public static String m_strCallThroughServerNum;
	public static String m_strVCC_WiFiRSSI;
	public static boolean m_bVCC_3GOnly;
	public static String m_strCall_b_tServer;

	// call options
	public static boolean m_bUsePhoneContactInterlockOnOff;
	public static boolean m_bUseAutoOnBroadcasting;
	public static boolean m_bUseAutoRejectCDMACall;
	public static boolean m_bUseAutoRejectSIPCall;
	public static boolean m_bUseSpeakerPhoneOnOff;
	public static boolean m_bDoNotDisturb;
	public static ECallForwardType m_eCallForwardType;
	public static String m_strCallForwardNumber;

	// notifications
	public static boolean m_bNotifyMissedCall;
	public static boolean m_bNotifySMSRecv;
	public static boolean m_bNotifySoundSMSRecv;
	public static boolean m_bNotifySIPRingVibrate;

	// voice engine
	public static int m_iHeadsetGain;
	public static boolean m_bVadEnable;
	public static int m_iVadMode;
	public static boolean m_bVadDisableDtx;
	public static boolean m_bNsEnable;
	public static int m_iNsMode;
	public static boolean m_bAgcEnable;
	public static int m_iAgcMode;
	public static boolean m_bEcEnable;
	public static int m_iEcMode;
	public static int m_iEcAesMode;
	public static int m_iEcAesAttn;
	public static int m_iAECMMode;
	public static boolean m_bCNGEnable;
	public static float m_fVolumeScaling;

	// lists, admin and lock
	public static int m_iScreenMaxCallLog;
	public static int m_iScreenMaxContacts;
	public static int m_iScreenMaxSMSBox;
	public static int m_iRestartSendTime;
	public static boolean m_bShowSIPLog;
	public static boolean m_bUseLockPreference;
	public static String m_strPreferenceLockPassword;

	// the dialog kept for a handover
	public static String[] m_strLocalCallTag = new String[2];
	public static String m_strRemoteCallTag;
	public static String m_strCall_Id;
	public static int m_iLocalSeq;
	public static int m_iRegiSeq;
	/**
	 * GetSipSetup passes this on only when handover or LTE-only is on; ReSetHandOver empties it
	 * with the rest of the kept dialog.
	 */
	public static String m_strChallenge;
	public static String m_strSrtpSendKey;

	// shown only
	public static String m_strAddress_IPv6 = null;
	/**
	 * Written by getLocalIpAddress whenever the Wi-Fi service reports a connection.
	 */
	public static String m_strWiFiMac = null;
	/**
	 * One element, filled by getUSIMInfo; it becomes empty when the line number cannot be read.
	 */
	public static String[] m_strPhoneNumber = { "" };

	static {
		// the defaults, until a context opens the file
		Exchange();
	}

	/**
	 * Opens the file and loads every field from it. Each later instance points the shared static
	 * state at its own context's file again.
	 */
	public AppSettings(Context context) {
		if (context != null) {
			// The application context is kept so that the static field is tied to the process
			// rather than to one activity.
			mContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
			mSettings = context.getSharedPreferences("com.phonean.app_preferences", Context.MODE_PRIVATE);
		}
		// With a null context this reloads from a file opened earlier, or does nothing if none
		// was.
		GetSetting();
	}

	public static SharedPreferences getSetsettings() {
		return mSettings;
	}

	/**
	 * Loads in reading mode: m_clsEditor stays null, so Exchange only assigns fields and updates
	 * m_mapLoaded.
	 */
	public void GetSetting() {
		synchronized (AppSettings.class) {
			if (mSettings == null)
				return;
			// The snapshot is what Sync compares against; it is emptied again so that a later
			// Exchange outside this lock cannot see stale file content.
			m_mapStored = mSettings.getAll();
			Exchange();
			m_mapStored = Collections.emptyMap();
		}
	}

	/**
	 * Writes every field; a field the program changed replaces the file's value, while a key
	 * changed only in the file keeps the file's value and is copied back into the field.
	 */
	public void SetSetting() {
		Store(true);
	}

	/** Writes every value to the file, or only the do-not-disturb and forwarding state. */
	private static void Store(boolean bAll) {
		synchronized (AppSettings.class) {
			if (mSettings == null)
				return;
			// The snapshot is taken before the editor opens, so Sync compares against the file as
			// it was when this write began.
			m_mapStored = mSettings.getAll();
			m_clsEditor = mSettings.edit();
			if (bAll)
				Exchange();
			else
				ExchangeDNDCallForward();
			// The editor is cleared before commit so that the static state is back in reading mode
			// whatever commit does.
			SharedPreferences.Editor clsEditor = m_clsEditor;
			m_clsEditor = null;
			m_mapStored = Collections.emptyMap();
			clsEditor.commit();
		}
	}

	/**
	 * Back to the defaults: the file is emptied and every value reloaded.
	 */
	public void ResetSetting() {
		synchronized (AppSettings.class) {
			// Emptying m_mapLoaded makes every key count as never read, so Sync takes the file's
			// value, now the default, for each field. Clearing the current server makes Exchange
			// pick the first listed one.
			mSettings.edit().clear().commit();
			m_mapLoaded.clear();
			m_strSipServerIp = null;
			GetSetting();
		}
	}

	/**
	 * Writes imported keys (name to text) back with the type the file keeps them in and reloads.
	 */
	public void restore(LinkedHashMap<?, ?> map) {
		synchronized (AppSettings.class) {
			Map<String, ?> mapStored = mSettings.getAll();
			SharedPreferences.Editor clsEditor = mSettings.edit();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				String strKey = String.valueOf(entry.getKey());
				String strValue = String.valueOf(entry.getValue());
				Object objStored = mapStored.get(strKey);
				// A key the file already holds as a Boolean stays a Boolean. An absent key becomes
				// a Boolean only for the exact texts "true" or "false", so "True" is stored as a
				// string.
				if (objStored instanceof Boolean || (objStored == null && (strValue.equals("true") || strValue.equals("false"))))
					clsEditor.putBoolean(strKey, Boolean.parseBoolean(strValue));
				else
					clsEditor.putString(strKey, strValue);
				// Dropping the key's last text makes the next read take the imported value even if
				// the program had changed the field.
				m_mapLoaded.remove(strKey);
				if (strKey.startsWith("SipServerIp"))
					m_strSipServerIp = null;
			}
			clsEditor.commit();
			GetSetting();
		}
	}

	public void AccountData_Restore(LinkedHashMap<?, ?> map) {
		restore(map);
	}

	/**
	 * Takes a change made in a settings screen. Returns true when it needs a new registration.
	 */
	public boolean sharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key comes from a cleared file; it changes nothing and asks for no new
		// registration.
		if (key == null)
			return false;

		synchronized (AppSettings.class) {
			// As in restore, the screen's new value must win over any change the program made to
			// the field.
			m_mapLoaded.remove(key);
			if (key.startsWith("SipServerIp"))
				m_strSipServerIp = null;
			GetSetting();
		}
		Log.v(TAG, "sharedPreferenceChanged(" + key + ")");

		// Do-not-disturb and forwarding changes go to the server at once through Receiver's
		// "subscribe" message, with the key as its text.
		if (key.equals("DoNotDisturb") || key.equals("CallForwardType") || key.equals("CallForwardNumber"))
			Receiver.getInstance().sendMessage("subscribe", key);

		// The key list is compared exactly, so a key that differs only in case does not start a
		// new registration.
		for (String strKey : STRReregisterKey) {
			if (strKey.equals(key))
				return true;
		}
		return false;
	}

	public String getString(String key, String def) {
		return mSettings.getString(key, def);
	}

	/**
	 * The gain is stored as text; 102 is used when no file is open or the text is not a number.
	 */
	public static int getEarGain() {
		if (mSettings == null)
			return 102;
		return ToInt(mSettings.getString("EarpieceGain", "102"), 102);
	}

	public static void setEarGain(int iVolume) {
		if (mSettings != null)
			mSettings.edit().putString("EarpieceGain", String.valueOf(iVolume)).commit();
	}

	/**
	 * Takes the do-not-disturb or forwarding state a server NOTIFY reports. Returns false for a
	 * report it can't use, so the NOTIFY is not answered.
	 */
	public static boolean setDNDCallForward(String strType, String strStatus, String strForwardType, String strForwardTo) {
		Log.v(TAG, "setDNDCallForward(" + strType + "," + strStatus + "," + strForwardType + "," + strForwardTo + ")");
		// strType and strStatus must not be null; the forwarding branches also read
		// strForwardType.
		if (strType.equalsIgnoreCase("DoNotDisturbEvent")) {
			if (!strStatus.equalsIgnoreCase("true") && !strStatus.equalsIgnoreCase("false"))
				return false;
			m_bDoNotDisturb = strStatus.equalsIgnoreCase("true");
			return true;
		}
		if (strType.equalsIgnoreCase("ForwardingEvent")) {
			if (strStatus.equalsIgnoreCase("true")) {
				if (!ECallForwardType.checkType(strForwardType))
					return false;
				m_eCallForwardType = ECallForwardType.valueOf(strForwardType);
				m_strCallForwardNumber = strForwardTo;
				return true;
			}
			// A "false" report naming a type other than the current one is still accepted,
			// returning true, but leaves the current forwarding on.
			if (strStatus.equalsIgnoreCase("false")) {
				// only the forwarding the server turned off ends
				if (strForwardType.length() == 0 || strForwardType.equals(m_eCallForwardType.name()))
					m_eCallForwardType = ECallForwardType.None;
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the do-not-disturb and forwarding state. Called only while the settings screen is closed.
	 */
	public static void updatePreference() {
		Store(false);
	}

	/**
	 * The next server to try after a failed registration: the first one after the current server in
	 * the list (going round) whose name resolves. The current server when there is none.
	 */
	public static String GetRetryDnsLookup(String[] arrServer) {
		// A null current server counts as empty, so the search then starts at slot 0.
		String strCurrent = (m_strSipServerIp == null) ? "" : m_strSipServerIp;
		int iStart = 0;

		// Example: list {"a","b","","d"} with current "b" sets iStart to 2. The search then tries
		// "", which is skipped, then "d", then "a". It returns the first of these that resolves.
		for (int i = 0; i < arrServer.length; i++) {
			if (strCurrent.equals(arrServer[i])) {
				iStart = i + 1;
				break;
			}
		}
		// Each slot is visited once, wrapping with the modulo; the current server is skipped
		// wherever it appears, so it is returned only when nothing else resolves.
		for (int i = 0; i < arrServer.length; i++) {
			String strServer = arrServer[(iStart + i) % arrServer.length];
			if (strServer == null || strServer.length() == 0 || strServer.equals(strCurrent))
				continue;
			try {
				// This is a blocking DNS lookup, so this method must not run on the main thread.
				InetAddress.getByName(strServer);
				Log.i(TAG, "GetRetryDnsLookup " + strCurrent + " -> " + strServer);
				return strServer;
			} catch (UnknownHostException e) {
				Log.w(TAG, "GetRetryDnsLookup " + strServer + " : " + e.getMessage());
			}
		}
		return strCurrent;
	}

	/**
	 * Fills the SIP stack setup from the settings.
	 */
	public void GetSipSetup(CSipStackSetup clsSetup) {
		clsSetup.m_strUserId = m_strUserId;
		// An empty auth id means the user id is used for authentication.
		clsSetup.m_strAuthUserId = (m_strAuthId.length() > 0) ? m_strAuthId : m_strUserId;
		clsSetup.m_strUserPassWord = m_strUserPassWord;
		clsSetup.m_strDisplayName = m_strDisplayName;
		clsSetup.m_strSmsId = m_strUserId;

		clsSetup.m_strSipServerIp = m_strSipServerIp;
		clsSetup.m_strSipDomain = m_strSipServerIp;
		clsSetup.m_strSmsDomain = m_strSipServerIp;
		// Refreshed here because the port list's text or the context may have changed since the
		// last Exchange.
		m_bCustmoerSipServerPort = IsCustomPort();
		clsSetup.m_iSipServerPort = ToInt(m_bCustmoerSipServerPort ? m_strCustomerSipServerPort : m_strSipServerPort, 5060);

		// Any transport text other than TLS or TCP, in any case, means UDP.
		if (m_strTransport.equalsIgnoreCase("TLS"))
			clsSetup.m_eProtocol = ESipProtocol.E_TLS;
		else if (m_strTransport.equalsIgnoreCase("TCP"))
			clsSetup.m_eProtocol = ESipProtocol.E_TCP;
		else
			clsSetup.m_eProtocol = ESipProtocol.E_UDP;
		clsSetup.m_strTLSMode = m_strTLS;

		// Only the exact texts "AES" and "ARIA" turn SRTP on. For any other text the setup's
		// existing SRTP mode is left as it was.
		clsSetup.m_bUseSrtp = m_strUseSrtp.equals("AES") || m_strUseSrtp.equals("ARIA");
		if (m_strUseSrtp.equals("ARIA"))
			clsSetup.m_strSRTPMode = "ARIA_CM_128_HMAC_SHA1_80";
		else if (m_strUseSrtp.equals("AES"))
			clsSetup.m_strSRTPMode = "AES_CM_128_HMAC_SHA1_80";

		// the chosen codec is offered first, the others keep their order
		int[] arrCodec = { 0, 8, 18 };
		// Walks from the end and swaps the chosen number one place forward each time it meets it,
		// moving it to the front. Example: 18 gives {0,18,8}, then {18,0,8}; 8 gives {8,0,18}; 0
		// or any unlisted number keeps {0,8,18}.
		for (int i = arrCodec.length - 1; i > 0; i--) {
			if (arrCodec[i] == m_iCodecSeq) {
				arrCodec[i] = arrCodec[i - 1];
				arrCodec[i - 1] = m_iCodecSeq;
			}
		}
		clsSetup.m_arrAudioCodec = arrCodec;

		try {
			// The type is read straight from the file by name. A name that is not an EDtmfType
			// constant leaves the setup's current DTMF type.
			clsSetup.m_eDtmfType = EDtmfType.valueOf(getString("DtmfType", "E_INFO"));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "DtmfType " + e.getMessage());
		}

		clsSetup.m_bDoNotDisturb = m_bDoNotDisturb;
		// ClientSlideForward is done here (Receiver), the other types by the server. Turned off,
		// the type last set stays, so the server is told which forwarding ends.
		if (m_eCallForwardType.getType() > ECallForwardType.ClientSlideForward.getType() && m_strCallForwardNumber.length() > 0) {
			// Only types numbered above ClientSlideForward, and with a non-empty number, are
			// handed to the stack.
			clsSetup.m_strCallForwardingType = m_eCallForwardType.name();
			clsSetup.m_strCallForwardingUserId = m_strCallForwardNumber;
			clsSetup.m_bCallForwarding = true;
		} else {
			clsSetup.m_bCallForwarding = false;
		}
		// The forwarding subscription is renewed on the same period as the registration.
		clsSetup.m_iCallForwardSubscribePeriod = clsSetup.m_iRegisterTimeout;

		// the challenge kept with a handed-over call authorises the first REGISTER after it
		if (m_bHandover || m_bLTEOnly)
			clsSetup.m_strChallenge = m_strChallenge;

		clsSetup.m_strLocalIp = getLocalIpAddress();
	}

	/**
	 * Pushes the settings into the running stack and voice engine, without a new registration.
	 */
	public void UpdateSipStackSetup() {
		// Without a running stack and its setup nothing is pushed; the values then take effect at
		// the next GetSipSetup.
		if (Receiver.mSipStack != null && Receiver.mSipStack.m_clsSetup != null) {
			GetSipSetup(Receiver.mSipStack.m_clsSetup);
			Receiver.getInstance().GetGipsSetup(this);
		}
	}

	public boolean IsUseGips() {
		return true;
	}

	/**
	 * The IPv4 address to register with: a private one first, else any; with LTE only, one on the
	 * mobile interface. Also notes the IPv6 address and the Wi-Fi MAC for the settings screen.
	 */
	public String getLocalIpAddress() {
		String strSiteLocal = null;
		String strAny = null;
		String strIPv6 = null;

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				// With LTE only, these two interface names are left out, so only other interfaces,
				// such as the mobile one, can supply an address.
				if (m_bLTEOnly && (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0")))
					continue;
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress())
						continue;
					String strAddress = inetAddress.getHostAddress();
					if (inetAddress instanceof Inet4Address) {
						// Only the first site-local and the first IPv4 address of any kind are
						// kept, in the order the interfaces are listed.
						if (strSiteLocal == null && inetAddress.isSiteLocalAddress())
							strSiteLocal = strAddress;
						if (strAny == null)
							strAny = strAddress;
					} else if (strIPv6 == null && !inetAddress.isLinkLocalAddress()) {
						// The scope suffix after '%' is cut off, so "x%wlan0" is noted as "x".
						int iScope = strAddress.indexOf('%');
						strIPv6 = (iScope < 0) ? strAddress : strAddress.substring(0, iScope);
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "getLocalIpAddress " + e.getMessage());
		}
		// Written on every call, including null when no suitable IPv6 address was seen.
		m_strAddress_IPv6 = strIPv6;

		if (mContext != null) {
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
			if (wifiInfo != null)
				m_strWiFiMac = wifiInfo.getMacAddress();
			// the address of the Wi-Fi link, as the device reports it
			int iWifiIp = (wifiInfo != null && !m_bLTEOnly) ? wifiInfo.getIpAddress() : 0;
			// The Wi-Fi service gives the address as an int with the first octet in the lowest
			// byte. For example, 0x0101A8C0 becomes 192.168.1.1. The unsigned shift keeps the top
			// byte from being sign-extended, and 0 means no Wi-Fi address.
			if (iWifiIp != 0)
				return (iWifiIp & 0xff) + "." + ((iWifiIp >> 8) & 0xff) + "." + ((iWifiIp >> 16) & 0xff) + "." + ((iWifiIp >>> 24) & 0xff);
		}

		// With LTE only, or with no site-local address, this returns the first IPv4 address seen,
		// which may be null.
		if (m_bLTEOnly || strSiteLocal == null)
			return strAny;
		return strSiteLocal;
	}

	public void getUSIMInfo(Context context) {
		// A missing phone-state permission raises SecurityException, which is logged and gives an
		// empty number.
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String strNumber = null;
		try {
			if (telManager != null)
				strNumber = telManager.getLine1Number();
		} catch (SecurityException e) {
			Log.e(TAG, "getUSIMInfo " + e.getMessage());
		}
		m_strPhoneNumber[0] = (strNumber == null) ? "" : strNumber;
	}

	/**
	 * Audio presets: 0 the voice processing as delivered, 1 all of it on, 2 all of it off.
	 */
	public void SetAudioProfile(int iNum) {
		// Profiles 0 and 1 switch every stage on, and 2 switches them off. Only 0 also resets the
		// modes, attenuation and volume scaling; 1 keeps the modes as they are.
		boolean bEnable = (iNum != 2);

		m_bVadEnable = bEnable;
		m_bNsEnable = bEnable;
		m_bAgcEnable = bEnable;
		m_bEcEnable = bEnable;
		m_bCNGEnable = bEnable;
		if (iNum == 0) {
			m_iVadMode = 0;
			m_bVadDisableDtx = true;
			m_iNsMode = 0;
			m_iAgcMode = 0;
			m_iEcMode = 0;
			m_iEcAesMode = 0;
			m_iEcAesAttn = 0;
			m_iAECMMode = 0;
			m_fVolumeScaling = 1.0f;
		}
		// Saves before applying, so Receiver's SetAudioParam reads the new values.
		SetSetting();
		Receiver.getInstance().SetAudioParam();
	}

	/**
	 * Forgets the dialog kept for a handover.
	 */
	public void ReSetHandOver() {
		// Setting the fields to empty makes them differ from their last stored text, so SetSetting
		// writes the empty values to the file.
		m_strLocalCallTag[0] = "";
		m_strLocalCallTag[1] = "";
		m_strRemoteCallTag = "";
		m_strCall_Id = "";
		m_iLocalSeq = 0;
		m_iRegiSeq = 0;
		m_strChallenge = "";
		m_strSrtpSendKey = "";
		SetSetting();
	}

	/**
	 * Reads every value from the file (m_clsEditor null) or writes it there (see Sync). Keys,
	 * defaults and types are named once, here.
	 */
	private static void Exchange() {
		// Field order matters only for the dial type, which reads the four call-type flags before
		// this method overwrites them.
		m_strUserId = Str("UserId", "", m_strUserId);
		m_strAuthId = Str("AuthId", "", m_strAuthId);
		m_strUserPassWord = Str("UserPassWord", "", m_strUserPassWord);
		m_strDisplayName = Str("DisplayName", "", m_strDisplayName);
		// Index i of the key array goes with slot i of the address array.
		for (int i = 0; i < m_strServerAddress.length; i++)
			m_strServerAddress[i] = Str(STRServerAddressKey[i], "", m_strServerAddress[i]);
		m_strSipServerPort = Str("SipServerPort", "5060", m_strSipServerPort);
		m_strCustomerSipServerPort = Str("CustomerSipServerPort", "", m_strCustomerSipServerPort);
		m_strTransport = Str("Transport", "UDP", m_strTransport);
		m_strTLS = Str("TLS", "AES_ECC", m_strTLS);
		m_strUseSrtp = Str("SRTP", "None", m_strUseSrtp);
		m_iCodecSeq = Int("CodecSeq", 18, m_iCodecSeq);
		m_bUseProvisioning = Bool("UseProvisioning", false, m_bUseProvisioning);
		m_strProvisioningServer = Str("PorvisioningServer", "", m_strProvisioningServer);
		m_strVoiceMessage = Str("dn_voice_message", "", m_strVoiceMessage);
		m_strAccessCode0 = Str("setAccess_Code0", "", m_strAccessCode0);
		m_strPrefixCode0 = Str("setPrefix_Code0", "", m_strPrefixCode0);
		m_strPrefixCode1 = Str("setPrefix_Code1", "", m_strPrefixCode1);
		m_strPrefixCode2 = Str("setPrefix_Code2", "", m_strPrefixCode2);
		m_strPrefixCode3 = Str("setPrefix_Code3", "", m_strPrefixCode3);
		m_strPrefixCode4 = Str("setPrefix_Code4", "", m_strPrefixCode4);
		m_strPrefixCode5 = Str("setPrefix_Code5", "", m_strPrefixCode5);
		m_strPrefixCode6 = Str("setPrefix_Code6", "", m_strPrefixCode6);
		m_strPrefixCode7 = Str("setPrefix_Code7", "", m_strPrefixCode7);
		m_strPrefixCode8 = Str("setPrefix_Code8", "", m_strPrefixCode8);
		m_strPrefixCode9 = Str("setPrefix_Code9", "", m_strPrefixCode9);

		m_bUseWLAN = Bool("use_wlan", true, m_bUseWLAN);
		m_bUseMobile = Bool("use_mobile", false, m_bUseMobile);
		m_bHandover = Bool("Use_Handover", false, m_bHandover);
		m_bLTEOnly = Bool("LTEOnly", false, m_bLTEOnly);
		m_bUseWhiteList = Bool("use_whitelist", false, m_bUseWhiteList);
		for (int i = 0; i < m_strWifiWhiteList.length; i++)
			m_strWifiWhiteList[i] = Str(STRWifiWhiteListKey[i], "", m_strWifiWhiteList[i]);
		m_bWiFiLastState = Bool("WiFiState", false, m_bWiFiLastState);

		m_bUsePreferredType = Bool("use_PreferredType", true, m_bUsePreferredType);
		m_ePreferredType = Choice("PreferredType", EPreferredType.E_GeneralCall_Only, m_ePreferredType);
		m_bUseIntegratedDialType = Bool("use_IntegratedDialType", true, m_bUseIntegratedDialType);
		// The default passed as the current value is taken from the flags. A flag the program set
		// since the last exchange thus changes the dial type, and the four flags then become
		// consistent from that one choice.
		EIntegratedDialType eDialType = Choice("IntegratedDialType", EIntegratedDialType.E_IntegratedDial_Sip,
				m_bUseCallBack ? EIntegratedDialType.E_IntegratedDial_CallBack
				: m_bUseCallThrough ? EIntegratedDialType.E_IntegratedDial_CallThrough
				: m_bUseVCC ? EIntegratedDialType.E_IntegratedDial_VCC
				: EIntegratedDialType.E_IntegratedDial_Sip);
		m_bUseSIP = (eDialType == EIntegratedDialType.E_IntegratedDial_Sip);
		m_bUseCallBack = (eDialType == EIntegratedDialType.E_IntegratedDial_CallBack);
		m_bUseCallThrough = (eDialType == EIntegratedDialType.E_IntegratedDial_CallThrough);
		m_bUseVCC = (eDialType == EIntegratedDialType.E_IntegratedDial_VCC);
		m_strSourceNum = Str("callback_sourcenum", "", m_strSourceNum);
		m_strCallThroughServerNum = Str("callthrough_servercallnum", "", m_strCallThroughServerNum);
		m_strVCC_WiFiRSSI = Str("VCC_WiFi_RSSI", "", m_strVCC_WiFiRSSI);
		m_bVCC_3GOnly = Bool("VCC_3GOnly", true, m_bVCC_3GOnly);
		m_strCall_b_tServer = Str(STRCall_B_TKey, "", m_strCall_b_tServer);

		m_bUsePhoneContactInterlockOnOff = Bool("settings_phone_contact_interlock", true, m_bUsePhoneContactInterlockOnOff);
		m_bUseAutoOnBroadcasting = Bool("auto_on_broadcasting", true, m_bUseAutoOnBroadcasting);
		m_bUseAutoRejectCDMACall = Bool("auto_reject_CDMAcall", true, m_bUseAutoRejectCDMACall);
		m_bUseAutoRejectSIPCall = Bool("auto_reject_SIPcall", true, m_bUseAutoRejectSIPCall);
		m_bUseSpeakerPhoneOnOff = Bool("SpeakerPhone_OnOff", true, m_bUseSpeakerPhoneOnOff);
		// Shared with Store(false), so the do-not-disturb and forwarding keys keep one definition.
		ExchangeDNDCallForward();

		m_bNotifyMissedCall = Bool("notify_missedcall", true, m_bNotifyMissedCall);
		m_bNotifySMSRecv = Bool("notify_smsrecv", true, m_bNotifySMSRecv);
		m_bNotifySoundSMSRecv = Bool("notifysound_smsrecv", true, m_bNotifySoundSMSRecv);
		m_bNotifySIPRingVibrate = Bool("notify_sipringvibrate", true, m_bNotifySIPRingVibrate);

		m_iHeadsetGain = Int("HeadsetGain", 102, m_iHeadsetGain);
		m_bVadEnable = Bool("VadEnable", true, m_bVadEnable);
		m_iVadMode = Int("VadMode", 0, m_iVadMode);
		m_bVadDisableDtx = Bool("VadDisableDtx", true, m_bVadDisableDtx);
		m_bNsEnable = Bool("NsEnable", true, m_bNsEnable);
		m_iNsMode = Int("NsMode", 0, m_iNsMode);
		m_bAgcEnable = Bool("AgcEnable", true, m_bAgcEnable);
		m_iAgcMode = Int("AgcMode", 0, m_iAgcMode);
		m_bEcEnable = Bool("EcEnable", true, m_bEcEnable);
		m_iEcMode = Int("EcMode", 0, m_iEcMode);
		m_iEcAesMode = Int("EcAesMode", 0, m_iEcAesMode);
		m_iEcAesAttn = Int("EcAesAttn", 0, m_iEcAesAttn);
		m_iAECMMode = Int("AECMMode", 0, m_iAECMMode);
		m_bCNGEnable = Bool("CNGEnable", true, m_bCNGEnable);
		m_fVolumeScaling = Float("VolumeScaling", 1.0f, m_fVolumeScaling);

		m_iScreenMaxCallLog = Int("ScreenMaxCallLog", 100, m_iScreenMaxCallLog);
		m_iScreenMaxContacts = Int("ScreenMaxContacts", 1000, m_iScreenMaxContacts);
		m_iScreenMaxSMSBox = Int("ScreenMaxSMSBox", 100, m_iScreenMaxSMSBox);
		m_iRestartSendTime = Int("RestartSendTime", 1000, m_iRestartSendTime);
		m_bShowSIPLog = Bool("ShowSIPLog", false, m_bShowSIPLog);
		m_bUseLockPreference = Bool("UseLockPreference", false, m_bUseLockPreference);
		m_strPreferenceLockPassword = Str("PrefLockPWD", "", m_strPreferenceLockPassword);

		m_strLocalCallTag[0] = Str("LocalCallTag", "", m_strLocalCallTag[0]);
		m_strLocalCallTag[1] = Str("LocalCallTag2", "", m_strLocalCallTag[1]);
		m_strRemoteCallTag = Str("RemoteCallTag", "", m_strRemoteCallTag);
		m_strCall_Id = Str("Call_Id", "", m_strCall_Id);
		m_iLocalSeq = Int("LocalSeq", 0, m_iLocalSeq);
		m_iRegiSeq = Int("RegiSeq", 0, m_iRegiSeq);
		m_strChallenge = Str("Challenge", "", m_strChallenge);
		m_strSrtpSendKey = Str("SrtpSendKey", "", m_strSrtpSendKey);

		// the port list's custom entry means CustomerSipServerPort
		m_bCustmoerSipServerPort = IsCustomPort();
		// the server in use stays while it is still listed, else the first one listed
		boolean bListed = false;
		// An empty current server never counts as listed. A server removed from the list, or a
		// null current server at start-up, falls back to the first non-empty slot, or to "" when
		// all slots are empty.
		for (String strServer : m_strServerAddress) {
			if (strServer.length() > 0 && strServer.equals(m_strSipServerIp))
				bListed = true;
		}
		if (!bListed) {
			m_strSipServerIp = "";
			for (String strServer : m_strServerAddress) {
				if (strServer.length() > 0) {
					m_strSipServerIp = strServer;
					break;
				}
			}
		}
	}

	private static void ExchangeDNDCallForward() {
		// The forwarding type is stored by its enum name; a name that is not a constant reads as
		// None.
		m_bDoNotDisturb = Bool("DoNotDisturb", false, m_bDoNotDisturb);
		m_eCallForwardType = Choice("CallForwardType", ECallForwardType.None, m_eCallForwardType);
		m_strCallForwardNumber = Str("CallForwardNumber", "", m_strCallForwardNumber);
	}

	/**
	 * The value of a key: the field's, if the program changed the field since the key was last
	 * read or written (or while writing, the key was never read), else the file's.
	 */
	private static String Sync(String strKey, String strDefault, String strCurrent) {
		// An absent key counts as its default text, so a key missing from the file is written with
		// the field's value or the default.
		Object objStored = m_mapStored.get(strKey);
		String strStored = (objStored == null) ? strDefault : String.valueOf(objStored);
		if (mSettings == null)
			return strStored;

		// Example: a field last exchanged as "a" and now "b" counts as changed. A write stores
		// "b". A read keeps "b" in the field but records the file's text, so the field stays ahead
		// until it is written. An unchanged field follows the file.
		String strLoaded = m_mapLoaded.get(strKey);
		// A key with no recorded text counts as unchanged when reading, so the file wins, and as
		// changed when writing, so the field wins.
		boolean bChanged = (strLoaded == null) ? (m_clsEditor != null) : !strCurrent.equals(strLoaded);
		if (bChanged && m_clsEditor != null) {
			m_mapLoaded.put(strKey, strCurrent);
			return strCurrent;
		}
		// Recording the file's text lets a later external change to the file be seen as a file
		// change rather than as a program change.
		m_mapLoaded.put(strKey, strStored);
		return bChanged ? strCurrent : strStored;
	}

	private static String Str(String strKey, String strDefault, String strCurrent) {
		// A null field counts as the default, so a string field never stays null after an exchange
		// with an open file.
		String strValue = Sync(strKey, strDefault, (strCurrent == null) ? strDefault : strCurrent);
		if (m_clsEditor != null)
			m_clsEditor.putString(strKey, strValue);
		return strValue;
	}

	private static boolean Bool(String strKey, boolean bDefault, boolean bCurrent) {
		// A Boolean read from the file arrives as "true" or "false", which parses back to the same
		// value.
		boolean bValue = Boolean.parseBoolean(Sync(strKey, String.valueOf(bDefault), String.valueOf(bCurrent)));
		if (m_clsEditor != null)
			m_clsEditor.putBoolean(strKey, bValue);
		return bValue;
	}

	private static int Int(String strKey, int iDefault, int iCurrent) {
		// Numbers go through Str, so they are stored as strings. Text that does not parse gives
		// the default in the field, but the bad text stays in the file.
		return ToInt(Str(strKey, String.valueOf(iDefault), String.valueOf(iCurrent)), iDefault);
	}

	private static float Float(String strKey, float fDefault, float fCurrent) {
		try {
			// Same as Int: stored as text, with the default used when the text is not a number.
			return java.lang.Float.parseFloat(Str(strKey, String.valueOf(fDefault), String.valueOf(fCurrent)).trim());
		} catch (NumberFormatException e) {
			return fDefault;
		}
	}

	private static <E extends Enum<E>> E Choice(String strKey, E eDefault, E eCurrent) {
		// The enum is stored by name. A name the enum does not have gives the default in the
		// field.
		String strValue = Str(strKey, eDefault.name(), (eCurrent == null) ? null : eCurrent.name());
		try {
			return Enum.valueOf(eDefault.getDeclaringClass(), strValue);
		} catch (IllegalArgumentException e) {
			return eDefault;
		}
	}

	private static int ToInt(String strValue, int iDefault) {
		try {
			// Leading and trailing spaces are ignored; strValue must not be null.
			return Integer.parseInt(strValue.trim());
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	private static boolean IsCustomPort() {
		// The port list marks its custom entry with the customport resource text, so the
		// comparison uses whatever that text is.
		return mContext != null && m_strSipServerPort.equals(mContext.getString(R.string.customport));
	}
}
