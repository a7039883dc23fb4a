/*
 * Connects the app's call screens, held in the Receiver singleton and the static AppSettings
 * fields, to a SIP stack library that handles two call lines, ids 0 and 1. StartEngine picks a
 * local IP address from the network interfaces, builds the user agent, and fetches the
 * provisioning and TLS certificate files. StartEngine2 then starts the stack and attaches this
 * object as the register, dialog and service callback, and optionally as the SIP log sink. Stack
 * callbacks such as RecvCall, Ring, EstablishedCall and StopCall keep the per-line hold, ringing
 * and call-id state, and report each change to Receiver through onState, onReceiverText and
 * CallStateEvent. User actions such as StartCall, answerCall, rejectCall, holdCall and SendDtmf go
 * to the dialog manager through m_iCallId and m_iTransferCallId, so they need a prior StartEngine;
 * StopEngine clears the started flag and the TLS factory so the next start loads certificates
 * again.
 */
package com.pelrolix.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pelrolix.app.PrefixCode;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.AppUtils;
import com.pelrolix.common.DownloadFile;
import com.prinelio.aria.CTlsFactory;
import com.prinelio.aria.CTlsSocketFactory;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStack;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.ISipDialogCallBack;
import com.prinelio.sipstack.ISipLog;
import com.prinelio.sipstack.ISipRegisterCallBack;
import com.prinelio.sipstack.ISipServiceCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is the listener for the register, dialog and service managers and also the stack's
 * log sink. The callbacks and the user actions below all read and write the same fields, and none
 * of them is synchronized.
 */
public class SipStack implements ISipRegisterCallBack, ISipDialogCallBack, ISipServiceCallBack, ISipLog {
    public static final String SEI_SERVICE = "com.phonean.net.sipStack.SERVICE";
    public static final String TAG = "SipStack";
    public static final String TAG2 = "Lege";
    /**
     * Separate tags keep sent, received and debug SIP traffic apart in the log. SendLog and
     * RecvLog log at debug level, while DebugLog uses error level.
     */
    private static final String SIP_RECV_TAG = "SIP recv";
    private static final String SIP_SEND_TAG = "SIP send";
    private static final String SIP_DEBUG_TAG = "SIP debug";

    /**
     * Remote party id of the latest incoming call or re-INVITE. RecvCall stores the caller as
     * given, while ReinviteCall stores it after removing a leading access code from long numbers.
     */
    String m_strPeerId;

    public CSipStackSetup m_clsSetup = null;
    public CSipStack m_clsSipStack = null;
    public CSipMessage m_clsSipMSG = null;

    /**
     * Set by a successful StartCall or StartReInviteCall, or by a RecvCall of any type but 3, and
     * cleared by ClearCall outside conference mode. While it is true, RegisterSuccess treats a
     * registration result as a handover and RegisterError ignores failures.
     */
    public boolean m_bCalling = false;
    /**
     * Per-line flags with two slots indexed by the stack's call id, so every callback that touches
     * them assumes the id is 0 or 1. MediaLocalHold and MediaNone set m_bLocalHold, MediaActive
     * clears both hold arrays, and rejectCall reads m_bLocalHold to decide which line is
     * transferred to which.
     */
    public boolean[] m_bLocalHold = new boolean[2];
    public boolean[] m_bRemoteHold = new boolean[2];
    public boolean[] m_bRinging = new boolean[2];

    /**
     * Reported to the stack through GetConferenceMode. When it is true, ClearCall leaves
     * m_bCalling set, so registration callbacks keep taking the handover path after one line ends.
     */
    public boolean m_bConferenceMode = false;
    /**
     * Returned unchanged by GetCommandState.
     */
    public boolean m_bCommand = false;

    /**
     * Last provisional code per line (180 or 183), or -1 when there is none. StartCall and
     * RecvCall reset it, and EstablishedCall clears it once the call is answered.
     */
    public int[] m_iRingStatusCode = new int[]{-1, -1};
    /**
     * Line in focus for answerCall, rejectCall, SendDtmf, forwardCall and transferCall, or -1 when
     * no line is in focus. RecvCall uses it to refuse an incoming call on the other line.
     */
    private int m_iCallId = -1;
    /**
     * The other line of a pair. StartCall sets it when the opposite line is in state mode 3, and
     * RecvTransferCall sets it to the line that carries the transferred call. ClearCall,
     * rejectCall and the start of StartCall reset it to -1.
     */
    private int m_iTransferCallId = -1;
    private int m_iNotifyCallId = -1;
    /**
     * StartEngine stores different values here depending on the branch it takes. The Wi-Fi branch
     * stores the Wi-Fi MAC address without colons. The mobile branches store an IPv4 address
     * either as is (ppp0) or with its dots removed.
     */
    public static String macAddress = new String();
    public static String strWiFiMac = new String();
    public static String mobileAddress = new String();

    /**
     * Last 12 characters of the telephony device id, set in StartEngine. getCertFile uses it to
     * name the per-device certificate and key files, and StartEngine appends it in upper case to
     * the user agent.
     */
    public static String m_strIMEI = null;

    /**
     * StartEngine sets it true only when the provisioning file was fetched and ReadProvisioning
     * accepted it, and false when the fetch fails. In every other case it keeps its previous
     * value.
     */
    public static boolean m_bProvisioning = false;
    /**
     * File name parts that getCertFile appends to the provisioning URL. A null or empty value
     * skips both the download and the modification check for that file. The local CA and key parts
     * are followed by the device id and ".pem" or ".key".
     */
    public static String m_strRoot = null;
    public static String m_strChain = null;
    public static String m_strLocal_CA = null;
    public static String m_strLocal_KEY = null;

    /**
     * Last status code passed to GetHold.
     */
    public int m_iStatusCode = -1;

    /**
     * Keeps StartEngine from starting twice and StopEngine from stopping twice. Only StartEngine2
     * sets it true, and only after the stack has started; StopEngine clears it.
     */
    private boolean m_bStackStarted = false;

    /**
     * Only released in StopEngine within this class.
     */
    MySSLContext m_clsSslContext = null;
    CTlsSocketFactory m_clsTlsSocketFactory = null;

    /**
     * Prefixes the text with the current time as [hours:minutes:seconds.millis]. A new
     * SimpleDateFormat is created on every call, so callers on different threads never share one
     * formatter instance.
     */
    @Override
    public void PrintLog(String strText) {
        Date clsDate = new Date();
        SimpleDateFormat clsFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");

        Log.v(TAG, clsFormat.format(clsDate) + " " + strText);
    }

    /**
     * Same timestamp format, with the two texts joined by a comma. Callers usually pass an event
     * tag first and the detail second.
     */
    @Override
    public void PrintLog(String strText, String strText2) {
        Date clsDate = new Date();
        SimpleDateFormat clsFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");

        Log.v(TAG, clsFormat.format(clsDate) + " " + strText + "," + strText2);
    }

    /**
     * Called after a REGISTER completes, with bLogin telling login from logout. Outside a call it
     * updates the status text and presence icon, using the TLS icon set when the transport is TLS.
     * While m_bCalling is set, the result is not shown as a login; instead HandoverCall asks
     * Receiver to re-invite the active call.
     */
    @Override
    public void RegisterSuccess(boolean bLogin, int iStatusCode) {

        Log.i(TAG, "RegisterSuccess============");
        if (!m_bCalling) {
            Log.i(TAG, "RegisterSuccess============ 1 ");
            if (bLogin) {
                Log.i(TAG, "RegisterSuccess============ 2 ");
                if (AppSettings.m_strTransport.equals("TLS")) {
                    PrintLog("login-success", "LoginSucceeded(" + iStatusCode + ")");
                    Receiver.getInstance().onReceiverText(1, "LoginSucceeded", R.drawable.sym_presence_available_tls, 0);
                    Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available_tls, 0);
                } else {
                    PrintLog("login-success", "LoginSucceeded(" + iStatusCode + ")");
                    Receiver.getInstance().onReceiverText(1, "LoginSucceeded", R.drawable.sym_presence_available, 0);
                    Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available, 0);
                }
                // After a login, the SIM information is refreshed through AppSettings. On LTE-only
                // setups running API level 21 (LOLLIPOP) or later, Receiver is then asked to force
                // the mobile connection whenever getMobileCheck reports false.
                Receiver.getInstance().mAppSetting.getUSIMInfo(Receiver.getInstance().mContext);
                if (AppSettings.m_bLTEOnly == true && Receiver.getInstance().getSDK_Version() >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Receiver.getInstance().getMobileCheck() == false) {
                        Log.i(TAG, "20151112 start forceMobileConnectionForAddress 000");
                        Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "start");
                    }
                }

            } else {
                if (AppSettings.m_strTransport.equals("TLS")) {
                    PrintLog("logout-success", "LogoutSucceeded(" + iStatusCode + ")");
                    Receiver.getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls, 0);
                } else {
                    PrintLog("logout-success", "LogoutSucceeded(" + iStatusCode + ")");
                    Receiver.getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);
                }
            }
        } else {
            Log.i(TAG, "HandoverCall");
            HandoverCall();
        }
    }

    /**
     * Handles a failed REGISTER; during a call (m_bCalling) it does nothing. A failed login shows
     * the error and, for SIP 408 Request Timeout or 404 Not Found, may move to another configured
     * server. A failed logout shows the error and, for the same two codes, re-resolves the server
     * and restarts registration without any further check.
     */
    @Override
    public void RegisterError(boolean bLogin, int iStatusCode) {
        if (!m_bCalling) {
            if (bLogin) {
                PrintLog("login-error", "Login Error(" + iStatusCode + ")");
                Log.v(TAG, "Login Error = " + iStatusCode);
                // Call id 0 is put into state 0 in Receiver before the error text is shown,
                // whatever the status code.
                Receiver.getInstance().onState(0, 0, null, "", 0, 0);
                if (AppSettings.m_strTransport.equals("TLS")) {
                    Receiver.getInstance().onReceiverText(1, "LoginError", R.drawable.sym_presence_offline_tls, iStatusCode);
                } else {
                    Receiver.getInstance().onReceiverText(1, "LoginError", R.drawable.sym_presence_offline, iStatusCode);
                }
                Log.i(TAG, "iRegisterErrorCount = " + Receiver.getInstance().mAppSetting);
                String strNextAddress;
                // Domain and server IP change only when another server is taken; otherwise the
                // setup keeps the ones it had.
                if (iStatusCode == 408) {

                    // Lists the non-empty server slots, out of 10, that differ from the current
                    // server. Each slot is read with equals, so all 10 entries must be non-null.
                    // Example: slots "a", "b", "" with current server "a" give the list ["b"].
                    ArrayList<String> alRealServer = new ArrayList<String>();
                    String strOldAddress = AppSettings.m_strSipServerIp;

                    for (int i = 0; i < 10; i++) {
                        if (AppSettings.m_strServerAddress[i].equals("") || strOldAddress.equals(AppSettings.m_strServerAddress[i])) {
                            continue;
                        }
                        alRealServer.add(AppSettings.m_strServerAddress[i]);
                    }
                    // no other server to fall back to
                    if (alRealServer.size() == 0) {
                        return;
                    }
                    // The list only decides whether to retry at all, because GetRetryDnsLookup
                    // receives the full slot array. If it returns the current address again,
                    // settings and setup stay unchanged and no new registration starts, so the
                    // retry cycle ends here.
                    strNextAddress = AppSettings.GetRetryDnsLookup(AppSettings.m_strServerAddress);
                    if (!strNextAddress.equals(strOldAddress)) {
                        Log.i(TAG, "strNextAddress = " + strNextAddress);
                        AppSettings.m_strSipServerIp = strNextAddress;
                        m_clsSetup.m_strSipDomain = AppSettings.m_strSipServerIp;
                        m_clsSetup.m_strSipServerIp = AppSettings.m_strSipServerIp;
                        // Domain and server IP are both set to the new address before the
                        // "startRegisterService" event, so the restarted registration uses the
                        // updated setup.
                        Receiver.getInstance().StateEvent(0, "startRegisterService");
                    }
                } else if (iStatusCode == 404) {

                    ArrayList<String> alRealServer = new ArrayList<String>();
                    String strOldAddress = AppSettings.m_strSipServerIp;
                    for (int i = 0; i < 10; i++) {
                        if (AppSettings.m_strServerAddress[i].equals("") || strOldAddress.equals(AppSettings.m_strServerAddress[i])) {
                            continue;
                        }
                        alRealServer.add(AppSettings.m_strServerAddress[i]);
                    }

                    if (alRealServer.size() == 0) {
                        return;
                    }

                    strNextAddress = AppSettings.GetRetryDnsLookup(AppSettings.m_strServerAddress);
                    if (!strNextAddress.equals(strOldAddress)) {
                        Log.i(TAG, "strNextAddress = " + strNextAddress);
                        AppSettings.m_strSipServerIp = strNextAddress;
                        m_clsSetup.m_strSipDomain = AppSettings.m_strSipServerIp;
                        m_clsSetup.m_strSipServerIp = AppSettings.m_strSipServerIp;
                        Receiver.getInstance().StateEvent(0, "startRegisterService");
                    }
                }
            } else {
                PrintLog("logout-error", "Logout Error(" + iStatusCode + ")");
                if (AppSettings.m_strTransport.equals("TLS")) {
                    Receiver.getInstance().onReceiverText(1, "LogoutError", R.drawable.sym_presence_offline_tls, iStatusCode);
                } else {
                    Receiver.getInstance().onReceiverText(1, "LogoutError", R.drawable.sym_presence_offline, iStatusCode);
                }
                // Unlike the login path, this branch never checks for other servers. It restarts
                // registration even when GetRetryDnsLookup returns the same address.
                if (iStatusCode == 408) {
                    m_clsSetup.m_strSipDomain = null;
                    m_clsSetup.m_strSipServerIp = null;
                    AppSettings.m_strSipServerIp = AppSettings.GetRetryDnsLookup(AppSettings.m_strServerAddress);
                    m_clsSetup.m_strSipDomain = AppSettings.m_strSipServerIp;
                    m_clsSetup.m_strSipServerIp = AppSettings.m_strSipServerIp;
                    Receiver.getInstance().StateEvent(0, "startRegisterService");
                } else if (iStatusCode == 404) {
                    m_clsSetup.m_strSipDomain = null;
                    m_clsSetup.m_strSipServerIp = null;
                    AppSettings.m_strSipServerIp = AppSettings.GetRetryDnsLookup(AppSettings.m_strServerAddress);
                    m_clsSetup.m_strSipDomain = AppSettings.m_strSipServerIp;
                    m_clsSetup.m_strSipServerIp = AppSettings.m_strSipServerIp;
                    Receiver.getInstance().StateEvent(0, "startRegisterService");
                }

            }
        }
    }

    /**
     * Ignores mode, asks Receiver to run progress(), and always returns 0.
     */
    public int speaker(int mode) {
        Receiver.getInstance().progress();
        return 0;
    }

    /**
     * Handles provisional responses for an outgoing call. 180 and 183 each show a status text,
     * store the code in m_iRingStatusCode and mark the line as ringing; they differ only in the
     * tag and wording. 486 is only logged, and any other code is ignored.
     */
    @Override
    public void Ring(int iCallId, int iStatusCode) {

        if (iStatusCode == 180) {
            PrintLog("call-ringing", "Call(" + iCallId + ")" + " Ringing(" + iStatusCode + ")");
            if (AppSettings.m_strTransport.equals("TLS")) {
                Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " Ringing(" + iStatusCode + ")", R.drawable.sym_presence_available_tls, iStatusCode);
            } else {
                Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " Ringing(" + iStatusCode + ")", R.drawable.sym_presence_available, iStatusCode);
            }
            m_iRingStatusCode[iCallId] = iStatusCode;
            m_bRinging[iCallId] = true;
        }
        else if (iStatusCode == 183)
        {
            PrintLog("call-ring", "Call(" + iCallId + ")" + " Ring(" + iStatusCode + ")");
            if (AppSettings.m_strTransport.equals("TLS")) {
                Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " Ring(" + iStatusCode + ")", R.drawable.sym_presence_available_tls, iStatusCode);
            } else {
                Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " Ring(" + iStatusCode + ")", R.drawable.sym_presence_available, iStatusCode);
            }

            m_iRingStatusCode[iCallId] = iStatusCode;
            m_bRinging[iCallId] = true;

        } else if (iStatusCode == 486) {
            Log.v(TAG, "_486_BUSY_HERE == Ring");
        }
    }

    public void EstablishedCallStopTone() {
        Receiver.getInstance().stopRingtone();
    }

    /**
     * Called when a dialog is established. The ring code for the line is cleared and the pickup
     * flag is stored in Receiver first, so both are updated even when the call is then discarded.
     */
    @Override
    public void EstablishedCall(int iCallId, String strDisplayName, String strRemoteId, int iStatusCode, boolean bPickup) {
        PrintLog("call-established", "Call(" + m_iTransferCallId + "," + iCallId + "," + strDisplayName + ")" + " Established(" + iStatusCode + ")");
        PrintLog("EstablishedCall", "EstablishedCall Callid=" + iCallId + "," + "");
        m_iRingStatusCode[iCallId] = -1;
        Receiver.bPickup = bPickup;
        // When Receiver's reject count is positive, the call counts as already stopped. The line's
        // call id and state are then reset in Receiver, and no established state or text is
        // reported.
        if (Receiver.getInstance().m_iRejectCall > 0) {
            Receiver.getInstance().m_iCallID[iCallId] = -1;
            Receiver.getInstance().m_iCallState[iCallId] = 0;
            Log.e(TAG, "Cannot establish call. call had been stopped.");
        } else
        {
            if (AppSettings.m_strTransport.equals("TLS")) {
                Receiver.getInstance().onReceiverText(3, "Call(" + m_iTransferCallId + "," + iCallId + ")" + " Established(" + iStatusCode + ")", R.drawable.sym_presence_available_tls, 0);
            } else {
                Receiver.getInstance().onReceiverText(3, "Call(" + m_iTransferCallId + "," + iCallId + ")" + " Established(" + iStatusCode + ")", R.drawable.sym_presence_available, 0);
            }
            PrintLog("call-established", "strDisplayName" + "(" + strDisplayName + "," + strDisplayName + ")" + " strRemoteId(" + strRemoteId + ")");
            Receiver.getInstance().onState(3, iCallId, strDisplayName, strRemoteId, 0, 0);
            // Once a call is established, any handover in progress is over, so the static handover
            // flag is cleared.
            if (Receiver.m_bHandovering == true) {
                Log.i(TAG, "m_bHandovering false");
                Receiver.m_bHandovering = false;
            }
        }
    }

    /**
     * Called when a dialog ends with iStatusCode. For 486, 603, 488, 480 or 408, the code first
     * asks both lines to resume, so a line held locally is not left on hold. Then the call's
     * details are logged, a "CallStopped" text is sent, and ClearCall resets the line state.
     */
    @Override
    public void StopCall(int iCallId, int iStatusCode) {
        PrintLog("StopCall", "AutoCall Call1(iCallId =" + iCallId + ",m_iCallId=" + m_iCallId + ")" + " Stoped(" + iStatusCode + ")");
        PrintLog("StopCall", "AutoCall Call1(m_iNotifyCallId=" + m_iNotifyCallId + ", m_iTransferCallId=" + m_iTransferCallId + ")" + " Stoped(" + iStatusCode + ")");

        if (iStatusCode == 486 ||
                iStatusCode == 603 ||
                iStatusCode == 488 ||
                iStatusCode == 480 ||
                iStatusCode == 408) {
            // A 480 that arrives while the call control screen is showing and the line's call
            // state is 2 waits one second before going on. The sleep blocks the thread that
            // delivered the callback, and an interrupt during it is ignored.
            if (Receiver.getInstance().getOnActivity().equals("com.pelrolix.callmanager.PageCallControl")
                    && iStatusCode == 480
                    && Receiver.getInstance().m_iCallState[iCallId] == 2
            ) {
                Log.i(TAG, "20151211 UA_STATE_OUTGOING_CALL 480 sleep");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            {
                System.out.println("CSipStatusCode._486_BUSY_HERE ");
                {
                    System.out.println("CSipStatusCode._486_BUSY_HERE m_bLocalHold[0] = " + m_bLocalHold[0]);
                    System.out.println("CSipStatusCode._486_BUSY_HERE 1");
                    // holdCall with false calls ResumeCall, but only when m_iCallId or
                    // m_iTransferCallId is set. When neither is set, both calls return -1 and
                    // nothing is sent.
                    holdCall(0, false);
                }
                System.out.println("CSipStatusCode._486_BUSY_HERE m_bLocalHold[1] = " + m_bLocalHold[1]);
                System.out.println("CSipStatusCode._486_BUSY_HERE 1");
                holdCall(1, false);

            }
        }

        PrintLog("StopCall", "AutoCall Call1(m_strCallee=" + Receiver.getInstance().m_strCallee[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strCaller=" + Receiver.getInstance().m_strCaller[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strCaller2=" + Receiver.getInstance().m_strCaller2[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strDisplayName=" + Receiver.getInstance().m_strDisplayName[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_iCallType=" + Receiver.getInstance().m_iCallType[iCallId] + ")");
        // "CallStopped" goes out before ClearCall, so Receiver gets this text ahead of the idle
        // state that ClearCall reports through onState(0).
        Receiver.getInstance().onReceiverText(3, "CallStopped", 0, iCallId);
        ClearCall(iCallId, iStatusCode);
    }

    /**
     * Resets per-call bookkeeping after a line ends; it is called from StopCall and from GetHold
     * on 480. For call id 0 or 1, the transfer and notify ids are dropped, and any other id skips
     * that reset.
     */
    public void ClearCall(int iCallId, int iStatusCode) {
        // the other line stays the current call when it is still active
        if (iCallId == 0) {
            m_iTransferCallId = -1;
            m_iNotifyCallId = -1;
            int nStatus = Receiver.getInstance().getStateMode(1);
            if (nStatus == 3) {
                m_iCallId = 1;
            }
        }
        if (iCallId == 1) {
            m_iTransferCallId = -1;
            m_iNotifyCallId = -1;
            int nStatus = Receiver.getInstance().getStateMode(0);
            if (nStatus == 3) {
                m_iCallId = 0;
            }
        }
        PrintLog("StopCall", "AutoCall ClearCall m_iTransferCallId(" + m_iTransferCallId + "," + m_iCallId + ")" + " Stoped(" + iStatusCode + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strCallee=" + Receiver.getInstance().m_strCallee[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strCaller=" + Receiver.getInstance().m_strCaller[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strCaller2=" + Receiver.getInstance().m_strCaller2[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_strDisplayName=" + Receiver.getInstance().m_strDisplayName[iCallId] + ")");
        PrintLog("StopCall", "AutoCall Call1(m_iCallType=" + Receiver.getInstance().m_iCallType[iCallId] + ")");
        // Tells Receiver that the line is now in state 0 and passes the ending status code. This
        // happens for every cleared line, in conference mode too.
        Receiver.getInstance().onState(0, iCallId, null, "", iStatusCode, 0);
        // In conference mode m_bCalling stays true, so registration callbacks keep taking the
        // handover path while another line may still be in use.
        if (!m_bConferenceMode) {
            m_bCalling = false;
            System.out.println("20140616 ClearCall m_bCalling = " + m_bCalling);
        }
    }

    /**
     * Called for an incoming INVITE on line iCallId; while Receiver is closing it returns after
     * only storing the caller. Otherwise it resets the line's ringing, hold and ring-code state,
     * and refuses the call with 486 when the other line is in focus. Call type 3 is accepted at
     * once and reported with the "ReinviteCall" text; every other type is reported to Receiver as
     * an incoming call.
     */
    @Override
    public void RecvCall(int iCallId, String strDisplayName, String strCaller, int iCallType) {
        PrintLog("RecvCall", "Call(iCallId:" + iCallId + ",displayname:" + strDisplayName + ",caller:" + strCaller + ",m_iCallId:" + m_iCallId + ")");

        m_strPeerId = strCaller;
        Log.i(TAG, "born 20131129 m_strPeerId = " + m_strPeerId);


        if (Receiver.getInstance().m_bOnCloseProcessing == true)
        {
            Log.e(TAG, "cannot recvcall m_bOnCloseProcessing=true");
            return;
        }

        // A new incoming call clears Receiver's reject count, which EstablishedCall checks before
        // reporting the call.
        Receiver.getInstance().m_iRejectCall = 0;
        m_bRinging[iCallId] = true;

        m_bLocalHold[iCallId] = false;
        m_bRemoteHold[iCallId] = false;
        m_iRingStatusCode[iCallId] = -1;
        // Only one line may be in focus at a time. A call arriving on the other line while
        // m_iCallId is set is refused with 486 Busy Here, and m_iCallId stays unchanged. The
        // per-line flags of the refused line were already reset above.
        if (m_iCallId > -1 && iCallId != m_iCallId) {
            Log.e(TAG, "RecvRequest cannot recvcall m_bOnCloseProcessing=true");
            m_clsSipStack.GetDialogManager().DenyCall(iCallId, 486);
            return;
        } else {
            Log.e(TAG, "RecvRequest cannot recvcall" + " iCallType== 3 ");
            // Type 3 is accepted immediately without setting m_bCalling. Receiver gets state 1
            // with the original type before AcceptCall is sent.
            if (iCallType == 3) {
                PrintLog("call-recv", "Call(" + iCallId + ")" + " received from(" + strCaller + ")DisplayNmae (" + strDisplayName + ")");
                m_iCallId = iCallId;
                m_strPeerId = strCaller;
                Receiver.getInstance().onState(1, iCallId, (strDisplayName == null) ? "" : strDisplayName, m_strPeerId, 0, iCallType);
                Receiver.getInstance().onReceiverText(3, "ReinviteCall Call(" + iCallId + "," + m_iCallId + "," + iCallType + ")", 0, 0);
                m_clsSipStack.GetDialogManager().AcceptCall(m_iCallId);
                return;
            } else {
                // Types 0, 1 and 2 pass through unchanged, and any other type is reduced by one
                // before it reaches Receiver. For example, type 4 is reported as 3 and type 5 as
                // 4; type 3 never gets here.
                int iNewCallType = iCallType;
                switch (iCallType) {
                    case 0:
                        iNewCallType = 0;
                        break;
                    case 1:
                        iNewCallType = 1;
                        break;
                    case 2:
                        iNewCallType = 2;
                        break;
                    default:
                        iNewCallType = iCallType - 1;
                        break;
                }
                PrintLog("call-recv", "RecvRequest Call(" + iCallId + ")" + " received from(" + strCaller + ")");
                PrintLog("call-recv", "RecvRequest iNewCallType" + iNewCallType + ")" + " received from(" + strCaller + ")");
                // The phone is marked as in a call before Receiver is notified. From this point
                // on, any registration callback takes the handover path.
                m_bCalling = true;
                System.out.println("20140616 RecvCall m_bCalling = " + m_bCalling);
                m_iCallId = iCallId;

                m_strPeerId = strCaller;
                Receiver.getInstance().onState(1, iCallId, (strDisplayName == null) ? "" : strDisplayName, m_strPeerId, 0, iNewCallType);
                Receiver.getInstance().onReceiverText(3, "RecvCall Call(" + iCallId + "," + m_iCallId + "," + iNewCallType + ")", 0, 0);
            }
        }
    }

    /**
     * Called for a re-INVITE from the other party. It normalizes the caller id, stores it in
     * m_strPeerId, and reports state 5 with the unmapped call type to Receiver. m_iCallId and the
     * hold flags are left as they are.
     */
    @Override
    public void ReinviteCall(int iCallId, String strDisplayName, String strCaller, int iCallType) {
        String strNumber = strCaller;

        {
            // strip the access code from long outside numbers
            if (strNumber.startsWith(AppSettings.m_strAccessCode0)) {
                // The access code is removed only when more than 6 characters would remain.
                // Example: with access code "9", caller "90212345678" leaves 10 characters and
                // becomes "0212345678", while "9123" keeps its code. The code is compiled as a
                // regular expression, and replaceFirst deletes its first match.
                if ((strNumber.length() - AppSettings.m_strAccessCode0.length()) > 6)
                {
                    Log.i(TAG, "strNumber = " + strNumber);

                    Pattern myPattern0 = Pattern.compile(AppSettings.m_strAccessCode0);
                    Matcher myMatcher0 = myPattern0.matcher(strNumber);
                    strNumber = myMatcher0.replaceFirst("");
                    Log.i(TAG, "ReplaceFirst strNumber = " + strNumber);
                    strCaller = strNumber;
                    m_strPeerId = strCaller;
                } else {
                    m_strPeerId = strCaller;
                    Log.i(TAG, "born 20131129 m_strPeerId = " + m_strPeerId);
                }
            } else {
                m_strPeerId = strCaller;
                Log.i(TAG, "born 20131129 m_strPeerId = " + m_strPeerId);
            }
        }
        Log.i(TAG, "born 20131129 m_strPeerId = " + m_strPeerId);

        PrintLog("7778", "7778 3 m_strPeerId strCaller = " + strCaller);
        PrintLog("7778", "7778 3 m_strPeerId  = " + m_strPeerId);
        // State 5 is sent with the call type as received, unlike RecvCall, which reduces types
        // above 2.
        Receiver.getInstance().onState(5, iCallId, strDisplayName, m_strPeerId, 0, iCallType);
        Receiver.getInstance().onReceiverText(3, "ReinviteCall Call(" + iCallId + "," + m_iCallId + "," + iCallType + ")", 0, 0);
        PrintLog("7778", "7778 4 m_strPeerId strCaller = " + strCaller);
        PrintLog("7778", "7778 4 m_strPeerId  = " + m_strPeerId);
    }

    /**
     * Result of a transfer this phone started. On 200 the transferred call is ended with StopCall;
     * any other code only shows a status text.
     */
    @Override
    public void TransferCall(int iCallId, int iStatusCode)
    {
        PrintLog("Call(" + iCallId + ")" + " transfer status(" + iStatusCode + ")");
        Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " transfer status(" + iStatusCode + ")", 0, 0);

        if (iStatusCode == 200) {
            m_clsSipStack.GetDialogManager().StopCall(iCallId);
        }
    }

    /**
     * Handles a REFER received on line iCallId. The new call is placed on the opposite line: id 1
     * gives 0, and any other id gives 1.
     */
    @Override
    public void RecvTransferCall(int iCallId, String strReferTo) {
        int iTransferCallId = 1;
        if (iCallId == 1)
            iTransferCallId = 0;

        PrintLog("RecvTransferCall m_iCallId(" + iCallId + ") m_iTransferCallId( " + iTransferCallId + ")" + "ReferTo = " + strReferTo);
        // The REFER is answered with 202 Accepted. Only when that answer succeeds are the transfer
        // and notify ids set to the other line and the new call started; if it fails, nothing else
        // changes.
        if (m_clsSipStack.GetDialogManager().AnswerTransferCall(iCallId, 202) == 0) {
            m_iTransferCallId = iTransferCallId;
            m_iNotifyCallId = iTransferCallId;
            int nResult;
            // the LIK model expects the new call on the current call id (a server without server
            // information is no LIK)
            if (Receiver.mSipStack.m_clsSetup.m_clsServerInfo != null
                    && "iPECS-LIK".equals(Receiver.mSipStack.m_clsSetup.m_clsServerInfo.m_strModelName)) {
                PrintLog("RecvTransferCall LIK (m_iCallId" + iCallId + ") m_iTransferCallId( " + m_iTransferCallId + ")");
                // The first StartCall argument is the line that carries the call: m_iCallId for
                // the model matched above, otherwise the opposite line. The third argument is the
                // other line in each case.
                nResult = m_clsSipStack.GetDialogManager().StartCall(m_iCallId, strReferTo, iTransferCallId, false);
            } else {
                PrintLog("RecvTransferCall CM (m_iCallId" + iCallId + ") m_iTransferCallId( " + m_iTransferCallId + ")");
                nResult = m_clsSipStack.GetDialogManager().StartCall(iTransferCallId, strReferTo, iCallId, false);
            }
            if (nResult == 0) {
                PrintLog("RecvTransferCall StartCall StartCall OK....... ");

            } else {

                // If the new call cannot be started, the REFER is answered again with 500.
                // m_iTransferCallId and m_iNotifyCallId stay set.
                m_clsSipStack.GetDialogManager().AnswerTransferCall(iCallId, 500);
                PrintLog("RecvTransferCall StartCall StartCall Error ");

            }
        } else {
            PrintLog("RecvTransferCall AnswerTransferCall 202_ACCEPTED Error");

        }
    }

    /**
     * Removes spaces, parentheses and hyphens from the dialed text; for example, "(02) 123-4567"
     * becomes "021234567". Other characters, such as +, # or letters, are kept.
     */
    public String SetReplaceStartCallNumber(String strCallee) {
        String strTemp = strCallee, strNumber;
        Log.v(TAG, "StartCall onItemClick 1 = " + strTemp);
        strNumber = strTemp.replaceAll(" ", "");
        strNumber = strNumber.replaceAll("\\(", "");
        strNumber = strNumber.replaceAll("\\)", "");
        strNumber = strNumber.replaceAll("-", "");
        strNumber = strNumber.replaceAll("", "");
        Log.v(TAG, "StartCall onItemClick 2 = " + strNumber);
        return strNumber;
    }

    /**
     * Classifies a dialed number. It returns 3 for null, empty, or text with characters outside
     * the allowed set, and 1 for 1 to 6 characters. For 7 or more characters it returns 1 when the
     * text starts with one of the first 10 prefix codes and 2 otherwise; StartCall treats 2 as an
     * outside number that gets the access code.
     */
    public int isNumeric(String str) {
        int iret = 3;
        // getPrefix_Code runs on a fresh PrefixCode before the static list PrefixCode.mPrefixcode
        // is read below.
        PrefixCode pc = new PrefixCode();
        pc.getPrefix_Code();
        // Allowed characters are digits, '.', '#', '*', '(', '/', ')', ',', ';', '+', 'N', space
        // and '-', and the whole string must match. So "12a4" yields 3, and lower-case letters
        // always fail, which is why StartCall makes an exception for "vcc".
        Pattern mypattern = Pattern.compile("[0-9.#*(/),;+N -]*");

        if (str == null || str.equals("") || !mypattern.matcher(str).matches()) {
            return iret;
        } else {
            if (str.length() > 0 && str.length() < 7) {
                iret = 1;
                return iret;
            } else if (str.length() > 6) {
                // Reads entries 0 to 9 of PrefixCode.mPrefixcode, so the list must hold at least
                // 10 entries. A prefix counts only when the access code is set and the prefix is
                // non-empty, and it is matched as a regular expression at the start. Example:
                // prefix "070" makes "07012345678" return 1, and "0212345678" with no matching
                // prefix returns 2.
                for (int i = 0; i < 10; i++) {
                    Log.i(TAG, "extension num111 = " + PrefixCode.mPrefixcode.get(i).NUM);

                    if (AppSettings.m_strAccessCode0.length() > 0
                            && PrefixCode.mPrefixcode.get(i).NUM.length() > 0
                            && Pattern.compile(PrefixCode.mPrefixcode.get(i).NUM + ".*").matcher(str).matches()) {
                        iret = 1;
                        return iret;
                    }
                }
                iret = 2;
                return iret;
            }
        }
        return iret;
    }

    /**
     * Sends a re-INVITE on line iCallID for the dialog given by the tags, the local sequence
     * number and the Call-ID. It first refreshes the local IP, passes the current SRTP send key,
     * and on success reports state 3 to Receiver. It always returns true, so failures show up only
     * as a status text and restart messages.
     */
    public boolean StartReInviteCall(int iCallID, String strCallee, boolean bConference, String ToTag, String FromTag, int LocalSeq, String Call_Id) {
        Log.i(TAG, "born startReInvitecall 20131008 CallID == " + iCallID + ", LocalSeq = " + LocalSeq);


        Receiver.getInstance().m_strCallOrg[iCallID] = strCallee;

        String strNumber = SetReplaceStartCallNumber(strCallee);
        String strIP = new String();
        // When Receiver reports the mobile link in use, the address comes from the mobile
        // interfaces; otherwise it comes from getLocalIpAddress. A null result keeps the old
        // address.
        if (Receiver.getInstance().getMobileCheck() == true)
        {
            strIP = getMobileIPAddress();
            Log.i(TAG, "20151202 StartReInviteCall strIP Local = " + strIP);
        } else
        {
            strIP = getLocalIpAddress();
            Log.i(TAG, "20150709 StartReInviteCall strIP Local = " + strIP);
        }

        if (strIP != null) {
            // When the address has changed, the setup's cached m_clsMessage is set to null before
            // the new address is stored.
            if (m_clsSetup.m_strLocalIp.equals(strIP) == false) {
                m_clsSetup.m_clsMessage = null;
                m_clsSetup.m_strLocalIp = strIP;
            }
        }


        // The stack's send key and the key passed to StartReInviteCall both come from
        // AppSettings.m_strSrtpSendKey, and an empty key is passed as "".
        m_clsSipStack.m_strSrtpSendKey = AppSettings.m_strSrtpSendKey;
        Log.i("SIP", "m_clsSipStack.m_strSrtpSendKey set");


        String SrtpSendKey = new String();
        if (AppSettings.m_strSrtpSendKey.equals("") == false && AppSettings.m_strSrtpSendKey.length() > 0) {
            SrtpSendKey = AppSettings.m_strSrtpSendKey;
        } else {
            SrtpSendKey = "";
        }

        int iResult = m_clsSipStack.GetDialogManager().StartReInviteCall(iCallID, strCallee, -1, bConference, ToTag, FromTag, LocalSeq, Call_Id, SrtpSendKey);
        Log.i(TAG, "born StartReInvite iResult = " + iResult);

        {
            // On success m_bCalling is set, and if the original dialed text is empty the cleaned
            // number is shown instead. Receiver gets state 3 here, the same state EstablishedCall
            // reports, not the state 2 that StartCall sends.
            if (iResult == 0) {
                PrintLog("StartCall", "UA_STATE_OUTGOING_CALL" + " org = " + Receiver.getInstance().m_strCallOrg[iCallID] + ", strnum= " + strNumber);
                m_bCalling = true;
                System.out.println("20140616 StartReInviteCall m_bCalling = " + m_bCalling);


                if (Receiver.getInstance().m_strCallOrg[iCallID] == null || Receiver.getInstance().m_strCallOrg[iCallID].length() == 0) {
                    Receiver.getInstance().m_strCallOrg[iCallID] = strNumber;
                }
                Receiver.getInstance().onState(3, iCallID, "", Receiver.getInstance().m_strCallOrg[iCallID], 0, 0);

            } else {
                // Result 5 sends "restart_gips" to Receiver and result 1 sends "restart". Every
                // failure also shows a StartCall Error text with the callee.
                if (iResult == 5) {
                    Receiver.getInstance().sendMessage("restart_gips", "");
                }
                if (iResult == 1) {
                    Receiver.getInstance().sendMessage("restart", "");
                }
                PrintLog("StartCall Error", "Call(" + iCallID + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallID] + "), iResult=" + iResult);
                Receiver.getInstance().onReceiverText(3, "StartCall Error" + " Call(" + iCallID + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallID] + ")", 0, 0);
            }
        }
        return true;
    }

    /**
     * Places a new outgoing call on line iCallId. It returns true without dialing when the cleaned
     * number is empty or Receiver already has a call id for the line. It returns false when the
     * number has disallowed characters or the LTE-only check fails, and true in all other cases,
     * including when the stack refuses the call.
     */
    public boolean StartCall(int iCallId, String strCallee, boolean bConference) {
        String strCallee2 = strCallee;
        Log.i(TAG, "born start call 20131008 CallID == " + iCallId);
        Receiver.getInstance().m_strCallOrg[iCallId] = strCallee;
        String strNumber = SetReplaceStartCallNumber(strCallee);

        if (strNumber.length() == 0 || Receiver.getInstance().m_iCallID[iCallId] != -1) {
            Log.e(TAG, "Receiver.getInstance().m_iCallID[" + iCallId + "] != -1");
            return true;
        } else {
            // isNumeric returns 3 for any letter except upper-case N, so "vcc" is the only text
            // with letters that may be dialed. It then reaches the plain-number branch and is sent
            // unchanged.
            if (isNumeric(strNumber) == 3) {
                if (!strNumber.equals("vcc")) {
                    Log.e(TAG, "Unknown character was set.");
                    return false;
                } else {
                    Log.i(TAG, "born vcc = " + strNumber);
                }
            }
            // long digit-only numbers get the outside access code
            if (isNumeric(strNumber) == 2)
            {
                // Only digit-only numbers get the access code. With access code "9", "0212345678"
                // becomes "90212345678", while "+8212345678" is dialed as typed because '+' fails
                // [0-9]*.
                Pattern Num = Pattern.compile("[0-9]*");
                Matcher isNum = Num.matcher(strNumber);
                if (!isNum.matches()) {
                    Log.i(TAG, "born 20131012 Not Number");
                    strCallee2 = strNumber;
                } else {
                    strCallee2 = AppSettings.m_strAccessCode0 + strNumber;
                }

            } else {
                strCallee2 = strNumber;
            }


            // Per-line state is reset before the call: the reject count, the hold flags and the
            // ring code. Ringing starts out false, because an outgoing call is marked as ringing
            // only when Ring reports 180 or 183.
            Receiver.getInstance().m_iRejectCall = 0;
            m_bRinging[iCallId] = false;

            m_bLocalHold[iCallId] = false;
            m_bRemoteHold[iCallId] = false;
            m_iRingStatusCode[iCallId] = -1;
            PrintLog("StartCall", "Call(" + iCallId + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallId] + ")");
            Receiver.getInstance().onReceiverText(3, "Call(" + iCallId + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallId] + ")", 0, 0);

            // In LTE-only mode, Receiver is told that Wi-Fi is off and mobile is on, and it gets
            // the number. If LTEOnlyStartCall returns false, a warning toast is shown and the call
            // is not placed.
            if (AppSettings.m_bLTEOnly == true) {
                Receiver.getInstance().m_bWiFiEnabled = false;
                Receiver.getInstance().m_bMobileEnabled = true;
                Receiver.getInstance().m_strStartCallNum = strNumber;
                if (Receiver.getInstance().LTEOnlyStartCall() == false) {
                    Receiver.getInstance().displayToast(R.string.LTEOnlywarning, 1);
                    Log.i(TAG, "getMobileCheck() == false ");
                    return false;
                }
            }

            String strIP = new String();
            // The setup's stored address is reused when it is set, and an address is looked up
            // only when none is stored. A new address is written back only when both values are
            // non-null and differ.
            if (m_clsSetup.m_strLocalIp == null) {
                strIP = getLocalIpAddress();
                Log.i(TAG, "20150709 strIP Local = " + strIP);
            } else {
                strIP = m_clsSetup.m_strLocalIp;
            }

            if (strIP != null && m_clsSetup.m_strLocalIp != null) {
                if (m_clsSetup.m_strLocalIp.equals(strIP) == false) {
                    m_clsSetup.m_clsMessage = null;
                    m_clsSetup.m_strLocalIp = strIP;
                }
            }

            // This line becomes the one in focus, and any earlier transfer pairing is dropped
            // before the other line's state is checked.
            m_iCallId = iCallId;
            m_iTransferCallId = -1;
            m_iNotifyCallId = -1;

            {
                if (iCallId == 0) {
                    int nState = Receiver.getInstance().getStateMode(1);
                    PrintLog("StartCall", "AutoCall" + "(" + iCallId + ")" + " State" + "(" + nState + ")");
                    if (nState == 3) {
                        m_iTransferCallId = 1;
                    }
                } else {
                    int nState = Receiver.getInstance().getStateMode(0);
                    PrintLog("StartCall", "AutoCall" + "(" + iCallId + ")" + " State" + "(" + nState + ")");
                    if (nState == 3) {
                        m_iTransferCallId = 0;
                    }
                }
            }

            Log.i(TAG, "20140610 bConference == " + bConference);

            // The stack gets the possibly prefixed number, while Receiver keeps the dialed text in
            // m_strCallOrg. The third argument is -1 here, whereas RecvTransferCall passes the
            // partner line in that place.
            int iResult = m_clsSipStack.GetDialogManager().StartCall(iCallId, strCallee2, -1, bConference);

            Log.i(TAG, "born VCC iResult = " + iResult);
            {
                if (iResult == 0) {
                    PrintLog("StartCall", "UA_STATE_OUTGOING_CALL" + " org = " + Receiver.getInstance().m_strCallOrg[iCallId] + ", strnum= " + strNumber);

                    m_bCalling = true;
                    System.out.println("20140616 StartCall m_bCalling = " + m_bCalling);
                    if (Receiver.getInstance().m_strCallOrg[iCallId] == null || Receiver.getInstance().m_strCallOrg[iCallId].length() == 0) {
                        Receiver.getInstance().m_strCallOrg[iCallId] = strNumber;
                    }
                    // On success, Receiver gets state 2 for the line with the original dialed
                    // text, or with the cleaned number when that text is empty.
                    Receiver.getInstance().onState(2, iCallId, "", Receiver.getInstance().m_strCallOrg[iCallId], 0, 0);

                } else {
                    // Same restart handling as in StartReInviteCall: result 5 sends "restart_gips"
                    // and result 1 sends "restart".
                    if (iResult == 5) {
                        Receiver.getInstance().sendMessage("restart_gips", "");
                    }
                    if (iResult == 1) {
                        Receiver.getInstance().sendMessage("restart", "");
                    }
                    PrintLog("StartCall Error", "Call(" + iCallId + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallId] + "), iResult=" + iResult);
                    Receiver.getInstance().onReceiverText(3, "StartCall Error" + " Call(" + iCallId + ")" + " Callee(" + Receiver.getInstance().m_strCallOrg[iCallId] + ")", 0, 0);
                }
            }
        }
        return true;
    }

    /**
     * Media became active, so both hold flags for the line are cleared and Receiver gets a
     * "MediaActive" event. GetHold also calls this after a hold or resume request that did not
     * return 200.
     */
    @Override
    public void MediaActive(int iCallId) {
        PrintLog("prinelio Call(" + iCallId + ")" + " media active. m_bHold[" + iCallId + "]=" + m_bLocalHold[iCallId]);

        if (m_bLocalHold[iCallId]) {
            m_bLocalHold[iCallId] = false;
        }
        if (m_bRemoteHold[iCallId]) {
            m_bRemoteHold[iCallId] = false;
        }
        Receiver.getInstance().CallStateEvent(iCallId, "MediaActive");

    }

    /**
     * Marks the line as held by this side. rejectCall reads this flag to decide which line is
     * transferred to which.
     */
    @Override
    public void MediaLocalHold(int iCallId) {
        PrintLog("Call(" + iCallId + ")" + " media local hold");
        m_bLocalHold[iCallId] = true;
        Receiver.getInstance().CallStateEvent(iCallId, "MediaLocalHold");

    }

    /**
     * Remote hold is reported only when it changes from not held to held, so repeated
     * notifications produce a single event. MediaActive clears the flag again.
     */
    @Override
    public void MediaRemoteHold(int iCallId) {
        PrintLog("Call(" + iCallId + ")" + " media remote hold");
        if (m_bRemoteHold[iCallId] == false) {
            m_bRemoteHold[iCallId] = true;
            Receiver.getInstance().CallStateEvent(iCallId, "MediaRemoteHold");
        }
    }

    /**
     * A line with no media is recorded as locally held, so rejectCall treats it like a held line.
     */
    @Override
    public void MediaNone(int iCallId) {
        PrintLog("Call(" + iCallId + ")" + " media none");
        m_bLocalHold[iCallId] = true;
        Receiver.getInstance().CallStateEvent(iCallId, "MediaNone");
    }

    /**
     * Reads a text file line by line and returns its content with every line ended by "\n", the
     * last one included. On an IOException, such as a missing file, it logs the error and returns
     * what was read so far, which is "" when the file could not be opened. getCertFile uses it for
     * the certificate and key texts.
     */
    public String GetFile(String strPath) {
        InputStream clsStream;
        StringBuffer clsBuffer = new StringBuffer();

        Log.v(TAG, "GetFile(" + strPath + ")");
        try {
            clsStream = new BufferedInputStream(new FileInputStream(strPath));
            if (clsStream == null) {
                throw new IOException("cannot find file. path=" + strPath);
            }

            String strLine;
            BufferedReader clsReader = new BufferedReader(new InputStreamReader(clsStream));
            while (true) {
                strLine = clsReader.readLine();
                if (strLine == null) {
                    break;
                }
                clsBuffer.append(strLine);
                clsBuffer.append("\n");
            }

            clsReader.close();
            clsStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return clsBuffer.toString();
    }

    /**
     * Prepares and starts the SIP stack. It returns the login_first text when the stack is already
     * started, an error key when the setup has no local IP or no connectivity service exists, ""
     * when the network settings forbid registering, and otherwise the result of StartEngine2. The
     * steps run in this order: setup from settings, device id, network choice and local IP, user
     * agent, log sink, provisioning, TLS certificates, and finally the stack start.
     */
    public String StartEngine(CGipsFactory clsGipsFactory, AppSettings clsAppSettings, Context context) {
        String strResult = null;
        boolean bMobileAddress = false;

        Log.v(TAG, "Inet4Address StartEngine 1");
        if (m_bStackStarted == true) {
            strResult = context.getString(R.string.login_first);
        } else {
            Log.v(TAG, "StartEngine 2");
            if (m_clsSetup == null) {
                Log.v(TAG, "StartEngine 4");
                m_clsSetup = new CSipStackSetup();
            }

            Log.v(TAG, "StartEngine 5");
            if (m_clsSetup == null) {
                strResult = "failed_to_initialize_SipSetup";
            } else {
                Log.v(TAG, "StartEngine 6");
                if (m_clsSipStack == null) {
                    m_clsSipStack = new CSipStack();
                }

                // GetSipSetup fills m_clsSetup from the settings, including m_strLocalIp, whose
                // value decides just below whether any network is usable.
                clsAppSettings.GetSipSetup(m_clsSetup);
                Log.i(TAG, "20150609 ****");
                Log.v(TAG, "StartEngine 7");
                if (m_clsSipStack == null) {
                    strResult = "failed_to_initialize_SipStack";
                } else {
                    Log.v(TAG, "StartEngine 8");

                    if (m_clsSetup.m_strLocalIp == null)
                    {
                        strResult = "not_connected_on_network";
                    } else {
                        Log.i(TAG, "20150625 m_clsSetup.m_strLocalIp = " + m_clsSetup.m_strLocalIp);
                        Log.v(TAG, "StartEngine 9");

                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().
                                getSystemService(Context.CONNECTIVITY_SERVICE);

                        if (connectivity == null) {
                            strResult = "connectivity_is_null";
                        } else {
                            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            NetworkInfo mobile_hipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                            // The device id is cut to its last 12 characters, so the device file
                            // names and the user agent suffix always have that length. An id
                            // shorter than 12 characters makes substring throw.
                            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telManager.getDeviceId() != null) {
                                int iLength = telManager.getDeviceId().length();
                                Log.i(TAG, "m_strIMEI = " + telManager.getDeviceId() + "(" + iLength + ")");
                                m_strIMEI = telManager.getDeviceId().substring(iLength - 12, iLength);
                            }

                            // With Wi-Fi in use and connected and the white list turned on, a
                            // network that Receiver's white list rejects stops the start here. The
                            // user is asked to add the network, the receiver is stopped, and "" is
                            // returned.
                            if (AppSettings.m_bUseWLAN && wifi.isConnected()) {
                                if (AppSettings.m_bUseWhiteList) {
                                    if (Receiver.getInstance().WiFiWhiteList(connectivity, wifiManager) == false) {
                                        Log.i(TAG, "20140304 WifiWhiteList flase");
                                        Receiver.getInstance().StateEvent(0, Receiver.getInstance().mContext.getString(R.string.AddWhiteList));
                                        Receiver.getInstance().stopReceiver1(null);
                                        return "";
                                    }
                                }
                            } else {
                                Log.i(TAG, "20140304 WifiWhiteList true");
                            }


                            // The interface search follows the active link. A connected Wi-Fi is
                            // used when LTE-only is off; otherwise a connected mobile link is used
                            // when mobile use is allowed. Failing both, a fallback applies whose
                            // interfaces depend on whether both lines are idle.
                            if ((wifiManager.isWifiEnabled() && wifi.isConnected()) && (AppSettings.m_bLTEOnly == false)) {
                                Log.i(TAG, "born 1002 wifiManager.isWifiEnabled() == true");
                                // If Wi-Fi is connected but both Wi-Fi use and Wi-Fi registration
                                // are turned off, the start ends with a logged-out status and "".
                                if (!AppSettings.m_bUseWLAN && !AppSettings.m_bUseWlanRegi) {

                                    Log.i(TAG, "born wifi use false return");

                                    if (AppSettings.m_strTransport.equals("TLS")) {
                                        Receiver.getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls, 0);
                                    } else {
                                        Receiver.getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);
                                    }
                                    return "";
                                }

                                Log.i(TAG, "born m_bUseWlanRegi = true -> false");

                                try {
                                    // In the Wi-Fi branch the local IP already in the setup is
                                    // kept, unless a ppp0 interface has an address. macAddress
                                    // ends up as the Wi-Fi MAC in lower case without colons; for
                                    // example, "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff". The break
                                    // leaves only the inner loop.
                                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                        NetworkInterface intf = en.nextElement();
                                        Log.i("Net", "NetworkInterface = " + intf.getName());

                                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                            InetAddress inetAddress = enumIpAddr.nextElement();
                                            Log.i("Net", "InetAddress = " + inetAddress);
                                            if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                macAddress = inetAddress.getHostAddress().toString();
                                                m_clsSetup.m_strLocalIp = macAddress;
                                                Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                break;
                                            }

                                            if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                                                macAddress = wifiInfo.getMacAddress().replace(":", "").toLowerCase();
                                                strWiFiMac = macAddress;

                                                Log.i(TAG, "Network_Check Inet4Address isWifiEnabled macAddress = " + macAddress);
                                            }
                                        }
                                    }
                                }
                                catch (SocketException e) {
                                    Log.e(TAG, "" + e.getMessage());
                                }
                                Log.i(TAG, "Netwrok_Check Inet4Address isWifiEnabled = " + wifiManager.isWifiEnabled());
                            } else if (((mobile != null && mobile.isConnected()) || (mobile_hipri != null && mobile_hipri.isConnected())) && AppSettings.m_bUseMobile) {
                                Log.i(TAG, "born 1002 mobile.isConnected() == true");
                                if (!AppSettings.m_bUseMobile) {
                                    return "";
                                }
                                AppSettings.m_bUseWlanRegi = false;
                                Log.i(TAG, "Netwrok_Check Inet4Address m_bUseMobile = " + AppSettings.m_bUseMobile);

                                try {
                                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                        NetworkInterface intf = en.nextElement();

                                        Log.i(TAG, "intf.getname = " + intf.getName());
                                        if (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0")) {
                                            continue;
                                        }

                                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                            InetAddress inetAddress = enumIpAddr.nextElement();
                                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                                                if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                    macAddress = inetAddress.getHostAddress().toString();
                                                    m_clsSetup.m_strLocalIp = macAddress;
                                                    Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                    break;
                                                }

                                                if (inetAddress instanceof Inet4Address) {
                                                    Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                                    m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                    macAddress = inetAddress.getHostAddress().toString().replace(".", "").toLowerCase();
                                                    bMobileAddress = true;
                                                }
                                            }
                                        }
                                    }

                                    // no site-local address found: take any non-loopback one
                                    if (bMobileAddress == false) {
                                        // This pass accepts any non-loopback IPv4 address on the
                                        // same interfaces and again keeps the last one found;
                                        // unlike the first pass, it does not set bMobileAddress.
                                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                            NetworkInterface intf = en.nextElement();

                                            Log.i(TAG, "intf.getname = " + intf.getName());
                                            if (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0")) {
                                                continue;
                                            }
                                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                                InetAddress inetAddress = enumIpAddr.nextElement();
                                                if (!inetAddress.isLoopbackAddress()) {
                                                    if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                        macAddress = inetAddress.getHostAddress().toString();
                                                        m_clsSetup.m_strLocalIp = macAddress;
                                                        Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                        break;
                                                    }

                                                    if (inetAddress instanceof Inet4Address) {
                                                        Log.v(TAG, "Inet4Address isLoopbackAddress : " + inetAddress.getHostAddress().toString());
                                                        m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                        macAddress = inetAddress.getHostAddress().toString().replace(".", "").toLowerCase();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (SocketException e) {
                                    Log.e(TAG, "" + e.getMessage());
                                }

                            } else {
                                // Neither link was found connected by the checks above. Without
                                // mobile use the start ends with ""; otherwise an address is
                                // searched on the interfaces.
                                Log.i(TAG, "born 1002 else");
                                if (!AppSettings.m_bUseMobile) {
                                    Log.i(TAG, "Born not Connection");
                                    return "";
                                }

                                Log.i(TAG, "Netwrok_Check Inet4Address m_bUseMobile = " + AppSettings.m_bUseMobile);

                                // When both lines are idle, the search covers every interface,
                                // wlan0 included. When either line has a call, wlan0 and
                                // rmnet_usb0 are skipped, as in the mobile branch. In both cases
                                // site-local IPv4 addresses are tried first, and macAddress gets
                                // the address without dots in upper case.
                                if (Receiver.getInstance().getStateMode(0) == 0 && Receiver.getInstance().getStateMode(1) == 0) {
                                    Log.i(TAG, "20151112 born 1002 0 idle, 1 idle wifi IPaddress");
                                    try {
                                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                            NetworkInterface intf = en.nextElement();

                                            Log.i(TAG, "intf.getname = " + intf.getName());

                                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                                InetAddress inetAddress = enumIpAddr.nextElement();
                                                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                                                    if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                        macAddress = inetAddress.getHostAddress().toString();
                                                        Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                        m_clsSetup.m_strLocalIp = macAddress;
                                                        break;
                                                    }

                                                    if (inetAddress instanceof Inet4Address) {
                                                        Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                                        m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                        macAddress = inetAddress.getHostAddress().toString().replace(".", "").toUpperCase();
                                                        bMobileAddress = true;
                                                    }

                                                }
                                            }
                                        }

                                        if (bMobileAddress == false) {
                                            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                                NetworkInterface intf = en.nextElement();

                                                Log.i(TAG, "intf.getname = " + intf.getName());
                                                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                                    if (!inetAddress.isLoopbackAddress()) {
                                                        if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                            macAddress = inetAddress.getHostAddress().toString();
                                                            Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                            m_clsSetup.m_strLocalIp = macAddress;
                                                            break;
                                                        }

                                                        if (inetAddress instanceof Inet4Address) {
                                                            Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                                            m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                            macAddress = inetAddress.getHostAddress().toString().replace(".", "").toUpperCase();
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    } catch (SocketException e) {
                                        Log.e(TAG, "" + e.getMessage());
                                    }
                                } else {
                                    Log.i(TAG, "20151112 born 1002 0 idle, 1 idle mobile IPaddress");
                                    try {
                                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                            NetworkInterface intf = en.nextElement();

                                            Log.i(TAG, "intf.getname = " + intf.getName());
                                            if (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0")) {
                                                continue;
                                            }

                                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                                InetAddress inetAddress = enumIpAddr.nextElement();
                                                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                                                    if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                        macAddress = inetAddress.getHostAddress().toString();
                                                        Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                        m_clsSetup.m_strLocalIp = macAddress;
                                                        break;
                                                    }

                                                    if (inetAddress instanceof Inet4Address) {
                                                        Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                                        m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                        macAddress = inetAddress.getHostAddress().toString().replace(".", "").toUpperCase();
                                                        bMobileAddress = true;
                                                    }

                                                }
                                            }
                                        }

                                        if (bMobileAddress == false) {
                                            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                                NetworkInterface intf = en.nextElement();

                                                Log.i(TAG, "intf.getname = " + intf.getName());
                                                if (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0")) {
                                                    continue;
                                                }
                                                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                                    if (!inetAddress.isLoopbackAddress()) {
                                                        if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                                                            macAddress = inetAddress.getHostAddress().toString();
                                                            Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                                                            m_clsSetup.m_strLocalIp = macAddress;
                                                            break;
                                                        }

                                                        if (inetAddress instanceof Inet4Address) {
                                                            Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                                            m_clsSetup.m_strLocalIp = inetAddress.getHostAddress().toString();
                                                            macAddress = inetAddress.getHostAddress().toString().replace(".", "").toUpperCase();
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    } catch (SocketException e) {
                                        Log.e(TAG, "" + e.getMessage());

                                    }
                                }

                            }

                            // The user agent is built only when the setup has none. It consists of
                            // a fixed product prefix, the app's versionName, and "SN/" followed by
                            // the device id in upper case, with nothing after "SN/" when no id was
                            // read.
                            if (m_clsSetup.m_strUserAgent == null) {
                                String version = "";
                                try {
                                    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                    version = pinfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                m_clsSetup.m_strUserAgent = "iPECS Android Communicator v" + version + " SN/" + (m_strIMEI == null ? "" : m_strIMEI.toUpperCase());
                            }

                            // Runs after m_clsSipStack was created above, because ShowSIPLog
                            // dereferences it.
                            ShowSIPLog(clsAppSettings.m_bShowSIPLog);

                            Log.v(TAG, "m_clsSipStack.Start");

                            Log.v(TAG, "UserAgent=" + m_clsSetup.m_strUserAgent);
                            Log.v(TAG, "clsSetup=" + m_clsSetup.m_strSipServerIp + ",Port=" + m_clsSetup.m_iSipServerPort + ",SipDomain=" + m_clsSetup.m_strSipDomain);
                            Log.v(TAG, "UserId=" + m_clsSetup.m_strUserId + ",AuthId=" + m_clsSetup.m_strAuthUserId + ",UserPassWord=****");
                            Log.v(TAG, "IP=" + m_clsSetup.m_strLocalIp);
                            Log.v(TAG, "Mode=" + m_clsSetup.m_eProtocol + (m_clsSetup.m_eProtocol == ESipProtocol.E_TLS ? "(" + m_clsSetup.m_strTLSMode + ")" : ""));

                            new DownloadFile(context);

                            PhoneProvisioning clsPhoneProvisioning = new PhoneProvisioning();
                            String strUrl = new String();


                            if (AppSettings.m_strProvisioningServer != null && AppSettings.m_strProvisioningServer.length() > 0) {
                                String strSubUrl = AppSettings.m_strProvisioningServer.substring(AppSettings.m_strProvisioningServer.length() - 1);
                                Log.i(TAG, "strSubUrl = " + strSubUrl);
                                if (strSubUrl.equals("/")) {
                                    strUrl = AppSettings.m_strProvisioningServer;
                                } else {
                                    strUrl = AppSettings.m_strProvisioningServer + "/";
                                }
                            } else {
                                strUrl = "https://" + m_clsSetup.m_strSipServerIp + "/PROVISIONING/";
                            }


                            Log.i(TAG, "20140328 strUrl == " + strUrl);


                            // Provisioning runs only while no TLS factory exists, so after a TLS
                            // start it runs again only once StopEngine has dropped the factory.
                            // ReadProvisioning then applies the file saved under the server
                            // address to m_clsSetup.
                            if (m_clsTlsSocketFactory == null) {
                                if (AppSettings.m_bUseProvisioning && AppSettings.m_strProvisioningServer != null && AppSettings.m_strProvisioningServer.length() > 0) {
                                    if (ProvisioningFileCheck(context, strUrl) == true) {
                                        Log.i(TAG, "succeeded to download file : sysconf_icomm_sip.cfg");
                                        if (clsPhoneProvisioning.ReadProvisioning(m_clsSetup, "/sdcard/iPECS_Communicator/" + m_clsSetup.m_strSipServerIp + "_sysconf_icomm_sip.cfg") == true) {
                                            Log.i(TAG, "Set Provisioning");
                                            m_bProvisioning = true;
                                        }
                                    } else {
                                        m_bProvisioning = false;
                                    }
                                }
                            }

                            // TLS certificates are fetched and loaded only for a TLS setup that
                            // has no factory yet. A message from getCertFile is shown as a long
                            // toast, but the stack is started either way.
                            if (m_clsTlsSocketFactory == null && m_clsSetup.m_eProtocol == ESipProtocol.E_TLS) {
                                String strCertResult = getCertFile(context, strUrl);
                                if (strCertResult != null && strCertResult.length() > 0) {
                                    Receiver.getInstance().displayToast(strCertResult, Toast.LENGTH_LONG);
                                }
                                strResult = StartEngine2(clsGipsFactory, clsAppSettings);
                            } else {
                                Log.i(TAG, "born startEngine2 else");
                                // Every other start clears the stack's SSL socket factory before
                                // StartEngine2 runs.
                                m_clsSipStack.m_clsSslSocketFactory = null;

                                strResult = StartEngine2(clsGipsFactory, clsAppSettings);
                            }
                        }
                    }
                }
            }
        }
        return strResult;
    }

    /**
     * Makes sure the certificate and key files exist locally, fetching missing ones and
     * re-checking present ones, then loads them into CTlsFactory and creates the TLS socket
     * factory for the stack. It returns "" on success, a "file not exist" text naming a missing
     * file, or a CTlsFactory error text. In both error cases no factory is created.
     */
    private String getCertFile(Context context, String strUrl) {
        String strCertFile = null;
        String strCaCertFile;
        String strRootCertFile;
        String strKeyFile = null;
        String strNotExistFile = null;

        DownloadFile clsDownloadFile = new DownloadFile(context);
        // An empty URL is rebuilt from the settings, in the same way StartEngine builds it.
        if (strUrl == null || strUrl.length() <= 0) {
            if (AppSettings.m_strProvisioningServer != null && AppSettings.m_strProvisioningServer.length() > 0) {
                String strSubUrl = AppSettings.m_strProvisioningServer.substring(AppSettings.m_strProvisioningServer.length() - 1);
                Log.i(TAG, "strSubUrl = " + strSubUrl);
                if (strSubUrl.equals("/")) {
                    strUrl = AppSettings.m_strProvisioningServer;
                } else {
                    strUrl = AppSettings.m_strProvisioningServer + "/";
                }
            } else {
                strUrl = "https://" + m_clsSetup.m_strSipServerIp + "/PROVISIONING/";
            }
        }

        // existing files are only re-checked when no handover call is in progress
        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/rootca.pem") == false)
        {
            Receiver.getInstance().displayToast(R.string.message_download_root_ca, 0);

            if (m_strRoot != null && m_strRoot.length() > 0) {
                if (clsDownloadFile.Get(strUrl + m_strRoot, "/sdcard/iPECS_Communicator/rootca.pem") == true) {
                    Log.v(TAG, "succeeded to download file:rootca.pem");
                } else {
                    Log.e(TAG, "Failed to download file:rootca.pem");
                }
                clsDownloadFile.CloseSession();
            } else {
                Log.w(TAG, "m_strRoot == null NOT Download");
            }
        } else {
            // Each file follows the same pattern: Get when it is absent, otherwise CheckModify
            // against the server. The download session is closed after each transfer.
            if (m_strRoot != null && m_strRoot.length() > 0) {
                if (AppSettings.m_strLocalCallTag[0] == null || AppSettings.m_strLocalCallTag[0].equals("") || AppSettings.m_strLocalCallTag[0].length() <= 0 || !AppSettings.m_bHandover) {
                    if (clsDownloadFile.CheckModify(strUrl + m_strRoot, "/sdcard/iPECS_Communicator/rootca.pem") == true) {
                        Log.v(TAG, "succeeded to download file:rootca.pem");
                    } else {
                        Log.e(TAG, "Failed to download file:rootca.pem");
                    }
                    clsDownloadFile.CloseSession();
                }
            } else {
                Log.w(TAG, "m_strRoot == null NOT CheckModify");
            }
        }

        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/chainca.pem") == false) {
            if (m_strChain != null && m_strChain.length() > 0) {
                if (clsDownloadFile.Get(strUrl + m_strChain, "/sdcard/iPECS_Communicator/chainca.pem") == true) {
                    Log.v(TAG, "succeeded to download file:chainca.pem");
                } else {
                    Log.e(TAG, "Failed to download file:chainca.pem");
                }
                clsDownloadFile.CloseSession();
            } else {
                Log.w(TAG, "m_strChain == null NOT CheckModify");
            }
        } else {
            if (m_strChain != null && m_strChain.length() > 0) {
                if (AppSettings.m_strLocalCallTag[0] == null || AppSettings.m_strLocalCallTag[0].equals("") || AppSettings.m_strLocalCallTag[0].length() <= 0 || !AppSettings.m_bHandover) {
                    if (clsDownloadFile.CheckModify(strUrl + m_strChain, "/sdcard/iPECS_Communicator/chainca.pem") == true) {
                        Log.v(TAG, "succeeded to download file:chainca.pem");
                    } else {
                        Log.e(TAG, "Failed to download file:chainca.pem");
                    }
                    clsDownloadFile.CloseSession();
                }
            } else {
                Log.w(TAG, "m_strChain == null NOT CheckModify");
            }
        }

        // The device certificate is fetched as the local CA part, then the device id, then ".pem".
        // When m_strIMEI is null, string concatenation makes the name "null.pem".
        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/" + m_strIMEI + ".pem") == false) {

            Receiver.getInstance().displayToast(R.string.message_download_local_ca, 0);

            if (m_strLocal_CA != null && m_strLocal_CA.length() > 0) {
                if (clsDownloadFile.Get(strUrl + m_strLocal_CA + m_strIMEI + ".pem", "/sdcard/iPECS_Communicator/" + m_strIMEI + ".pem") == true) {
                    Log.v(TAG, "succeeded to download file:" + m_strIMEI + ".pem");
                } else {
                    Log.e(TAG, "Failed to download file:" + m_strIMEI + ".pem");
                }
                clsDownloadFile.CloseSession();
            } else {
                Log.w(TAG, "m_strLocal_CA == null NOT CheckModify");
            }

        } else {
            if (m_strLocal_CA != null && m_strLocal_CA.length() > 0) {
                if (AppSettings.m_strLocalCallTag[0] == null || AppSettings.m_strLocalCallTag[0].equals("") || AppSettings.m_strLocalCallTag[0].length() <= 0 || !AppSettings.m_bHandover) {
                    if (clsDownloadFile.CheckModify(strUrl + m_strLocal_CA + m_strIMEI + ".pem", "/sdcard/iPECS_Communicator/" + m_strIMEI + ".pem")) {
                        Log.v(TAG, "succeeded to download file:" + m_strIMEI + ".pem");
                    } else {
                        Log.e(TAG, "Failed to download file:" + m_strIMEI + ".pem");
                    }
                    clsDownloadFile.CloseSession();
                }
            } else {
                Log.w(TAG, "m_strLocal_CA == null NOT CheckModify");
            }
        }

        // The private key is kept in the app's own folder, which other apps cannot read.
        String strKeyPath = context.getFilesDir() + "/" + m_strIMEI + ".key";
        // Unlike the certificates, the key is stored under context.getFilesDir(). Its URL is the
        // local key part, then the device id, then ".key".
        if (AppUtils.checkIfFileExists(strKeyPath) == false) {
            Receiver.getInstance().displayToast(R.string.message_download_local_key, 0);

            if (m_strLocal_KEY != null && m_strLocal_KEY.length() > 0) {
                if (clsDownloadFile.Get(strUrl + m_strLocal_KEY + m_strIMEI + ".key", strKeyPath) == true) {
                    Log.v(TAG, "succeeded to download file:" + m_strIMEI + ".key");
                } else {
                    Log.e(TAG, "Failed to download file:" + m_strIMEI + ".key");
                }
                clsDownloadFile.CloseSession();
            } else {
                Log.w(TAG, "m_strLocal_KEY == null NOT CheckModify");
            }

        } else {
            if (m_strLocal_KEY != null && m_strLocal_KEY.length() > 0) {
                if (AppSettings.m_strLocalCallTag[0] == null || AppSettings.m_strLocalCallTag[0].equals("") || AppSettings.m_strLocalCallTag[0].length() <= 0 || !AppSettings.m_bHandover) {
                    if (clsDownloadFile.CheckModify(strUrl + m_strLocal_KEY + m_strIMEI + ".key", strKeyPath) == true) {
                        Log.v(TAG, "succeeded to download file:" + m_strIMEI + ".key");
                    } else {
                        Log.e(TAG, "Failed to download file:" + m_strIMEI + ".key");
                    }
                    clsDownloadFile.CloseSession();
                }
            } else {
                Log.w(TAG, "m_strLocal_KEY == null NOT CheckModify");
            }
        }
        // When the device-named file is missing, the certificate falls back to macaddr.pem and the
        // key to macaddr.key in the shared folder.
        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/" + m_strIMEI + ".pem") == true) {
            strCertFile = GetFile("/sdcard/iPECS_Communicator/" + m_strIMEI + ".pem");
        } else if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/macaddr.pem") == true) {
            strCertFile = GetFile("/sdcard/iPECS_Communicator/macaddr.pem");
        } else {
            strNotExistFile = "macaddr.pem";
        }

        // Each later check overwrites strNotExistFile, so the message names the last missing file
        // in this order: device certificate, chain, root, key. Example: with both the chain and
        // the key missing, the text names macaddr.key.
        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/chainca.pem") == false) {
            strNotExistFile = "chainca.pem";
        }

        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/rootca.pem") == false) {
            strNotExistFile = "rootca.pem";
        }

        // The chain and root files are read even when missing, and GetFile then returns "". A
        // missing file has already set strNotExistFile, though, so Init is not called.
        strCaCertFile = GetFile("/sdcard/iPECS_Communicator/chainca.pem");
        strRootCertFile = GetFile("/sdcard/iPECS_Communicator/rootca.pem");

        if (AppUtils.checkIfFileExists(strKeyPath) == true) {
            strKeyFile = GetFile(strKeyPath);
        } else if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/macaddr.key") == true) {
            strKeyFile = GetFile("/sdcard/iPECS_Communicator/macaddr.key");
        } else {
            strNotExistFile = "macaddr.key";
        }

        String strReturn = "";
        if (strNotExistFile != null) {
            Log.e(TAG, "file not exist.(" + strNotExistFile + ")");
            strReturn = context.getString(R.string.file_not_exist) + "(" + strNotExistFile + ")";
        } else {
            boolean bInit = true;
            try {
                // The four TLS modes pass the same PEM text (device certificate, then chain, then
                // root) and the same key, and differ only in cipher order. The mode name selects
                // the preferred cipher, AES or ARIA, and key type, ECDSA or RSA, and the other
                // suites follow as fallback. A mode that matches none of the four leaves bInit
                // true, so the factory is created without Init; a null mode throws and is returned
                // as an Init error.
                if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("AES_ECC")) {
                    bInit = CTlsFactory.Init(
                            strCertFile + strCaCertFile + strRootCertFile,
                            strKeyFile,
                            "ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA"
                    );
                    Log.v(TAG, "AES_ECC");
                    Log.v(TAG, "ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA");
                } else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("ARIA_ECC")) {
                    bInit = CTlsFactory.Init(
                            strCertFile + strCaCertFile + strRootCertFile,
                            strKeyFile,
                            "ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA"
                    );
                    Log.v(TAG, "ARIA_ECC");
                    Log.v(TAG, "ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA");
                } else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("AES_RSA")) {
                    bInit = CTlsFactory.Init(
                            strCertFile + strCaCertFile + strRootCertFile,
                            strKeyFile,
                            "DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA"
                    );
                    Log.v(TAG, "AES_RSA");
                    Log.v(TAG, "DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA");
                } else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("ARIA_RSA")) {
                    bInit = CTlsFactory.Init(
                            strCertFile + strCaCertFile + strRootCertFile,
                            strKeyFile,
                            "DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA"
                    );
                    Log.v(TAG, "ARIA_RSA");
                    Log.v(TAG, "DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA");
                }

            } catch (Exception e) {
                Log.e(TAG, "CTlsFactory.Init() error=" + e.toString());
                return "CTlsFactory.Init() error=" + e.toString();
            }
            // If Init reports false, the method ends here with an error text, before any factory
            // is created.
            if (!bInit) {
                return "CTlsFactory.Init() failed";
            }


            // The factory is stored both in this field and on the stack. StartEngine checks the
            // field to skip provisioning and certificate loading on later starts.
            m_clsTlsSocketFactory = new CTlsSocketFactory();
            m_clsSipStack.m_clsSslSocketFactory = m_clsTlsSocketFactory;
            Log.i(TAG, "born startEngine2 if");
        }
        return strReturn;
    }

    /**
     * Applies the VAD settings to the factory, then starts the stack with the setup. The factory
     * is passed to Start only when IsUseGips is true, and null otherwise. A null result from Start
     * means success.
     */
    private String StartEngine2(CGipsFactory clsGipsFactory, AppSettings clsAppSettings) {
        if (clsGipsFactory != null) {
            GipsSetup(clsGipsFactory, clsAppSettings);
        }
        String strResult = m_clsSipStack.Start(m_clsSetup, !clsAppSettings.IsUseGips() ? null : clsGipsFactory);

        if (strResult == null) {
            Log.v(TAG, "m_clsSipStack.Start - success");

            // The three callbacks are attached only after Start succeeds, and m_bStackStarted is
            // set last, so StopEngine never sees a started engine without callbacks in place.
            m_clsSipStack.GetRegisterManager().SetCallBack(this);

            m_clsSipStack.GetDialogManager().SetCallBack(this);
            m_clsSipStack.GetServiceManager().SetCallBack(this);

            Log.v(TAG, "Try login...");
            m_bStackStarted = true;

            strResult = "";
        } else {
            String strMsg;

            if (clsAppSettings.IsUseGips()) {
                strMsg = "SIP stack(gips) start error";
            } else {
                strMsg = "SIP stack start error";
            }

            strMsg += " result " + strResult;

            // On failure the stack object is dropped, so the next StartEngine creates a new one.
            // The returned text is the logout-success string, or "" if reading it throws; the
            // error itself is only logged.
            m_clsSipStack = null;

            Log.e(TAG, strMsg);
            strResult = "";
            try {
                strResult = Receiver.getInstance().mContext.getString(R.string.notify_logoutsuccess);
            } catch (Exception e) {
            }
        }
        return strResult;
    }

    /**
     * Fetches the provisioning file into the shared folder under "<server
     * ip>_sysconf_icomm_sip.cfg". It returns false when a download or modification check fails,
     * and true otherwise, including when the file exists and the check is skipped during a
     * handover.
     */
    public boolean ProvisioningFileCheck(Context context, String strUrl) {
        boolean bResult = true;
        DownloadFile clsDownloadFile = new DownloadFile(context);
        new PhoneProvisioning();
        String strFileUrl = strUrl + "sysconf_icomm_sip.cfg";
        if (AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/" + m_clsSetup.m_strSipServerIp + "_sysconf_icomm_sip.cfg") == false) {

            if (clsDownloadFile.Get(strFileUrl, "/sdcard/iPECS_Communicator/" + m_clsSetup.m_strSipServerIp + "_sysconf_icomm_sip.cfg") == false) {
                Log.e(TAG, "checkIfFileExists Failed to download file:sysconf_icomm_sip.cfg");
                bResult = false;
            }
        } else {
            if (AppSettings.m_strLocalCallTag[0] == null || AppSettings.m_strLocalCallTag[0].equals("") || AppSettings.m_strLocalCallTag[0].length() <= 0 || !AppSettings.m_bHandover) {

                if (clsDownloadFile.CheckModify(strFileUrl, "/sdcard/iPECS_Communicator/" + m_clsSetup.m_strSipServerIp + "_sysconf_icomm_sip.cfg") == true) {
                    Log.v(TAG, "CheckModify succeeded to download file : sysconf_icomm_sip.cfg");
                } else {
                    Log.e(TAG, "CheckModify Failed to download file : sysconf_icomm_sip.cfg");
                    bResult = false;
                }
            }
        }

        return bResult;
    }

    /**
     * Needs m_clsSipStack to exist. With true, this object becomes the stack's log sink, so
     * SendLog, RecvLog, DebugLog and SaveLog receive SIP traffic; with false it is detached.
     */
    public void ShowSIPLog(boolean bShow) {
        if (bShow)
            m_clsSipStack.m_clsSipLog = this;
        else
            m_clsSipStack.m_clsSipLog = null;
    }

    /**
     * Copies the voice activity detection settings into the factory. StartEngine2 calls it before
     * Start, so the settings are in place when the stack starts.
     */
    public void GipsSetup(CGipsFactory clsGipsFactory, AppSettings clsAppSettings) {
        if (clsGipsFactory != null) {
            clsGipsFactory.m_bVad = AppSettings.m_bVadEnable;
            clsGipsFactory.m_iVadMode = AppSettings.m_iVadMode;
            clsGipsFactory.m_bVadDisableDtx = AppSettings.m_bVadDisableDtx;
        }
    }

    /**
     * Returns false when the engine was not started. Otherwise it stops a running stack with
     * bClearCall, resets Receiver's clear-call flag, drops the TLS factory and the SSL context,
     * and returns true. Dropping the factory makes the next StartEngine load certificates and
     * provisioning again, while the stack object itself is kept and reused.
     */
    public boolean StopEngine(boolean bClearCall) {
        boolean bStopped = false;

        if (m_bStackStarted) {
            Log.v(TAG, "-->StopEngine()");
            // Stop is sent only while the stack reports IsRun. The started flag is cleared even
            // when the stack was no longer running.
            if (isRegistered()) {
                Log.v(TAG, "m_clsSipStack.stop()");
                m_clsSipStack.Stop(bClearCall);
                Receiver.getInstance();
                Receiver.m_bClearCall = false;
            }
            if (m_clsTlsSocketFactory != null) {
                m_clsTlsSocketFactory = null;
            }
            if (m_clsSslContext != null) {
                m_clsSslContext = null;
            }

            m_bStackStarted = false;
            bStopped = true;
        }

        return bStopped;
    }

    public void CheckEngine() {
        Log.v(TAG, "CheckEngin()");

    }

    /**
     * Returns IsRun of the stack, or false when there is no stack.
     */
    public boolean isRegistered() {
        return ((m_clsSipStack == null) ? false : m_clsSipStack.IsRun());
    }

    /**
     * Returns an IPv4 address as text, or null when none is found or listing the interfaces fails.
     * LTE-only mode delegates to getMobileIPAddress. Otherwise the first site-local address wins,
     * such as a 192.168.x.x address, and only when there is none is the first non-loopback IPv4
     * address taken.
     */
    public String getLocalIpAddress() {
        String strAddr = null;

        if (AppSettings.m_bLTEOnly == true) {
            Log.i(TAG, "Receiver.getInstance().mAppSetting.m_bLTEOnly => getMobileIPAddress");
            strAddr = getMobileIPAddress();
        } else {
            try {
                // prefer a site-local IPv4 address, else any non-loopback IPv4 address
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address 1 : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address 2 : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {

            }
        }

        return strAddr;
    }

    /**
     * Returns the first non-loopback IPv4 address of the interface named wlan0, or null.
     */
    public String getWiFiIPAddress() {
        String strAddr = null;

        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf.getName().equals("wlan0") == false) {
                        continue;
                    }
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address isLoopbackAddress : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        return strAddr;
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface except wlan0 and rmnet_usb0, in
     * the order the platform lists them, or null.
     */
    public String getMobileIPAddress() {
        String strAddr = null;

        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf.getName().equals("wlan0") || intf.getName().equals("rmnet_usb0"))
                    {
                        continue;
                    }
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address isLoopbackAddress : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        return strAddr;
    }

    /**
     * Same search as above, restricted to the interface named rmnet1.
     */
    public String getMobileIPAddress_rmnet1() {
        String strAddr = null;

        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf.getName().equals("rmnet1") == false)
                        continue;
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address rmnet1 : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        return strAddr;
    }

    /**
     * Same search as above, restricted to the interface named rmnet0.
     */
    public String getMobileIPAddress_rmnet0() {
        String strAddr = null;

        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf.getName().equals("rmnet0") == false)
                        continue;
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address rmnet0 : " + inetAddress.getHostAddress().toString());
                                strAddr = inetAddress.getHostAddress().toString();
                                return strAddr;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        return strAddr;
    }

    /**
     * Accepts the call that is in focus. With no line in focus, or when AcceptCall fails, an
     * "AcceptCallError" text is shown. Result 5 instead calls RestorGisp, which asks Receiver to
     * restore its settings, and shows no error.
     */
    public void answerCall() {
        if (m_iCallId == -1) {
            PrintLog("prinelio m_iCallId Error m_iCallId=" + m_iCallId);
            Receiver.getInstance().onReceiverText(3, "AcceptCallError", 0, 0);
        } else {
            int iResult = m_clsSipStack.GetDialogManager().AcceptCall(m_iCallId);

            if (iResult == 5) {
                System.out.println("srtp AcceptCall error CANCEL ~~~~~~~~~~RestorGisp  3 ");
                RestorGisp();

            } else if (iResult != 0) {
                PrintLog("prinelio AcceptCallError", "AcceptCallError" + " CallId=" + m_iCallId + ", iResult=" + iResult);
                Receiver.getInstance().onReceiverText(3, "AcceptCallError", 0, 0);
            }
        }
    }

    /**
     * Accepts a given line. Unlike the version without arguments, result 5 sends "restart_gips" to
     * Receiver and also shows the error text, because every non-zero result does.
     */
    public void answerCall(int iCallId) {
        if (iCallId == -1) {
            PrintLog("prinelio m_iCallId Error iCallId=" + iCallId);
            Receiver.getInstance().onReceiverText(3, "AcceptCallError", 0, 0);
        } else {
            int iResult = m_clsSipStack.GetDialogManager().AcceptCall(iCallId);

            if (iResult == 5) {

                Receiver.getInstance().sendMessage("restart_gips", "");
            }

            if (iResult != 0) {
                PrintLog("prinelio AcceptCallError", "AcceptCallError" + " CallId=" + iCallId + ", iResult=" + iResult);
                Receiver.getInstance().onReceiverText(3, "AcceptCallError", 0, 0);
            }
        }
    }

    /**
     * Ends the user's calls and returns the last dialog result, or -1 when nothing was sent. With
     * two lines paired, it joins them by a transfer. Otherwise it stops the partner line and then
     * the line in focus, and in conference mode with no ids set it stops each line in state mode
     * 3. All three ids are reset at the end, whatever the outcome.
     */
    public int rejectCall() {
        int iResult = -1;

        Log.v(TAG, "AutoCall [rejectCall] m_iCallId[0]=" + m_iCallId + ", m_iTransferCallId=" + m_iTransferCallId + ", m_iNotifyCallId=" + m_iNotifyCallId);

        if (m_iTransferCallId > -1 && m_iCallId > -1 && m_iNotifyCallId != 1) {
            Log.v(TAG, "AutoCall iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId,\tm_iTransferCallId);\t ");
            // join the two lines: the held call is transferred to the other one
            if (m_bLocalHold[0] && !m_bLocalHold[1]) {
                iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iTransferCallId, m_iCallId);
            } else if (!m_bLocalHold[0] && m_bLocalHold[1]) {
                iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId, m_iTransferCallId);
            }
            Log.v(TAG, "AutoCall iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId,\tm_iTransferCallId); iResult\t= " + iResult);
        } else {
            if (m_iTransferCallId > -1) {
                iResult = m_clsSipStack.GetDialogManager().StopCall(m_iTransferCallId);
                Log.i(TAG, "0802 m_iTransferCallId > -1 " + iResult);
            }
            if (m_iCallId > -1) {
                iResult = m_clsSipStack.GetDialogManager().StopCall(m_iCallId);
                Log.i(TAG, "0802 m_iCallId > -1 " + iResult);
            }
            Log.i(TAG, "born 20131011 m_iTransferCallId = " + m_iTransferCallId + ", m_iCallId = " + m_iCallId + ", m_bConferenceMode = " + Receiver.getInstance().engine().m_bConferenceMode);
            // Reached only when neither id was set on entry. The conference flag is read through
            // Receiver's engine().
            if (m_iTransferCallId == -1 && m_iCallId == -1 && Receiver.getInstance().engine().m_bConferenceMode) {
                Log.i(TAG, "born getState(0)" + Receiver.getInstance().getState(0) + ", getState(1) = " + Receiver.getInstance().getState(1));
                if (Receiver.getInstance().getStateMode(0) == 3) {
                    iResult = m_clsSipStack.GetDialogManager().StopCall(0);
                }
                if (Receiver.getInstance().getStateMode(1) == 3) {
                    iResult = m_clsSipStack.GetDialogManager().StopCall(1);
                }
                Log.i(TAG, "0802 m_bConferenceMode > -1 " + iResult);
            }
        }

        m_iCallId = -1;
        m_iTransferCallId = -1;
        m_iNotifyCallId = -1;
        Log.v(TAG, "rejectCall iResult=" + iResult);
        return iResult;
    }

    /**
     * Holds or resumes the given line and returns the dialog result. It returns -1 without sending
     * anything when neither m_iCallId nor m_iTransferCallId is set. The id passed in is used as is
     * and need not match either of them.
     */
    public int holdCall(int iCallID, boolean bHold) {
        int iResult = -1;

        Log.i(TAG, "holdCall bHold == " + bHold + ", m_iCallId== " + m_iCallId + ", m_iTransferCallId == " + m_iTransferCallId);

        if (m_iCallId != -1 || m_iTransferCallId != -1) {
            if (bHold) {
                PrintLog("Hold SipStack" + " iCallID (" + iCallID + ")" + " = bHold(" + bHold + ")");
                iResult = m_clsSipStack.GetDialogManager().HoldCall(iCallID);
            } else {
                iResult = m_clsSipStack.GetDialogManager().ResumeCall(iCallID);
            }
        }
        return iResult;
    }

    public void transferCall(String strCallee) {
        if (m_iCallId == -1)
            m_iCallId = 1;
        PrintLog("transferrer(" + strCallee + ") = m_iCallId(" + m_iCallId + ")");
        int iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId, strCallee);
        if (iResult != 0)
            PrintLog("TransferCall error,iResult=" + iResult);
    }

    /**
     * Forwards the call in focus to strCallee, even when m_iCallId is -1; the result is only
     * logged.
     */
    public void forwardCall(String strCallee) {
        Log.v(TAG, "ForwardCall(" + m_iCallId + ", " + strCallee + ")");
        int iResult = m_clsSipStack.GetDialogManager().ForwardCall(m_iCallId, strCallee);
        Log.v(TAG, "ForwardCall(" + m_iCallId + ", " + strCallee + "). iResult=" + iResult);
    }

    /**
     * An incoming message is dropped while Receiver is closing; otherwise it is passed on
     * unchanged.
     */
    @Override
    public void RecvSms(String strCaller, String strDisplayName, String strMessage) {
        Log.v(TAG, "RecvSms(" + strCaller + ","
                + strDisplayName + "," + strMessage + ")");

        if (Receiver.getInstance().m_bOnCloseProcessing == true) {
            Log.e(TAG, "cannot recvsms m_bOnCloseProcessing=true");
            return;
        }
        Receiver.getInstance().RecvSms(strCaller, strDisplayName, strMessage);
    }

    /**
     * Delivery result for an outgoing message, passed on to Receiver with its id and key.
     */
    @Override
    public void SentSms(int iSmsId, int iStatusCode, String strKey) {
        Log.v(TAG, "SendSms("
                + String.valueOf(iSmsId) + "," + String.valueOf(iStatusCode) + ")");

        Receiver.getInstance().SentSms(iSmsId, iStatusCode, strKey);

    }

    @Override
    public void SendLog(String strSendPacket) {
        Log.d(SIP_SEND_TAG, strSendPacket);
    }

    @Override
    public void RecvLog(String strRecvPacket) {
        Log.d(SIP_RECV_TAG, strRecvPacket);
    }

    @Override
    public void DebugLog(String strMessage) {
        Log.e(SIP_DEBUG_TAG, strMessage);
    }

    /**
     * Both directions write the direction word, a newline and the packet through a new SipLogSave,
     * with "" as the second argument.
     */
    @Override
    public void SaveLog(String strSendRecv, String strPacket) {
        String strLog = null;
        if (strSendRecv.equals("Send")) {
            strLog = strSendRecv + "\n" + strPacket;
        } else {
            strLog = strSendRecv + "\n" + strPacket;
        }

        SipLogSave clsFileWrite = new SipLogSave();
        clsFileWrite.writeToFile(strLog, "");
    }

    /**
     * Sends the tones on the line in focus and on the partner line, so both calls of a pair
     * receive them. It returns true when either send returned 0, and false when neither line is
     * set or there is no stack.
     */
    public boolean SendDtmf(String strTone) {
        boolean bIsSend = false;
        int iResult1 = -1, iResult2 = -1;

        if (m_clsSipStack == null || m_clsSipStack.GetDialogManager() == null) {
            return bIsSend;
        }

        if (m_iCallId > -1) {
            iResult1 = m_clsSipStack.GetDialogManager().SendDtmf(m_iCallId, strTone);
        }

        if (m_iTransferCallId > -1) {
            iResult2 = m_clsSipStack.GetDialogManager().SendDtmf(m_iTransferCallId, strTone);
        }

        if (iResult1 == 0 || iResult2 == 0) {
            bIsSend = true;
        }

        return bIsSend;
    }


    /**
     * Starts one subscription while registered: 0 the general one, 1 do-not-disturb, 2 call
     * forwarding. Any other value, or a stack that is not registered, does nothing.
     */
    public void ExecuteSubscribe(int iType) {
        if (isRegistered() == false)
            return;

        if (iType == 0) {
            m_clsSipStack.GetServiceManager().ExecuteSubscirbe();
        }
        if (iType == 1) {
            m_clsSipStack.GetServiceManager().ExecuteDoNotDisturbSubscirbe();
        }
        if (iType == 2) {
            m_clsSipStack.GetServiceManager().ExecuteCallForwardSubscirbe();
        }
    }


    /**
     * Passes the cancel and its reason straight to Receiver.
     */
    @Override
    public void CanceledCall(int iCallId, String strReason) {
        Log.v(TAG, "CanceledCall(" + iCallId + "," + strReason + ")");
        Receiver.getInstance().CanceledCall(iCallId, strReason);
    }

    /**
     * Forwards a NOTIFY to Receiver and returns Receiver's answer to the stack. The second data
     * value is not passed on.
     */
    @Override
    public boolean RecvNotify(String strNotifyType, String strNodeName, String strNodeData1, String strNodeDataValue1, String strNodeDataValue2) {
        return Receiver.getInstance().RecvNotify(strNotifyType, strNodeName, strNodeData1, strNodeDataValue1);
    }

    /**
     * Shows a toast and records 488 in Receiver's per-line status array at the given call id.
     */
    @Override
    public void NotAcceptableHere(int iCallId) {
        Receiver.getInstance().sendMessage("toast", Receiver.getInstance().mContext.getString(R.string.notacceptablehere));
        Receiver.getInstance().m_iSipStatusCode[iCallId] = 488;
    }

    @Override
    public void Pending(int iCallId) {
        Receiver.getInstance().sendMessage("toast", Receiver.getInstance().mContext.getString(R.string.Pending));
    }

    /**
     * Stores the page state in Receiver's 603 decline flag and returns
     * AppSettings.m_bUseAutoOnBroadcasting to the stack.
     */
    @Override
    public boolean PageStateNotify(boolean bPageState) {
        Receiver.getInstance().m_b603DeclineFlag = bPageState;
        return AppSettings.m_bUseAutoOnBroadcasting;
    }

    @Override
    public boolean GetConferenceMode() {
        return m_bConferenceMode;
    }

    /**
     * Always returns true.
     */
    public boolean CheckServerAddress() {
        Log.v(TAG, "GetDnsLookup CheckServerAddress");
        return true;
    }

    /**
     * Ends every call through rejectCall before the "restartPhoneanApp" event, so the restart
     * begins with no call ids set.
     */
    @Override
    public void restartPhoneanApp() {
        rejectCall();
        Receiver.getInstance().StateEvent(0, "restartPhoneanApp");
    }



    /**
     * Always returns true.
     */
    public boolean getDualIPsync() {

        return true;
    }


    /**
     * Always returns true.
     */
    public boolean getMultiIPsync() {

        return true;
    }


    /**
     * Any negative phone state in Receiver is reported as -1.
     */
    @Override
    public int getPhoneState() {
        if (Receiver.getInstance().mPhoneState < 0) {
            Log.i(TAG, "Prinelio_lege 9090 null");
            return -1;
        }
        return Receiver.getInstance().mPhoneState;
    }

    @Override
    public int getRegiSeq() {
        return AppSettings.m_iRegiSeq;
    }

    /**
     * Asks Receiver to restore its saved settings; answerCall calls it on result 5.
     */
    @Override
    public void RestorGisp() {
        System.out.println("CANCEL ~~~~~~~~~~RestorGisp  3 ");
        Receiver.getInstance().RestoreSetting();
    }

    @Override
    public boolean GetCommandState() {
        if (m_bCommand)
            return true;
        else
            return false;
    }

    /**
     * Result of a hold or resume request. 480 clears the line, and any code other than 200 then
     * runs MediaActive, which clears the hold flags and reports active media. So a failed hold
     * leaves the line marked as not held, and a 480 produces both the idle state and a MediaActive
     * event.
     */
    @Override
    public void GetHold(int iCallId, int iStatusCode) {
        m_iStatusCode = iStatusCode;
        Log.i(TAG, "born 20131216 iStatusCode == " + iStatusCode + ", iCallId == " + iCallId + ", m_bconference == " + GetConferenceMode());

        if (iStatusCode == 480) {
            Log.i(TAG, "born 20140204 480 or 488 stopCancelCall(" + iCallId + ")");
            ClearCall(iCallId, iStatusCode);
        }
        if (iStatusCode != 200) {
            Log.i(TAG, "born 20131216 iStatusCode == " + iStatusCode);
            MediaActive(iCallId);
        } else {
            Log.i(TAG, "born 20131216 iStatusCode == " + iStatusCode);
        }

    }

    /**
     * Empty; a cancel reported this way changes no state here.
     */
    @Override
    public void StopCancelCall(int iCallId) {
    }

    /**
     * Passed to Receiver as a "CheckRecord" event for the line.
     */
    @Override
    public void RecordCheck(int iCallId) {
        Receiver.getInstance().CallStateEvent(iCallId, "CheckRecord");
    }

    /**
     * The sequence number goes into the static AppSettings field before SetSetting is called on a
     * fresh AppSettings built from Receiver's context.
     */
    @Override
    public void setLocalSeq(int iLocalSeq) {
        Log.i(TAG, "setLocalSeq");
        AppSettings mAppSetting = new AppSettings(Receiver.getInstance().mContext);

        AppSettings.m_iLocalSeq = iLocalSeq;
        mAppSetting.SetSetting();
        Log.i(TAG, "Receiver.getInstance().mAppSetting.m_iLocalSeq == " + AppSettings.m_iLocalSeq);
    }

    /**
     * Re-INVITEs the active call through Receiver. RegisterSuccess calls this when a registration
     * completes while m_bCalling is set.
     */
    @Override
    public void HandoverCall() {
        Receiver.getInstance().Re_InviteCall();
    }
}
