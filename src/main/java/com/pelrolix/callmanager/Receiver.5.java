package com.pelrolix.callmanager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.ECallForwardType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import java.util.Date;
import java.util.regex.Pattern;

public class Receiver extends BroadcastReceiver {
	public Context mContext;
	public static SipStack mSipStack = null;
	public static CGipsFactory m_clsGipsFactory = null;
	public static boolean bOutgoing = false;
	public static CallStateEvent mCallStateEvent = null;
	public static boolean m_bLogin = false;
	public static boolean m_bTobeClose = false;
	private Object mCallStateLock;
	public static ConnectivityManager connectivity = null;
	public static boolean m_bClearCall = false;
	public static int m_iLTEOnly_delay = 0;
	public String[] m_strDisplayName;
	public String[] m_strCaller;
	public String[] m_strCaller2;
	public String[] m_strCallee;
	public int[] m_iCallID;
	public int[] m_iSipStatusCode;
	public int[] m_iCallType;
	public int[] m_iOldCallType;
	public int m_CurrentRingMode;
	public int m_CurrentRingVolume;
	public boolean m_TelephoneRingFlag;
	public int[] m_iCallState;
	public int[] m_iCallEndReason;
	public long[] m_lRowId;
	public AppSettings mAppSetting;
	WifiManager wm;
	public boolean m_AlertFlagCheck;
	public int mPhoneState;
	public AudioManager Audiomanager;
	public int m_iRejectCall;
	public boolean m_bHandoverCall;
	public boolean m_bLTEHandoverMode;
	public boolean m_bStartCall;
	public boolean m_bStartMobileCall;
	public int iCount;
	boolean mRequireBusyTone;
	private Thread newThrd;
	public boolean bWifi_Scan;

	public void onState(int state, int callID, String strDisplayName,
			String strRemote, int iStatusCode, int iCallType) {

		Log.v("Receiver", "--> onState(state=" + state + ", displayname="
				+ strDisplayName + ")" + " m_iCallState[0]=" + m_iCallState[0]
				+ ", m_iCallState[1]=" + m_iCallState[1] + " onState(callID="
				+ callID + ", strRemote=" + strRemote + ", iStatusCode="
				+ iStatusCode + ")");

		// The per-call arrays below are indexed by callID, which must be 0 or 1; any other value
		// throws ArrayIndexOutOfBoundsException.
		if (mContext == null || mSipStack == null) {
			return;
		}

		Log.i("Receiver", "m_strCaller[callID]" + m_strCaller[callID]
				+ ", m_strCaller2[callID]" + m_strCaller2[callID]
				+ ", m_strCallee[callID]" + m_strCallee[callID]
				+ ", strRemote" + strRemote);

		// This local variable hides the static connectivity field, which is left unchanged.
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity == null)
			return;

		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mobile_hipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// State 5 (logged as a re-INVITE) only refreshes caller info and never reaches the switch
		// below, so m_iCallState[callID] keeps its previous value.
		if (state == 5) {
			Log.i("Receiver", "born isertCall UA_STATE_REINVITE_CALL");
			
			if (!(strDisplayName == null && strRemote.equals(m_strCaller[callID]))) {
				m_strDisplayName[callID] = strDisplayName;
			}

			m_strCaller[callID] = strRemote;
			m_strCaller2[callID] = strRemote;
			// A re-INVITE makes the remote party the caller, so any earlier callee is cleared.
			m_strCallee[callID] = null;

			m_bTobeClose = false;
			CallStateEvent(callID, "UpdateCallerInfo");
			moveTop(strDisplayName, strRemote, callID, "");
			
			/* If the call runs over the mobile network, set the m_bStartMobileCall flag */
			if (mobile != null && (mobile.isConnected() || mobile_hipri.isConnected())
					&& mSipStack.m_clsSetup.m_strLocalIp.equals(mSipStack.getMobileIPAddress())) {
				m_bStartMobileCall = true;
				Log.i("Receiver", "m_bStartMobileCall 0 == " + m_bStartMobileCall);
			}
			InOutCallType();

		} else {
			if (state == 3) {
				Log.d("Receiver", "onState: SipUserAgent.UA_STATE_INCALL ");

				if (mobile != null && (mobile.isConnected() || mobile_hipri.isConnected())) {
					if (mSipStack.m_clsSetup.m_strLocalIp.equals(mSipStack.getMobileIPAddress())) {
						Log.i("Receiver", "mSipStack.m_clsSetup.m_strLocalIp = " + mSipStack.m_clsSetup.m_strLocalIp);
						m_bStartMobileCall = true;
						Log.i("Receiver", "m_bStartMobileCall 1 == " + m_bStartMobileCall);
					}
				}

				int iNumType = mSipStack.isNumeric(strRemote);
				Log.i("Receiver", "born 20131011 iNumType 3= " + iNumType + ", strNumber = " + strRemote);

				// Strip the access code prefix from the remote number
				if (strRemote.startsWith(AppSettings.m_strAccessCode0)
						&& (strRemote.length() - AppSettings.m_strAccessCode0.length()) > 6 && iNumType != 1) {
					// Reached only when the number starts with the access code, more than six
					// characters follow it, and iNumType is not 1. For example, code "9" with
					// "901012345678" leaves 11 characters and becomes "01012345678".
					Log.i("Receiver", "strNumber = " + strRemote);
					// The access code is compiled as a regular expression, and replaceFirst
					// removes its first match.
					Pattern p = Pattern.compile(AppSettings.m_strAccessCode0);
					strRemote = p.matcher(strRemote).replaceFirst("");
					Log.i("Receiver", "ReplaceFirst strNumber = " + strRemote);
				}

				Log.i("Receiver", "11 m_strCaller[callID]" + m_strCaller[callID]
						+ ", m_strCaller2[callID]" + m_strCaller2[callID]
						+ ", m_strCallee[callID]" + m_strCallee[callID]
						+ ", strRemote" + strRemote);

				// The display name is kept when the update carries no name for the same remote
				// number; otherwise it is replaced, even by null.
				if (!(strDisplayName == null && strRemote.equals(m_strCaller[callID]))) {
					m_strDisplayName[callID] = strDisplayName;
					m_strCallee[callID] = strRemote;
				}

				m_strCaller[callID] = strRemote;
				m_strCaller2[callID] = strRemote;

					// The ringer mode and voice-call volume are snapshotted while a mobile call
					// rings; m_TelephoneRingFlag marks that a snapshot exists and is cleared when
					// the slot goes idle.
					if (mPhoneState == TelephonyManager.CALL_STATE_RINGING	&& !AppSettings.m_bUseAutoRejectSIPCall) {
					Log.i("Receiver", "born 0077 !AppSettings.m_bUseAutoRejectSIPCall -2");

					if (this.Audiomanager == null) {
						this.Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					}

					m_CurrentRingMode = Audiomanager.getRingerMode();
					m_CurrentRingVolume = Audiomanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

					Log.i("Receiver", "1. setRingerMoe = RINGER_MODE_SILENT");
					m_TelephoneRingFlag = true;
				}
			}

			// Only a change of state is handled. A repeated report of the same state for the same
			// slot does nothing beyond the caller-info updates above.
			if (m_iCallState[callID] != state) {
				// The end reason is reset on every non-idle transition, so a reason set earlier
				// survives only into the transition to 0.
				if (state != 0) {
					m_iCallEndReason[callID] = -1;
				}
				
				// The state write is locked because other code reads m_iCallState for both slots.
				synchronized (mCallStateLock) {
					m_iCallState[callID] = state;
				}

				switch (state) {
				case 0: {
					// A SIP 480 end status records a history row for the callee and resets the
					// reject counter.
					if (iStatusCode == 480) {
						m_iRejectCall = 0;
						Date dtDate = new Date();
						Log.v("Receiver", "insertCalls 2 m_strCallOrg[iCallID] = "
								+ getInstance().m_strCallOrg[callID]);
						Log.v("Receiver", "insertCalls 2 m_strCallOrg[iCallID] = "
								+ getInstance().m_strDisplayName[callID]);

						Log.i("Receiver", "20141121 (3) insertcalls");
						m_lRowId[callID] = DatabaseManager.engine(null)
								.insertCalls(m_strCallee[callID],
										m_strDisplayName[callID],
										dtDate,
										0L,
										2,
										0, "", 0,
										"", GetCallStrKey(callID));
					}

					Log.i("Receiver", "20151207 m_lRowId = " + m_lRowId[callID]);
					m_AlertFlagCheck = false;

					m_iSipStatusCode[callID] = iStatusCode;

					Log.i("Receiver", "born 20131128 iStatusCode == " + iStatusCode);
					Log.v("Receiver", "[IDLE] m_strUserId=\"" + mSipStack.m_clsSetup.m_strUserId + "\"");

					// Work done once the phone is fully idle runs only when both call slots are in
					// state 0.
					if (m_iCallState[0] == 0
							&& m_iCallState[1] == 0) {
						broadcastCallStateChanged("IDLE", null);

						if (mSipStack != null && mSipStack.m_clsSetup != null) {
							if (AppSettings.m_strTransport.equals("TLS")) {
								onReceiverText(
										2,
										mContext.getResources().getString(R.string.state_idle)
										+ "(" + mSipStack.m_clsSetup.m_strUserId + ")",
										R.drawable.sym_presence_available_tls, 0L);
							} else {
								onReceiverText(
										2,
										mContext.getResources().getString(R.string.state_idle)
										+ "(" + mSipStack.m_clsSetup.m_strUserId + ")",
										R.drawable.sym_presence_available, 0L);
							}
						}

						if (this.Audiomanager == null) {
							this.Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						}

						this.iCount = 0;

						// While the scan thread exists, scanning is stopped and the five averaging
						// slots are reset to 50.
						if (newThrd != null)
						{
							this.bWifi_Scan = false;
							Log.i("Receiver", "bWifi_Scan = false; 4");
							WiFi_RSSI_Scan(false, getDefaultRSSI());
		
							for (int i = 0; i < 5; i++) {
								Receiver.getInstance().s_avg_lv[i] = 50;
							}
						}

						/* Outgoing VCC call while a mobile call is off-hook: restart the Wi-Fi RSSI scan */
						if (AppSettings.m_bUseIntegratedDialType && AppSettings.m_bUseVCC &&
								bOutgoing && mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK && !AppSettings.m_bVCC_3GOnly)
						{
							this.bWifi_Scan = true;
							// The restarted scan uses a threshold 12 below the default, e.g. 48
							// when getDefaultRSSI returns 60.
							WiFi_RSSI_Scan(true, getDefaultRSSI() - 12);
						}
						else if (bOutgoing && mPhoneState == TelephonyManager.CALL_STATE_IDLE) {
							// bOutgoing is cleared only when no mobile call is in progress.
							bOutgoing = false;
						}
						
						if (m_bStartMobileCall) {
							Log.i("Receiver", "IDLE m_bStartMobileCall 2 == true -> false ");
							m_bStartMobileCall = false;
						}

						// The delay counter is reset only once it has gone above 1.
						if (m_iLTEOnly_delay > 1) m_iLTEOnly_delay = 0;

						// The handover flag is carried into m_bLTEHandoverMode before it is
						// cleared, so the next call still sees that a handover happened.
						if (m_bHandoverCall) {
							m_bLTEHandoverMode = m_bHandoverCall;
							Log.i("Receiver", "20150528 m_bLTEHandoverMode 1 "
									+ m_bLTEHandoverMode);

							m_bHandoverCall = false;
							Log.i("Receiver", "20140930 m_bHandoverCall == false 2");
							
							if (engine() != null) {
								Log.i("Receiver", "20150625 mAppSetting.ReSetHandOver()");
								mAppSetting.ReSetHandOver();
							}
						}

						if (m_bStartCall) {
							m_bStartCall = false;
						}

						if (m_bStartMobileCall) {
							Log.i("Receiver", "IDLE m_bStartMobileCall 2-1 == true -> false ");
							m_bStartMobileCall = false;
						}
					}

					// Reconnect Wi-Fi when it is available but not connected
					if (wm != null && wifi != null && wifi.isAvailable() && wm.isWifiEnabled()
						&& (wifi.isAvailable()==true && wifi.isConnected()==false || wm.getConnectionInfo().getSSID()==null))
					{
						wm.reconnect();
						wm.startScan();
						Log.i("Receiver", "BORN wm.reconnect() && startScan() ");
					}
					
					// Stop forcing traffic over the mobile interface
					if (AppSettings.m_bHandover && !AppSettings.m_bLTEOnly) {
						Log.i("Receiver", "20151110 stop forceMobileConnectionForAddress 11");
						forceMobileConnectionForAddress(mContext, "","stop");
					}

					// State of the other call
					int nStateCallID;

					// With two slots, the other call is always the index that is not callID.
					if (callID == 0)
						nStateCallID = 1;
					else
						nStateCallID = 0;

					int nState = getStateMode(nStateCallID);

					// If the other call is active (3) or in state 9, it is brought to the front
					// and no busy tone is played for the ended call.
					if (nState == 3 || nState == 9) {
						// Acquire wake lock
						sendMessage("initWakeLock", "");

						if (nStateCallID == 1)
							moveTop(nStateCallID);
						
						mRequireBusyTone = false;
					}
					
					// Tones are left running while the other slot is dialing (2), so its ringback
					// continues.
					if (nState != 2) {
						stopRingbackTone();
					
						stopRingtone();
						Log.i("Receiver", "mRequireBusyTone = " + mRequireBusyTone);
						
						if (mRequireBusyTone)
							playBusyTone();
					}
					
					// Conference mode is cleared only when both slots are idle.
					if (nState == 0) {
						int nState0 = getStateMode(0);
						int nState1 = getStateMode(1);

						if (nState0 == 0 && nState1 == 0)
							mSipStack.m_bConferenceMode = false;
					}

					if (m_TelephoneRingFlag) {
						Log.i("Receiver", "2. setRingerMoe = " + m_CurrentRingMode);
						Log.i("Receiver", "born m_CurrentRingVolume 111 = " + m_CurrentRingVolume );
						m_TelephoneRingFlag = false;
					}

					sendMessage("releaseWakeLock", "");
					// Setting the slot's call id to -1 and clearing both SRTP flags frees this
					// slot for the next call.
					m_iCallID[callID] = -1;
					m_bLogin = true;
					mSipStack.m_bCommand = false;
					m_bClearCall = false;
					mSipStack.m_clsSetup.m_bEnableSRTPSend[callID] = false;
					mSipStack.m_clsSetup.m_bEnableSRTPRecv[callID] = false;
					CallStateEvent(callID, "UpdateCallerInfo");
				}
					break;
				case 1: {
					Log.v("Receiver", "prinelio SipUserAgent.UA_STATE_INCOMING_CALL, iCallType=" + iCallType + ", mCallStateEvent="+ mCallStateEvent);
					m_AlertFlagCheck = true;

					// Types 3 and 4 are kept in m_iOldCallType but stored as 0 in m_iCallType. Any
					// other type is refused with SIP 488 while mCallStateEvent or the page timer
					// is active, and break skips ringing entirely.
					if (iCallType != 3 && iCallType != 4) {
						m_iOldCallType[callID] = iCallType;
						m_iCallType[callID] = iCallType;
						Log.e("Receiver", "RecvRequest lege recvcall iCallType222222 == " + iCallType);

						if (mCallStateEvent != null || PageCallControl.m_cOpenTimer != null) {
							mSipStack.m_clsSipStack.GetDialogManager().DenyCall(callID, 488);
							break;
						}
					} else {
						m_iOldCallType[callID] = iCallType;
						m_iCallType[callID] = 0;
					}

					if (AppSettings.m_strTransport.equals("TLS")) {
						onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_incomingcall), R.drawable.sym_presence_available_tls, callID);
					} else {
						onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_incomingcall), R.drawable.sym_presence_available, callID);
					}

					// Call forwarding
					SharedPreferences settings = mContext.getSharedPreferences("com.phonean.app_preferences", Context.MODE_PRIVATE);
					// The stored name must exactly match an ECallForwardType constant; valueOf
					// throws IllegalArgumentException otherwise.
					ECallForwardType eType = ECallForwardType.valueOf(settings.getString("CallForwardType", "None"));

					// Forwarding happens only with a non-empty number, and break then skips the
					// wake lock, ringing and rejection steps.
					if (eType == ECallForwardType.ClientSlideForward) {
						String strCallForwardNumber = settings.getString("CallForwardNumber", "");
						if (strCallForwardNumber.length() > 0) {
							engine(mContext).forwardCall(strCallForwardNumber);
							break;
						}
					}

					// Type 1 calls without auto-on broadcasting are brought to the front but get
					// no wake lock and no music pause.
					if (iCallType == 1 && !AppSettings.m_bUseAutoOnBroadcasting) {
						moveTop(strDisplayName, strRemote, callID, "");
						mRequireBusyTone = true;
						
						break;
					}

					// Acquire wake lock
					sendMessage("initWakeLock", "");
					moveTop(strDisplayName, strRemote, callID, "");
					mRequireBusyTone = true;

					pauseMusicPlay();

					Log.e("Receiver","CALL_STATE_RINGING Receiver.getInstance().stopRingtone() == " + mPhoneState);
					// A mobile call is ringing or active: reject the SIP call
                    if (mPhoneState == TelephonyManager.CALL_STATE_RINGING
                            || mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK)
					{
						// The SIP call is rejected whenever a mobile call rings or is off-hook;
						// m_bUseAutoRejectSIPCall only adds a log line here.
						if(AppSettings.m_bUseAutoRejectSIPCall)
							Log.i("Receiver","born m_bUseAutoRejectSIPCall 1");

						m_iRejectCall++;
						Date dtDate = new Date();
						m_strCaller[callID] = strRemote;
						m_strCaller2[callID] = strRemote;
						Log.v("Receiver", "insertCalls 1 m_strCallOrg[iCallID] = "
								+ getInstance().m_strCallOrg[callID]);
						Log.v("Receiver", "insertCalls 1 m_strCallOrg[iCallID] = "
								+ getInstance().m_strDisplayName[callID]);

						Log.i("Receiver", "20141121 (2) insertcalls");
						m_lRowId[callID] = DatabaseManager.engine(null)
								.insertCalls(strRemote,
										m_strDisplayName[callID], dtDate, 0L,
										4, 1, "", 0,
										"", GetCallStrKey(callID));

						moveTop(strDisplayName, strRemote, callID, "");

						mRequireBusyTone = true;
						mSipStack.m_clsSipStack.GetDialogManager().DenyCall(
								callID, 488);
						Log.v("Receiver", "updateCalls 5 ");

						Log.i("Receiver", "20141121 (9) updateCalls");
						DatabaseManager.engine(null).updateCalls(
								m_lRowId[callID], null,
								m_strDisplayName[callID], 0L,
								4, 1,
								GetCallStrKey(callID));
						// The history row is already finalised by updateCalls, so the id is zeroed
						// to keep later handling from updating it again.
						m_lRowId[callID] = 0L;
						notifyRejectCall(strRemote.toString());
						sendMessage("toast",
								mContext.getResources().getString(
										R.string.message_auto_rejected_sipcall));
					}
				}
					break;

				case 2: {
					Log.v("Receiver", "UA_STATE_OUTGOING_CALL = " + m_strDisplayName[callID]);
					Log.i("Receiver", "born 00444222");
					m_iCallType[callID] = iCallType;
					if (AppSettings.m_strTransport.equals("TLS")) {
						onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_dialing), R.drawable.sym_presence_available_tls, callID);
					} else {
						onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_dialing), R.drawable.sym_presence_available, callID);
					}

					broadcastCallStateChanged("OFFHOOK", strRemote);
					moveTop("", "", callID, strRemote);
					mRequireBusyTone = true;
				}
					break;

				case 3: {
					
					/* If the call runs over the mobile network, set the m_bStartMobileCall flag */
					if (mobile != null && (mobile.isConnected() || mobile_hipri.isConnected())
							&& mSipStack.m_clsSetup.m_strLocalIp.equals(mSipStack.getMobileIPAddress())) {
						Log.i("Receiver",
								"mSipStack.m_clsSetup.m_strLocalIp = "
										+ mSipStack.m_clsSetup.m_strLocalIp
										+ ", "
										+ mSipStack.getMobileIPAddress());
						m_bStartMobileCall = true;
						Log.i("Receiver", "m_bStartMobileCall 3 == " + m_bStartMobileCall);
					}

					// Initiate proximity sensor
					initSensor();

					broadcastCallStateChanged("INCALL", null);
					Log.i("Receiver","born 00444 incall");

					// Keep the dialog state for handover
					if ((AppSettings.m_bHandover || AppSettings.m_bLTEOnly)
							&& getInstance().engine().m_clsSipStack.m_strLocalTAG != null
							&& !getInstance().engine().m_clsSipStack.m_strLocalTAG.equals("")) {

						// Dialog identifiers are copied into AppSettings and persisted by
						// SetSetting so a handover can continue this dialog. The saved sequence is
						// the sum of both counters, e.g. local 5 plus info 2 gives 7.
						AppSettings.m_strLocalCallTag[callID] = getInstance().engine().m_clsSipStack.m_strLocalTAG;
						AppSettings.m_strRemoteCallTag = getInstance().engine().m_clsSipStack.m_strRemoteTAG;
						AppSettings.m_strCall_Id = getInstance().engine().m_clsSipStack.m_strCall_Id;
	
						AppSettings.m_iLocalSeq = getInstance().engine().m_clsSipStack.m_iLocalSeq + getInstance().engine().m_clsSipStack.m_iInfoSeq;
						Log.i("Receiver", "m_iLocalSeq = " + AppSettings.m_iLocalSeq);
	
						AppSettings.m_strSrtpSendKey = getInstance().engine().m_clsSipStack.m_strSrtpSendKey;
	
						AppSettings.m_iRegiSeq = getInstance().engine().m_clsSipStack.m_iRegiSeq;
						AppSettings.m_strChallenge = getInstance().engine().m_clsSetup.m_clsChallenge.toString();
	
						if (mAppSetting != null) {
							mAppSetting.SetSetting();
						} else {
							Log.d("Receiver", "@onState : mAppSetting == null\n");
						}
	
						Log.i("Receiver", "20140312 m_strCall_Id tag= "
								+ getInstance().engine().m_clsSipStack.m_strCall_Id);
						Log.i("Receiver", "20140312 m_strLocalTAG tag= "
								+ getInstance().engine().m_clsSipStack.m_strLocalTAG);
						Log.i("Receiver", "20140312 m_strRemoteTAG tag= "
								+ getInstance().engine().m_clsSipStack.m_strRemoteTAG);
						Log.i("Receiver", "20140312 m_iLocalSeq tag= "
								+ getInstance().engine().m_clsSipStack.m_iLocalSeq);
						Log.i("Receiver", "20140312 m_strSrtpSendKey set = "
								+ (AppSettings.m_strSrtpSendKey != null));
					}

					if (AppSettings.m_strTransport.equals("TLS")) {
						onReceiverText(4, getState(callID), R.drawable.sym_presence_available_tls, callID);
					} else {
						onReceiverText(4, getState(callID), R.drawable.sym_presence_available, callID);
					}

					stopRingbackTone();
					stopRingtone();

					// Release wake lock
					sendMessage("releaseWakeLock", "");

					// A missing display name in the in-call report keeps the name already stored.
					if(strDisplayName!=null)
						m_strDisplayName[callID] = strDisplayName;

					m_strCaller2[callID] = strRemote;
					// Go to front
					moveTop(callID);

					Log.i("Receiver", "ReplaceFirst strNumber = " + strRemote);

					Log.v("Receiver", "Prinelio_Debug StartPlayout 1");

					// Apply echo control settings
					if(m_clsGipsFactory.GIPSVE_SetECStatus(true, AppSettings.m_iEcMode,
							AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn) < 0)
						Log.e("Receiver","CheckSpeaker On GIPSVE_SetECStatus Error");

					// Echo-control failures are only logged and the call proceeds. SetECStatus is
					// tested for any negative result, SetAECMMode for -1 only.
					if(m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode,
							AppSettings.m_bCNGEnable) == -1)
						Log.e("Receiver","CheckSpeaker On GIPSVE_SetAECMMode Error");

					Log.i("Receiver","InCall => InOutCallType();");
					InOutCallType();
				}
					break;
				case 4: {
					Log.i("Receiver", "born 20131128 SipUserAgent.UA_STATE_HOLD");
					if (AppSettings.m_strTransport.equals("TLS")) {
						onReceiverText(2, getState(callID), R.drawable.sym_presence_offline_tls, 0L);
					} else {
						onReceiverText(2, getState(callID), R.drawable.sym_presence_offline, 0L);
					}

					break;
				}
				default:
					break;
				}
			}
			Log.v("Receiver", "<-- onState()");
		}
	}

}
