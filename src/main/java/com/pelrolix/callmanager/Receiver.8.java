package com.pelrolix.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import java.lang.reflect.Method;

/**
 * Receives outgoing-call, boot, phone-state, dock, headset, screen, connectivity and Wi-Fi scan
 * broadcasts for the SIP client. The static fields carry call and handover state between
 * broadcasts.
 */
public class Receiver extends BroadcastReceiver {

    /**
     * While this is null, phone-state broadcasts are ignored and connectivity handling skips its
     * handover part.
     */
    public static SipStack mSipStack = null;
    public static CGipsFactory m_clsGipsFactory = null;
    public static boolean bOutgoing = false;
    /**
     * When true, outgoing calls pass through untouched. It is reset to false when the phone goes
     * idle.
     */
    public static boolean m_bOutBoundSelection = false;
    public static CallStateEvent mCallStateEvent = null;
    public static boolean m_bLogin = false;
    /**
     * Once true, every later broadcast returns at the top of onReceive. It is set when
     * LaunchOnStartup is off at boot.
     */
    public static boolean m_bTobeClose = false;
    public static ConnectivityManager connectivity = null;
    public static boolean m_bWiFiState = false;
    /**
     * False lets the connectivity handler reach the call-tag handover section. True skips that
     * section, apart from the final Wi-Fi disconnect check.
     */
    public static boolean m_bClearCall = false;
    public static boolean m_bToWiFi = false;
    /**
     * Above 1, with a call up on either line, connectivity handling stops before the call-tag
     * section.
     */
    public static int m_iLTEOnly_delay = 0;
    /**
     * Set just before most re-registers. While it is true, Wi-Fi handover and the forced mobile
     * route are skipped.
     */
    public static boolean m_bHandovering = false;

    public boolean mScreenOn;
    /**
     * Indexed 0 and 1, one entry per SIP line, so it must hold at least two elements. m_iCallState
     * follows the same layout.
     */
    public int[] m_iCallType;
    public int m_CurrentRingMode;
    public int m_CurrentRingVolume;
    public boolean m_TelephoneRingFlag;
    public int docked;
    public int headset;
    public int[] m_iCallState;
    public Context mContext;
    public String newNumber;
    /**
     * Five entries are reset to 50 when both lines go idle, so the array needs at least five
     * elements.
     */
    public int[] s_avg_lv;
    WifiManager wm;
    public boolean m_bLockScreen;
    private TelephonyManager mTelephonyManager;
    private ConnectivityManager pConnectivity;
    public int mPhoneState;
    public boolean m_bSpeakerMode;
    public AudioManager Audiomanager;
    public boolean m_bHandoverCall;
    public boolean m_bStartCall;
    public boolean m_bStartMobileCall;
    public boolean m_bWiFiEnabled;
    public boolean m_bMobileEnabled;
    private Thread newThrd;
    public boolean bWifi_Scan;

    // Call states used below: 0 = idle, 1 = dialing, 2 = early, 3 = in call.
    // Call type 1 marks a VCC call.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Receiver", "onReceive: ");

        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (m_bTobeClose || intent == null) {
            return;
        }

        mContext = context;
        String intentAction = intent.getAction();

        Log.i("Receiver", "intent Action = " + intentAction + ", " + m_bOutBoundSelection);

        // For ACTION_NEW_OUTGOING_CALL this is the dialed number. For other broadcasts it is
        // usually null and unused.
        newNumber = getResultData();

        // Outbound
        if (intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Once a selection has been made, the number is left as dialed.
            if (!m_bOutBoundSelection) {
                Log.i("Receiver",
                        "robin 20140110 AppSettings.m_bUsePreferredType = "
                                + AppSettings.m_bUsePreferredType);
                if (!AppSettings.m_bUsePreferredType) {
                    setResultData(newNumber);
                } else {
                    // A null result cancels the native cellular call. The number is then offered
                    // in CallSelectionDialog instead.
                    setResultData(null);
                    // This local thread shadows the newThrd field, so the field is not set here.
                    // The dialog opens 200 ms later, off the receiving thread.
                    Thread newThrd = new Thread() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }

                            // newNumber is the instance field, read when the thread runs. A null
                            // or empty number only logs.
                            if (newNumber != null && newNumber.length() > 0) {

                                Log.i("Receiver", "robin 20131015 Outbound");

                                Intent selectionIntent = new Intent(
                                        mContext,
                                        CallSelectionDialog.class);
                                // An activity started from a receiver context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                selectionIntent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // '#' has to be escaped inside the URI
                                newNumber = newNumber.replaceAll("#",
                                        "%23");
                                // Uri.parse treats '#' as the start of a fragment, so the number
                                // is escaped first. For example, "*123#" is passed as "*123%23"
                                // and the trailing digit survives in the data.
                                selectionIntent.setData(Uri
                                        .parse(newNumber));

                                mContext.startActivity(selectionIntent);
                            } else {
                                Log.e("Receiver", "Dont Get Outbound Number !!");
                            }

                        }
                    };
                    newThrd.start();
                }
            }

        } else {
            if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {

                SharedPreferences mSharedPreferences = context.getSharedPreferences("com.phonean.app_preferences",
                        Context.MODE_PRIVATE);

                // A missing preference counts as true, so the service starts at boot by default.
                boolean bLaunchOnStartup = mSharedPreferences.getBoolean("LaunchOnStartup", true);
                if (!bLaunchOnStartup) {
                    m_bTobeClose = true;
                    m_bClearCall = true;
                    stopReceiver(null);
                    Log.i("Receiver", "20150713 stopReceiver 3");
                    context.stopService(new Intent(context, RegisterService.class));
                    return;
                }
                // Stopping before starting makes the service begin fresh.
                context.stopService(new Intent(context, RegisterService.class));
                context.startService(new Intent(context, RegisterService.class));
            }
            else if (intentAction.equals("vpn.connectivity")) {
                // VPN connectivity broadcasts need no handling here
            }
            else if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                Log.i("Receiver", "Examplesoft ACTION_PHONE_STATE_CHANGED");

                // SIP stack is not ready, forget this call
                if (!RegisterService.bRegistered || mSipStack == null) {
                    return;
                }

                String newState = intent
                        .getStringExtra(TelephonyManager.EXTRA_STATE);

                Log.i("Receiver", "Examplesoft newState = " + newState);

                // Broadcasts flagged with the app's own name are ignored
                if (intent.getBooleanExtra(context.getString(R.string.app_name), false) == true) {
                }
                else if (newState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    mPhoneState = TelephonyManager.CALL_STATE_RINGING;

                    if (mCallStateEvent != null) {
                        // With auto-reject on, the cellular call is ended only when a SIP line is
                        // in call. Otherwise nothing is done.
                        if (AppSettings.m_bUseAutoRejectCDMACall == true) {
                            if (m_iCallState[0] == 3 || m_iCallState[1] == 3) {
                                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                try {
                                    // getITelephony is a hidden TelephonyManager method reached by
                                    // reflection to end the incoming cellular call. Any failure
                                    // here goes to the catch, and the SIP call is left as it was.
                                    Class<?> c = Class.forName(telMgr.getClass().getName());
                                    Method m = c.getDeclaredMethod("getITelephony");
                                    m.setAccessible(true);
                                    com.android.internal.telephony.ITelephony telephonyService = (com.android.internal.telephony.ITelephony) m.invoke(telMgr);

                                    intent.getExtras();
                                    telephonyService.endCall();
                                    Log.i("Receiver", "1. TonePlay true");
                                    StartVibrate();

                                    try {
                                        // This sleep, the vibration and the 3 s sleep in the
                                        // finally block all run on the thread that called
                                        // onReceive. An auto-reject holds this broadcast for up to
                                        // about 5 s.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                    StopVibrate();

                                    String strMobileIP = new String();
                                    String strInfoIP = new String();

                                    // For a call started on mobile, the rmnet1 address is a second
                                    // candidate. Otherwise only the local address is compared.
                                    if (m_bStartMobileCall == true) {
                                        strInfoIP = mSipStack.getMobileIPAddress_rmnet1();
                                        Log.i("Receiver", "getMobileIPAddress_rmnet1 = " + strInfoIP);
                                        strMobileIP = mSipStack.getMobileIPAddress();
                                    } else {
                                        strMobileIP = mSipStack.getLocalIpAddress();
                                    }

                                    if (!mSipStack.m_clsSetup.m_strLocalIp.equals(strMobileIP)
                                            && !mSipStack.m_clsSetup.m_strLocalIp.equals(strInfoIP)) {
                                        // strMobileIP is preferred and strInfoIP is the fallback.
                                        // When both are empty, the method returns without
                                        // re-registering.
                                        if ((strMobileIP == null) || (strMobileIP.equals(""))) {
                                            if ((strInfoIP == null) || (strInfoIP.equals(""))) {
                                                return;
                                            }

                                            Log.i("Receiver", "strMobileIP = " + strInfoIP);
                                            mSipStack.m_clsSetup.m_strLocalIp = strInfoIP;
                                        } else {

                                            Log.i("Receiver", "strMobileIP = " + strMobileIP);
                                            mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
                                        }

                                        m_bHandoverCall = true;
                                        m_bClearCall = false;

                                        // The local IP and the cleared message are both set before
                                        // ExecuteReRegister, so the re-register sees the updated
                                        // setup.
                                        mSipStack.m_clsSetup.m_clsMessage = null;

                                        m_bHandovering = true;
                                        Log.i("Receiver", "20151112 m_bHandovering = true 4");
                                        mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                        Log.i("Receiver", "20150629 ExecuteReRegister 5");
                                    } else {
                                        Log.i("Receiver", "Same IP " + mSipStack.m_clsSetup.m_strLocalIp
                                                + " ?? " + strMobileIP + ", " + strInfoIP);
                                    }

                                } catch (Exception e) {
                                    Log.e("Receiver", "Exception object: " + e.toString());
                                } finally {
                                    // The finally block also runs after the early return inside
                                    // the try when neither address is known. So the screen-on, the
                                    // toast and the 3 s pause follow every auto-reject, including
                                    // one where reflection failed.
                                    ScreenOn(3000);
                                    displayToast(context.getString(R.string.message_auto_rejected_cdmacall), Toast.LENGTH_LONG);
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {

                            if (m_iCallState[0] == 1 || m_iCallState[1] == 1) {
                                displayToast(context.getString(R.string.message_auto_rejected_sipcall), Toast.LENGTH_LONG);
                                if (m_iCallState[0] == 1) {
                                    stopCall(0);
                                } else {
                                    stopCall(1);
                                }
                            }
                            else if (m_iCallState[0] == 2 || m_iCallState[1] == 2) {
                                displayToast(context.getString(R.string.message_auto_rejected_sipcall), Toast.LENGTH_LONG);
                                if (m_iCallState[0] == 2) {
                                    stopCall(0);
                                } else {
                                    stopCall(1);
                                }
                            }
                            else if (m_iCallState[0] == 3 || m_iCallState[1] == 3) {
                                try {

                                    if (Audiomanager == null) {
                                        Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                    }
                                    // The ringer mode and voice volume are saved and the ring
                                    // stream muted. m_TelephoneRingFlag marks this, and offhook or
                                    // idle unmute the ring stream and clear the flag.
                                    m_CurrentRingMode = Audiomanager.getRingerMode();
                                    m_CurrentRingVolume = Audiomanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                                    m_TelephoneRingFlag = true;
                                    Audiomanager.setStreamMute(AudioManager.STREAM_RING, true);

                                    Log.i("Receiver", "2. TonePlay true");
                                    Log.i("Receiver", "StartVibrate");
                                    StartVibrate();
                                    String strMobileIP = new String();
                                    String strInfoIP = new String();

                                    if (m_bStartMobileCall == true) {
                                        strInfoIP = mSipStack.getMobileIPAddress_rmnet1();
                                        Log.i("Receiver", "getMobileIPAddress_rmnet1 = " + strInfoIP);
                                        strMobileIP = mSipStack.getMobileIPAddress();
                                    } else {
                                        strMobileIP = mSipStack.getLocalIpAddress();
                                    }

                                    if (!mSipStack.m_clsSetup.m_strLocalIp.equals(strMobileIP)
                                            && !mSipStack.m_clsSetup.m_strLocalIp.equals(strInfoIP)) {
                                        if ((strMobileIP == null) || (strMobileIP.equals(""))) {
                                            if ((strInfoIP == null) || (strInfoIP.equals(""))) {
                                                return;
                                            }
                                            Log.i("Receiver", "strMobileIP = " + strInfoIP);
                                            mSipStack.m_clsSetup.m_strLocalIp = strInfoIP;
                                        } else {

                                            Log.i("Receiver", "strMobileIP = " + strMobileIP);
                                            mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
                                        }

                                        m_bHandoverCall = true;
                                        m_bClearCall = false;
                                        mSipStack.m_clsSetup.m_clsMessage = null;

                                        m_bHandovering = true;
                                        Log.i("Receiver", "20151112 m_bHandovering = true 5");
                                        mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                        Log.i("Receiver", "20150629 ExecuteReRegister 6");
                                    } else {
                                        Log.i("Receiver", "Same IP " + mSipStack.m_clsSetup.m_strLocalIp
                                                + " ?? " + strMobileIP + ", " + strInfoIP);
                                    }

                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {

                                    }
                                    Log.i("Receiver", "2. TonePlay false");

                                    StopVibrate();

                                    Log.i("Receiver", "StopVibrate");

                                    // Call type 1 on either line shows the closed message.
                                    // Otherwise the SIP call is reported as held.
                                    if (m_iCallType[0] == 1 || m_iCallType[1] == 1) {

                                        displayToast(context.getString(R.string.message_sipcallisclosed), Toast.LENGTH_LONG);
                                    } else {

                                        displayToast(context.getString(R.string.message_sipcallisheld), Toast.LENGTH_LONG);
                                    }

                                } catch (Exception e) {
                                    Log.i("Receiver", "Ring Exception == " + e);
                                }
                            }

                        }
                    }
                } else if (newState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {	// Phone is offhook
                    mPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;

                    if (Audiomanager == null) {
                        Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    }
                    // Going offhook always unmutes the ring stream, whether or not it was muted.
                    Audiomanager.setStreamMute(AudioManager.STREAM_RING, false);

                    if (mCallStateEvent != null) {

                        if (m_iCallType[0] != 1 && m_iCallState[0] == 3) {

                            if (bOutgoing == true) {

                                if (wm != null) {
                                    wm.startScan();
                                }

                                System.out.println("Examplesoft_Vcc " +
                                        "--> CALL_STATE_OFFHOOK --> startScan (0) ");
                            } else {

                                System.out.println("MediaLocalHold (0) ");
                                // The command flag is raised before the re-register and the local
                                // hold.
                                mSipStack.m_bCommand = true;

                                String strMobileIP = new String();
                                String strInfoIP = new String();

                                if (m_bStartMobileCall == true) {
                                    strInfoIP = mSipStack.getMobileIPAddress_rmnet1();
                                    Log.i("Receiver", "getMobileIPAddress_rmnet1 = " + strInfoIP);
                                    strMobileIP = mSipStack.getMobileIPAddress();
                                } else {
                                    strMobileIP = mSipStack.getLocalIpAddress();
                                }

                                if (!mSipStack.m_clsSetup.m_strLocalIp.equals(strMobileIP)
                                        && !mSipStack.m_clsSetup.m_strLocalIp.equals(strInfoIP)) {
                                    if ((strMobileIP == null) || (strMobileIP.equals(""))) {
                                        if ((strInfoIP == null) || (strInfoIP.equals(""))) {
                                            // Without any usable address, the hold event below is
                                            // not sent.
                                            return;
                                        }
                                        Log.i("Receiver", "strMobileIP = " + strInfoIP);
                                        mSipStack.m_clsSetup.m_strLocalIp = strInfoIP;
                                    } else {

                                        Log.i("Receiver", "strMobileIP = " + strMobileIP);
                                        mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
                                    }

                                    m_bHandoverCall = true;
                                    m_bClearCall = false;

                                    mSipStack.m_clsSetup.m_clsMessage = null;

                                    m_bHandovering = true;
                                    Log.i("Receiver", "20151112 m_bHandovering = true 6");
                                    mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                    Log.i("Receiver", "20150629 ExecuteReRegister 7");
                                } else {
                                    Log.i("Receiver", "Same IP " + mSipStack.m_clsSetup.m_strLocalIp
                                            + " ?? " + strMobileIP + ", " + strInfoIP);
                                }

                                mCallStateEvent.setStateEvent(0, "MediaLocalHold");
                                return;
                            }
                        } else {

                            if (m_TelephoneRingFlag) {
                                Log.i("Receiver", "robin 00 m_iCallState[0] != SipUserAgent.UA_STATE_INCALL");
                                if (Audiomanager == null) {
                                    Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                }
                                Log.i("Receiver", "5. setRingerMoe = " + m_CurrentRingMode);

                                m_TelephoneRingFlag = false;
                            }

                            stopCall(0);
                        }

                        if (m_iCallType[1] != 1 && m_iCallState[1] == 3) {

                            if (bOutgoing == true) {

                                System.out.println("examplesoft_VCC " +
                                        "CALL_STATE_OFFHOOK --> startScan (1) ");
                                if (wm != null) {
                                    wm.startScan();
                                }

                            } else {

                                mSipStack.m_bCommand = true;

                                String strMobileIP = new String();
                                String strInfoIP = new String();

                                if (m_bStartMobileCall == true) {
                                    strInfoIP = mSipStack.getMobileIPAddress_rmnet1();
                                    Log.i("Receiver", "getMobileIPAddress_rmnet1 = " + strInfoIP);
                                    strMobileIP = mSipStack.getMobileIPAddress();
                                } else {
                                    strMobileIP = mSipStack.getLocalIpAddress();
                                }

                                if (!mSipStack.m_clsSetup.m_strLocalIp.equals(strMobileIP)
                                        && !mSipStack.m_clsSetup.m_strLocalIp.equals(strInfoIP)) {
                                    if ((strMobileIP == null) || (strMobileIP.equals(""))) {
                                        if ((strInfoIP == null) || (strInfoIP.equals(""))) {
                                            return;
                                        }
                                        Log.i("Receiver", "strMobileIP = " + strInfoIP);
                                        mSipStack.m_clsSetup.m_strLocalIp = strInfoIP;
                                    } else {

                                        Log.i("Receiver", "strMobileIP = " + strMobileIP);
                                        mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
                                    }

                                    m_bHandoverCall = true;
                                    m_bClearCall = false;

                                    mSipStack.m_clsSetup.m_clsMessage = null;

                                    m_bHandovering = true;
                                    Log.i("Receiver", "20151112 m_bHandovering = true 7");
                                    mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                    Log.i("Receiver", "20150629 ExecuteReRegister 8");
                                } else {
                                    Log.i("Receiver", "Same IP " + mSipStack.m_clsSetup.m_strLocalIp
                                            + " ?? " + strMobileIP + ", " + strInfoIP);
                                }

                                System.out.println("MediaLocalHold (1) ");
                                mCallStateEvent.setStateEvent(0, "MediaLocalHold");
                                return;
                            }

                        }

                        else {

                            if (m_TelephoneRingFlag) {
                                if (Audiomanager == null) {
                                    Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                }
                                Log.i("Receiver", "6. setRingerMoe = " + m_CurrentRingMode);
                                m_TelephoneRingFlag = false;

                            }
                            stopCall(1);
                        }
                    }
                }
                else if (newState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {	// Phone is idle
                    mPhoneState = TelephonyManager.CALL_STATE_IDLE;
                    // Clearing this makes the next outgoing call go through the selection dialog
                    // again.
                    m_bOutBoundSelection = false;
                    Log.i("Receiver", "20151208 m_bOutBoundSelection = false 2");
                    if (Audiomanager == null) {
                        Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    }

                    Audiomanager.setStreamMute(AudioManager.STREAM_RING, false);
                    Log.i("Receiver", "robin 20131126 m_bOutBoundSelection = " + m_bOutBoundSelection);

                    if (mCallStateEvent != null) {

                        if (bOutgoing == true) {

                            bOutgoing = false;
                            // The VCC incoming flag is cleared only when the call that ended was
                            // outgoing.
                            mSipStack.m_clsSetup.m_bVCCincoming = false;

                            Log.i("Receiver", "releaseRingSensor()");
                            releaseRingSensor();
                        }

                        if (m_TelephoneRingFlag) {

                            if (Audiomanager == null) {
                                Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                            }

                            Log.i("Receiver", "7. setRingerMoe = " + m_CurrentRingMode);
                            m_TelephoneRingFlag = false;

                        }
                        if (m_bSpeakerMode) {

                            // Turning the loudspeaker off and then on again restores speaker
                            // output after the cellular call.
                            m_clsGipsFactory.SetLoudspeakerStatus(false);
                            m_clsGipsFactory.SetLoudspeakerStatus(true);
                        }
                    }

                    // The RSSI averages are reset only when both lines are idle.
                    if (m_iCallState[0] == 0 && m_iCallState[1] == 0 && newThrd != null) {
                        for (int i = 0; i < 5; i++) {
                            Receiver.getInstance().s_avg_lv[i] = 50;
                        }
                        bWifi_Scan = false;
                        Log.i("Receiver", "bWifi_Scan = false; 00");

                        WiFi_RSSI_Scan(false, getDefaultRSSI());
                    }

                }
            }
            else if (intentAction.equals("android.inten_Nt.action.DOCK_EVENT")) {

                // Defaults to -1 when the extra is missing. headset below defaults to 0.
                docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            }
            else if (intentAction.equals(Intent.ACTION_HEADSET_PLUG)) {

                headset = intent.getIntExtra("state", 0);
            }

            else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {

                Thread newThrd = new Thread() {

                    @Override
                    public void run() {
                        // The screen flags are written on a new thread, not on the receiving
                        // thread.
                        mScreenOn = true;
                        m_bLockScreen = false;
                        ShowLockScreen();
                    }
                };
                newThrd.start();

            }

            else if (intentAction.equals(Intent.ACTION_USER_PRESENT)) {

            }
            else if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {

                Thread newThrd = new Thread() {

                    @Override
                    public void run() {

                        mScreenOn = false;
                        m_bLockScreen = false;
                        ShowLockScreen();

                    }

                };
                newThrd.start();

            }

            else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                Log.i("Receiver", "--> intentAction NETWORK_STATE_CHANGED_ACTION");
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // Each NetworkInfo may be null on a device without that network type.
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mobileHipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // The returned class name is not used here.
                getOnActivity();

                if (mSipStack != null)
                {
                    if (AppSettings.m_bLTEOnly == true)
                    {
                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY");

                        // This branch needs both lines non-idle. A call started on mobile keeps
                        // handover state, and any other call is cleared.
                        if (m_iCallState[0] != 0 && m_iCallState[1] != 0)
                        {
                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                    + " [!= UA_STATE_IDLE]");

                            if (m_bStartMobileCall == true)
                            {
                                m_bClearCall = false;
                            }
                            else
                            {
                                m_bClearCall = true;
                            }

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                    + " [!= UA_STATE_IDLE] m_bClearCall = " + m_bClearCall);
                        }
                        else if (m_iCallState[0] != 3 && m_iCallState[1] != 3)
                        {
                            // With both lines idle, registration restarts and the broadcast ends.
                            if (m_iCallState[0] == 0 && m_iCallState[1] == 0 && wm != null)
                            {
                                Log.i("Receiver", "20150629 LTE ONLY -> Wi-Fi change Regist");
                                Log.i("Receiver", "20150709 sendMessage(restar) 2");
                                sendMessage("restart", "");
                                return;
                            }
                        }
                        else
                        {
                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                    + " [== UA_STATE_INCALL]");
                            if (m_bStartMobileCall == true)
                            {
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                        + " [== UA_STATE_INCALL] if m_bStartMobileCall = " + m_bStartMobileCall);

                                // WifiManager.disconnect is called only below API 21. Either way
                                // the call stays on mobile and handling ends.
                                if (wm != null && wm.isWifiEnabled() && getSDK_Version() < 21)
                                {
                                    wm.disconnect();
                                    Log.i("Receiver", "wm.disconnect() 6");
                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                            + " [== UA_STATE_INCALL] Wifi Disconnect");
                                }
                                return;
                            }

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                    + " [== UA_STATE_INCALL] else m_bStartMobileCall = " + m_bStartMobileCall);
                            // Handover needs a non-empty local call tag on either line.
                            if ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                                    || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0))
                            {
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                        + " [== UA_STATE_INCALL] TAG INFO");
                                // m_bHandoverCall is raised once, so later broadcasts skip this
                                // block until it is cleared.
                                if (m_bHandoverCall == false)
                                {
                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                            + " [== UA_STATE_INCALL] TAG INFO m_bHandoverCall =" + m_bHandoverCall);

                                    m_bHandoverCall = true;
                                    m_bClearCall = false;

                                    try {
                                        if (m_bStartMobileCall == true)
                                        {
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] TAG INFO m_bStartMobileCall = TRUE");
                                            return;
                                        }

                                        // Because && binds tighter than ||, a connected
                                        // high-priority mobile network matches even when
                                        // m_bUseMobile is false. This condition only logs.
                                        if (AppSettings.m_bUseMobile == true && mobile != null && mobile.isAvailable() && mobile.isConnected()
                                                || mobileHipri != null && mobileHipri.isAvailable() && mobileHipri.isConnected())
                                        {
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] TAG INFO m_bUseMobile = TRUE");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] TAG INFO mobile = isAvailable");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] TAG INFO mobile = isConnected");
                                        }

                                        if (wm != null && wm.isWifiEnabled() && getSDK_Version() < 21) {
                                            wm.disconnect();
                                            Log.i("Receiver", "wm.disconnect() 7");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] TAG INFO wm != null disconnect");
                                        }
                                        Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 8");
                                        // When the forced mobile route succeeds, the mobile
                                        // address is used. Otherwise the local address is used.
                                        if (forceMobileConnectionForAddress(mContext, "", "start"))
                                        {
                                            String strIP = mSipStack.getMobileIPAddress();
                                            if ((strIP != null)) {
                                                Log.i("Receiver", "strMobileIP = " + strIP);
                                            }

                                            mSipStack.m_clsSetup.m_clsMessage = null;
                                            mSipStack.m_clsSetup.m_strLocalIp = strIP;

                                            m_bHandovering = true;
                                            Log.i("Receiver", "20151112 m_bHandovering = true 8");
                                            mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                            Log.i("Receiver", "20150629 ExecuteReRegister 9");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] forceMobileConnectionForAddress Address = " + strIP);
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] forceMobileConnectionForAddress ExecuteReRegister");

                                        } else {
                                            String strIP = mSipStack.getLocalIpAddress();
                                            if ((strIP != null)) {
                                                Log.i("Receiver", "strMobileIP = " + strIP);
                                            }

                                            // Handover start
                                            m_bHandoverCall = true;
                                            m_bClearCall = false;
                                            mSipStack.m_clsSetup.m_clsMessage = null;
                                            mSipStack.m_clsSetup.m_strLocalIp = strIP;
                                            mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                            Log.i("Receiver", "20150629 ExecuteReRegister 9-1 else");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] forceMobileConnectionForAddress False = Address Null");
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                                    + " [== UA_STATE_INCALL] forceMobileConnectionForAddress ExecuteReRegister");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION "
                                                + "IOException = " + e.toString());
                                        e.printStackTrace();
                                    }

                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION <-- LTE ONLY"
                                            + " [== UA_STATE_INCALL]");
                                    // The return skips the tag section and the status check below.
                                    return;
                                }

                            }
                        }
                    }

                    else if (!AppSettings.m_bLTEOnly)
                    {

                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY NOT");

                        // With handover off, m_bClearCall is set and the tag section below is
                        // skipped.
                        if (AppSettings.m_bHandover == true) {

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 1");

                            Log.i("Receiver", "20151113 CallState(0): " + m_iCallState[0]);
                            Log.i("Receiver", "20151113 CallState(1): " + m_iCallState[1]);

                            if (m_iCallState[0] != 0 && m_iCallState[1] != 0)
                            {

                                if (m_bStartMobileCall == true)
                                {
                                    m_bClearCall = false;

                                }
                                else
                                {
                                    m_bClearCall = true;
                                }

                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140530 m_bClearCall 1-1 = " + m_bClearCall);

                            }
                            else if (m_iCallState[0] != 3 && m_iCallState[1] != 3)
                            {
                                // Registration restarts only when both lines are idle and Wi-Fi is
                                // enabled.
                                if (m_iCallState[0] == 0 && m_iCallState[1] == 0 && wm != null
                                        && wm.isWifiEnabled())
                                {
                                    Log.i("Receiver", "20150625 casey Handover init, restart regi , m_bLogin == " + m_bLogin);
                                    Log.i("Receiver", "sendMessage restart 3");
                                    sendMessage("restart", "");
                                }
                            }
                            else
                            {
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 2");

                                // No mobile connection during a call means the call can only move
                                // to Wi-Fi.
                                if (!mobile.isConnected() && !mobileHipri.isConnected())
                                {
                                    wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    // Wi-Fi is not up yet, so reconnect below API 21 and wait for
                                    // the next broadcast.
                                    if (!wifiInfo.isConnected())
                                    {
                                        if (getSDK_Version() < 21) {
                                            wm.reconnect();
                                        }
                                        return;
                                    }

                                    if (newThrd != null) {
                                        Log.i("Receiver", "20150629 NETWORK_STATE_CHANGED_ACTION 20140930 newThrd != null");

                                        // The setup already uses the Wi-Fi address, so there is
                                        // nothing to hand over.
                                        if (TextUtils.equals(mSipStack.m_clsSetup.m_strLocalIp, mSipStack.getWiFiIPAddress())) {

                                            return;

                                        }

                                        Log.i("Receiver", "20151215 m_clsSetup: " +
                                                mSipStack.m_clsSetup.m_strLocalIp + "\n" +
                                                mSipStack.getWiFiIPAddress());

                                    }

                                    if (m_bHandovering == true) {
                                        Log.i("Receiver", "20150629 m_bHandovering = true");
                                        return;
                                    }

                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 4");

                                    NetworkInfo.State wifiState = null;

                                    // This stays false while waiting and becomes true only once
                                    // Wi-Fi is connected.
                                    m_bHandoverCall = false;

                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 m_bHandoverCall == false 3");

                                    int iCount = 0;

                                    // Wait up to 30 x 200 ms for Wi-Fi to come up
                                    while (iCount < 30) {
                                        try {

                                            wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                                            if (wifiState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
                                                Thread.sleep(200);
                                                iCount++;
                                                continue;
                                            }
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 wifi to wifi handover connected");
                                        } catch (InterruptedException e) {

                                        }
                                        break;
                                    }

                                    if (wifiState.compareTo(NetworkInfo.State.CONNECTED) == 0) {

                                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 4-3");

                                        m_bHandoverCall = true;
                                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 m_bHandoverCall == true 4");
                                        m_bClearCall = false;
                                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140530 m_bClearCall 2 = " + m_bClearCall);

                                        String strIP = mSipStack.getWiFiIPAddress();
                                        if ((strIP != null)) {
                                            Log.i("Receiver", "20151112 strIP = " + strIP);

                                        }

                                        mSipStack.m_clsSetup.m_clsMessage = null;
                                        mSipStack.m_clsSetup.m_strLocalIp = strIP;

                                        m_bHandovering = true;
                                        Log.i("Receiver", "20151112 m_bHandovering = true 9");
                                        mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                        Log.i("Receiver", "20150629 ExecuteReRegister 11");

                                    } else if (newThrd == null) {
                                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 newThrd != null");

                                        Log.i("Receiver", "20150629 Network Not Connection");

                                        sendMessage("restart", "");

                                        return;
                                    }

                                }
                                else
                                {
                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 2-1");

                                    // A call started on mobile stays there. Wi-Fi is dropped below
                                    // API 21, and handling ends in both cases.
                                    if (m_bStartMobileCall == true)
                                    {
                                        if (wm != null)
                                        {
                                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 2-2");

                                            if (getSDK_Version() < 21) {
                                                wm.disconnect();

                                                Log.i("Receiver", "wm.disconnect() 8 return");
                                                return;
                                            }
                                        }

                                        return;
                                    }

                                    if (m_bHandovering == true) {
                                        Log.i("Receiver", "20151219 handovering return");
                                        return;
                                    }
                                }

                            }
                        }

                        else {
                            m_bClearCall = true;
                        }

                    } else {
                        m_bClearCall = true;
                    }
                }

                // The rest of the handler is skipped.
                if (m_iLTEOnly_delay > 1 && (m_iCallState[0] == 3 || m_iCallState[1] == 3)) {
                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LET ONLY > 1  ");
                    return;
                }

                // While an outgoing call starts, the flags point to mobile and Wi-Fi is dropped
                // below API 21.
                if (m_bStartCall) {
                    m_bWiFiEnabled = false;
                    m_bMobileEnabled = true;
                    if (getSDK_Version() < 21) {
                        wm.disconnect();
                        Log.i("Receiver", "wm.disconnect() 13");
                        Log.i("Receiver", "m_bStartCall == true 2");
                    }
                    return;
                }

                if (connectivity != null && m_bClearCall == false) {

                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 0304 connectivity not null");

                    if ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                            || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0)) {

                        // On mobile with both lines idle, the call tags and the registration
                        // sequence are cleared and handover ends. With a call up, Wi-Fi is dropped
                        // instead.
                        if (mobile != null && (mobile.isConnected() || mobileHipri.isConnected()))
                        {
                            if ((m_iCallState[0] == 0 && m_iCallState[1] == 0)) {
                                AppSettings.m_strLocalCallTag[0] = "";
                                AppSettings.m_strLocalCallTag[1] = "";
                                AppSettings.m_strRemoteCallTag = "";
                                AppSettings.m_iRegiSeq = 0;
                                // Handover parameter init
                                m_bClearCall = true;
                                Log.i("Receiver", "20150625 Handover parameter init");
                            } else if (wm != null && getSDK_Version() < 21) {
                                wm.disconnect();
                                Log.i("Receiver", "wm.disconnect() 9");
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION wm.disconnect() 5");
                            }

                            // The forced mobile route is requested only when the server IP is
                            // known and no handover is running.
                            if (mContext != null && mSipStack != null && mSipStack.m_clsSetup != null
                                    && mSipStack.m_clsSetup.m_strSipServerIp != null && !m_bHandovering) {
                                Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 9");
                                forceMobileConnectionForAddress(mContext, "", "start");
                            }

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140304 Not IDLE");
                            // These flags mark that Wi-Fi is to be taken back once it is
                            // available.
                            m_bWiFiState = true;
                            if (wifiInfo != null && wifiInfo.isAvailable()) {
                                m_bToWiFi = true;
                            }
                            return;
                        }

                        // Wi-Fi is available but not connected. Below API 21 it is reconnected and
                        // a scan is started, then handling waits for the next broadcast.
                        if (wifiInfo != null && (wifiInfo.isAvailable() && !wifiInfo.isConnected()))
                        {
                            if (getSDK_Version() < 21) {

                                wm.reconnect();

                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION Handover wifi not connected wm.reconnect() 3");

                                wm.startScan();

                            }

                            return;

                        }
                    } else {
                        // Without call tags, a call started on mobile drops Wi-Fi and ends
                        // handling here.
                        if (m_bStartMobileCall == true)
                        {
                            if (getSDK_Version() < 21) {
                                wm.disconnect();
                                Log.i("Receiver", "wm.disconnect() 10");
                                Log.i("Receiver", " m_bStartCall == true 1");
                            }

                            return;

                        }

                        // m_bWiFiState mirrors whether Wi-Fi is available and connected.
                        if ((wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected())) {

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 0228 m_bWiFiState == true");

                            m_bWiFiState = true;

                        } else {

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 0228 m_bWiFiState == false");

                            m_bWiFiState = false;
                        }
                    }
                }

                else if (connectivity != null && m_bClearCall == true && mobile != null
                        && (mobile.isAvailable() && mobile.isConnected()
                        || mobileHipri.isAvailable() && mobileHipri.isConnected())
                        && m_bStartMobileCall == true && wm != null && getSDK_Version() < 21) {
                    wm.disconnect();
                    Log.i("Receiver", "wm.disconnect() 11");
                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION wm.disconnect() 6");
                }

                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION robin getConnectivityStatusString(mContext); ");
                String status = getConnectivityStatusString(mContext);
                Log.i("Receiver", "<-- intentAction NETWORK_STATE_CHANGED_ACTION status = " + status);
            }

            else if (intentAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                if (connectivity == null) {
                    connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                }

                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mobileHipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

                // The white list is applied before the login check, so it runs even when not
                // logged in.
                if (AppSettings.m_bUseWhiteList) {
                    if (connectivity != null && wm != null) {
                        WiFiWhiteList(connectivity, wm);
                    } else {
                        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        WiFiWhiteList(connectivity, wm);
                    }
                }

                Log.i("Receiver", "20140228 SCAN_RESULTS_AVAILABLE_ACTION");

                if (!m_bLogin || mSipStack == null || mSipStack.m_clsSetup == null) {
                    return;
                }

                System.out.println("Examplesoft_Vcc (SIP->3g) Scan 1  --> mPhoneState = " + mPhoneState);

                String strClass = getOnActivity();

                pConnectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (pConnectivity != null) {
                    if (pConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                        System.out.println("Examplesoft_Vcc (SIP->3g) --> isConnected");
                    } else if (m_iCallState[0] == 0 && m_iCallState[1] == 0 && wm != null
                            && wm.isWifiEnabled()) {
                        Log.i("Receiver", "WiFi Enable, WiFi Not Connect, WiFi Reconnect");

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }

                        // With PageCallControl in front, Wi-Fi, mobile and WLAN registration are
                        // all turned off and registration restarts.
                        if (strClass.equals("com.pelrolix.callmanager.PageCallControl")) {
                            Log.i("Receiver", "20141002 strClass == com.pelrolix.callmanager.PageCallControl 22");
                            m_bWiFiEnabled = false;
                            Log.i("Receiver", "m_bWiFiEnabled false 7");
                            m_bMobileEnabled = false;
                            AppSettings.m_bUseWlanRegi = false;
                            Log.i("Receiver", "20150709 sendMessage(restar) 1");
                            sendMessage("restart", "");
                            return;
                        }

                        if (m_bStartCall) {
                            Log.i("Receiver", "LTEOnly Outgoingcall");
                            return;
                        }

                        if (getSDK_Version() < 21) {
                            wm.reconnect();
                        }
                        Log.i("Receiver", "20141002 wm.reconnect() 4 in Scan_result");

                        // Registration moves back toward Wi-Fi, and the forced mobile route is
                        // stopped while mobile is still connected.
                        m_bStartMobileCall = false;
                        Log.i("Receiver", "IDLE m_bStartMobileCall 7 == false ");
                        Log.i("MIRO", "MIRO strClass == com.pelrolix.callmanager.PageCallControl 22");

                        if (mobile != null && mobileHipri != null
                                && (mobile.isAvailable() && mobile.isConnected()
                                || mobileHipri.isAvailable() && mobileHipri.isConnected())) {
                            Log.i("Receiver", "ROBIN stopUsingNetworkFeature");
                            Log.i("Receiver", "20151110 stop forceMobileConnectionForAddress 6");
                            forceMobileConnectionForAddress(mContext, "", "stop");
                        }

                        Log.i("Receiver", "ROBIN else -> connectivity != null && wm != null");
                        getConnectivityStatusString(mContext);
                    }
                }
            }

            Log.v("Receiver", "<-- onReceive(" + intentAction + ")");
        }
    }

}
