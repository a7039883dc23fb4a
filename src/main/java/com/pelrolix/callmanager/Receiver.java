package com.pelrolix.callmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.CallsListItem;
import com.pelrolix.common.DialerStateEvent;
import com.pelrolix.common.SMSStateEvent;
import com.pelrolix.common.ScreenLockStateEvent;
import com.pelrolix.common.StateEvent;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;

import java.io.File;
import java.util.ArrayList;

public class Receiver extends BroadcastReceiver
{
	final String TAG = "Receiver";
	public final boolean release = false;

	//BroadcastReceiver Filter
	public final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
	public final String ACTION_PHONEAN_STATE_CHANGED = "com.pelrolix.app.PHONE_STATE"; 
	final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";	
	final String ACTION_DOCK_EVENT = "android.inten_Nt.action.DOCK_EVENT";
	final String EXTRA_DOCK_STATE = "android.intent.extra.DOCK_STATE";
	final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
	final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
	final String ACTION_DEVICE_IDLE = "com.android.server.WifiManager.action.DEVICE_IDLE";
	final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	
	final String METADATA_DOCK_HOME = "android.phonean.dock_home";
	final String CATEGORY_DESK_DOCK = "android.intent.category.DESK_DOCK";
	final String CATEGORY_CAR_DOCK = "android.intent.category.CAR_DOCK";
	
	/**
	 * These values equal the platform's Intent.EXTRA_DOCK_STATE_DESK and EXTRA_DOCK_STATE_CAR, so
	 * they can be compared directly with the dock state extra.
	 */
	final int EXTRA_DOCK_STATE_DESK = 1; //Intent.EXTRA_DOCK_STATE_DESK
	final int EXTRA_DOCK_STATE_CAR  = 2; //Intent.EXTRA_DOCK_STATE_CAR
	
	/**
	 * Static, so the alarm manager is shared by every Receiver object, while sender belongs to a
	 * single instance.
	 */
	public static AlarmManager am;
	public PendingIntent sender;
	
	//Notification Type
	public final int REGISTER_NOTIFICATION = 1;
	public final int CALL_NOTIFICATION = 2;
	public final int PROCESSING_NOTIFICATION = 3;
	public final int MISSED_NOTIFICATION = 4;
	public final int AUTO_ANSWER_NOTIFICATION = 5;
	public final int MWI_NOTIFICATION = 6;
	public final int OPTION_CALL_FORWARD = 7;
	public final int OPTION_CALL_DND = 8;
	public final int SMS_RECEIVED = 9;
	public final int MISSED_TYPE = 10;
	public final int NOTIFY_TYPE = 11;
	public final int VOICE_MESSAGE = 12;
	public final int QoS_STATE = 13;
	public final int BACKUP_PREFERENCES = 14;
	public final int CALL_REJECT_NOTIFICATION = 15;
	
	/**
	 * The SIP stack and the media factory are static and outlive destroyInstance(). engine() hands
	 * the stack out only while both are set.
	 */
	public static SipStack mSipStack = null;
	public static CGipsFactory m_clsGipsFactory = null;
	
	public static boolean bOutgoing = false;
	public static boolean m_bLocalOutgoing = false;
	public static boolean m_bOutBoundSelection = false;
	private static StateEvent mStateEvent = null;
	public static CallStateEvent mCallStateEvent = null;
	private static DialerStateEvent mDialerStateEvent = null;
	private static SMSStateEvent mSMSStateEvent = null;
	private static ScreenLockStateEvent mScreenLockStateEvent =null;
	public static boolean m_bLogin = false;
	public static boolean m_bTobeClose = false;
	public static boolean bDND_Mode = false;
	public static boolean bPickup = false;
	
	public boolean mScreenOn;
	
	public static ConnectivityManager connectivity = null;
	public static boolean m_bWiFiState = false;
	
	/**
	 * Per-call arrays hold two slots each, and all of them must be indexed the same way for one
	 * call.
	 */
	public String[] m_strDisplayName = new String[2];
	/**
	 * The string arrays start with empty strings rather than null, except m_strDisplayName, which
	 * starts with nulls.
	 */
	public String[] m_strCaller = new String[]{"", ""};
	public String[] m_strCaller2 = new String[]{"", ""};
	public String[] m_strCallee = new String[]{"", ""};
	public String[] m_strCallOrg = new String[]{"", ""};
	/**
	 * Call ids start at -1 in both slots, distinct from the 0 used by m_iTempCallID.
	 */
	public int[] m_iCallID = new int[]{-1, -1};
	public int[] m_iSipStatusCode = new int[2];
	public int[] m_iCallType = new int[2];
	public int[] m_iOldCallType = new int[2];  
	public int m_iTempCallID = 0;
	public int m_CurrentRingMode = 0;
	public int m_CurrentRingModeSIP = 0;
	public int m_CurrentRingVolume = 0;
	public int m_CurrentMode = 0;
	public boolean m_bActionCallState = false;
	public boolean m_TelephoneRingFlag = false;
	
	public final int PHONEANAPP_NOTIFICATION_ID = 2002;
	public final int PHONEANAPP_NOTIFICATION_SMS = 2003;
	public final int PHONEANAPP_NOTIFICATION_MISSED = 2004;
	public final int PHONEANAPP_NOTIFICATION_VOICE_MESSAGE = 2005;
	public final int PHONEANAPP_NOTIFICATION_REJECTCALL = 2006;
	
	final int MSG_SCAN = 1;
	final int MSG_ENABLE = 2;
	
	/**
	 * Vibrator pattern as {delay, on, off} in milliseconds: start at once, vibrate 1000 ms, pause
	 * 1000 ms.
	 */
	final long[] vibratePattern = new long[]{0L, 1000L, 1000L};
	/**
	 * Start at once, vibrate 100 ms, pause 200 ms, then vibrate 300 ms.
	 */
	final long[] vibrate = new long[]{0L, 100L, 200L, 300L};
	
	public static Receiver instance = null;
	
	public long[] mEstablished = new long[2];
	public long[] m_lRowId = new long[2];
	
	public Context mContext = null;
	
	public static boolean m_bClearCall = false;
	public static boolean m_bCertModify = false;
	
	public static boolean m_bSetRecordMark = false;
	
	public static boolean m_bToWiFi = false;
	public static int m_iLTEOnly_delay = 0;
	
	public static boolean m_bHandovering = false;
	
	/**
	 * Starts at -1, which matches neither dock constant above.
	 */
	public int docked = -1;
	public int headset = 0; 
	
	public ArrayList<String> mlistState = new ArrayList<String>();     
	public int[] m_iCallState = new int[2];
	/**
	 * End reasons start at -1 in both slots, while m_iCallState starts at 0.
	 */
	public int[] m_iCallEndReason = new int[]{-1, -1};
	
	public int mPhoneState = 0;
	public CallService mCallService = null;
	public AppSettings mAppSetting = null;
	
	public int[] s_avg_lv = new int[5];
	public String m_strSSID = null;
	
	private Object mRingtoneLock = new Object();
	private Object mCallStateLock = new Object();
	private Object mRegisterLock = new Object();
	
	WifiManager.WifiLock m_wlWifiLock = null;
	PowerManager.WakeLock m_wlWakeLock = null;
	WifiManager wm = null;
		
	public SensorManager mSensorManager = null;
	private SensorEventListener mSensorListener = null;	
	public Sensor mProximitySensor = null;
	public boolean m_bLockScreen = false;
	public boolean m_AlertFlagCheck = false;
	
	private PhoneStateListener mPhoneStateListener = null;
	private TelephonyManager mTelephonyManager = null;
	
	private ConnectivityManager pConnectivity = null;
	
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
	private String lastnumber;
	private String laststate;
	public CallsListItem mCallsLList;
	String mFileName;
	private MediaPlayer mMediaPlayer;
	public Ringtone m_Ringtone;
	public int m_iRecordChannel;
	private int nDefaultRSSi;
	private int nRSSiValue;
	private long onText_base;
	private int onText_iInCallResId;
	private String onText_text;
	private int onText_type;
	boolean was_playing;
	PowerManager.WakeLock wl;
	
	public final int iButtonVibrate = 20;
	public String m_strNotifyText = "";
	public boolean m_bSpeakerMode = false;
	public boolean m_bMuteMode = false;
	public boolean m_bRecordMode = false;
	public int m_iSpeakerMode = 2;
	
	private final int MSG_LOCKSCREEN = 2011;
	private final int MSG_STOPVIBRATE = 2012;
	private boolean m_bOnLoginProcessing = false;
	public int m_iRejectCall = 0;
	public int m_nSmsbefore = 0;
	public int m_nSmsstart = 0;
	public boolean m_bOnCloseProcessing = false;
	public boolean m_b603DeclineFlag = false;
	private Vibrator m_Vibrate = null;
	
	public boolean m_bHandoverCall = false;
	public boolean m_bLTEHandoverMode = false;
	public boolean m_bStartCall = false;
	public String m_strStartCallNum = null;
	public boolean m_bStartMobileCall = false;
	public boolean m_bWiFiEnabled = false;
	public boolean m_bMobileEnabled = false;
	public int iCount = 0;
	ConnectivityManager.NetworkCallback mCallback = null;
	
	/**
	 * Transient losses and focus gain are only logged. On a permanent loss the app gives focus up
	 * entirely, so it will not regain it without a new request.
	 */
	public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "dev 20131224 mAudioFocusListener = " + focusChange);
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.i(TAG, "dev 20131224 AUDIOFOCUS_LOSS_TRANSIENT");
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.i(TAG, "dev 20131224 AUDIOFOCUS_LOSS");
					// The AudioManager is fetched lazily through the "audio" service name, which
					// needs mContext to be set before the first permanent loss arrives.
					if (Audiomanager == null) {
						Audiomanager = (AudioManager) mContext.getSystemService("audio");
					}
					Audiomanager.abandonAudioFocus(mAudioFocusListener);
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.i(TAG, "dev 20131224 AUDIOFOCUS_GAIN");
					break;
				default:
					Log.i(TAG, "dev 20131224 focusChange = " + focusChange);
					break;
			}
		}
	};
	
	ToneGenerator mTonePlayer = null;
	boolean mRequireBusyTone = true;
	private int m_iType = 0;
	Toast toast = null;
	TextView tvToast = null;
	public boolean m_bShowLockScreen = false;
	public boolean m_bPreventLockScreen = false;
	private int m_iScreenOnTime = 0;
	private String m_strSpeakerFileName = null;
	private String m_strMicrophoneFileName = null;
	private String m_strBaseName = null;
	
	private final String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	private final String MUSIC_COMMAND = "command";
	private final String MUSIC_COMMAND_PLAY = "play";
	private final String MUSIC_COMMAND_STOP = "stop";
	private final String MUSIC_COMMAND_PAUSE = "pause";
	private final String MUSIC_COMMAND_PREVIOUS = "previous";
	private final String MUSIC_COMMAND_NEXT = "next";
	
	public Receiver()
	{
	}
	
	/**
	 * Creates the shared object on the first call and returns that same object afterwards until
	 * destroyInstance() clears it. The public constructor still lets other code create separate
	 * instances that this method never returns.
	 */
	public static final Receiver getInstance()
	{
		if( instance == null )
            instance = new Receiver();
        return instance;
	}
	
	/**
	 * Only clears the static reference. The next getInstance() builds a fresh object with every
	 * per-instance field back at its default, while the static fields (mSipStack,
	 * m_clsGipsFactory, m_bLogin, bDND_Mode and the rest) keep their current values.
	 */
	public static final void destroyInstance()
	{
		if(instance != null)
		{
			instance = null;
		}
	}
	
	/**
	 * Only the first call uses the given context. Later calls ignore the argument and reload
	 * values into the existing AppSettings through GetSetting().
	 */
	public AppSettings getAppSetting(Context context)
	{
		if(mAppSetting == null)
		{
			mAppSetting = new AppSettings(context);
		}
		else 
		{
			mAppSetting.GetSetting();
		}

		return mAppSetting;
	}
	
	/**
	 * Returns null whenever mContext is unset, a close is pending (m_bTobeClose), or either the
	 * stack or the factory has not been created. Every caller must null-check the result rather
	 * than use mSipStack directly.
	 */
	public SipStack engine()
	{
		Log.e(TAG, "mContext="+mContext+",m_bTobeClose="+m_bTobeClose);
		Log.e(TAG, "TAG mContext="+mContext);
		Log.e(TAG, "TAG m_bTobeClose="+m_bTobeClose);
		Log.e(TAG, "TAG mSipStack="+mSipStack);
		Log.e(TAG, "TAG m_clsGipsFactory="+m_clsGipsFactory);
		if( mContext == null || 
			m_bTobeClose || 
			mSipStack == null ||
			m_clsGipsFactory == null)
		{
			return null;
		}
		return mSipStack;
	}

	Handler m_clsHandler = null;
	
	PowerManager.WakeLock pwl;
	PowerManager.WakeLock pwl2;
	
	public String newNumber = null;

	public AudioManager Audiomanager = null;
	public int m_nSmsDigitCount = 0;
	
	public String CALLBACK = "callback";
	public String CALLTHROUGH = "callthrough";
	
	MediaRecorder mRecorder = null;
	File audiofile = null;	
	
	public PendingIntent RecordSender = null;
	public AlarmManager RecordAlarm = null;
	int oldvol = -1;

	public int volOld = 0;	
	private String m_strRecordFileName = null;

	private ProgressDialog mDlgProgress = null;

	private Thread newThrd = null;
	
	public boolean bWifi_Scan = false;
	
	/**
	 * Only logs focus changes and never abandons focus. AUDIOFOCUS_LOSS is not matched here, so it
	 * ends up in the final branch.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				Log.i(TAG, "dev AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.i(TAG, "dev AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.i(TAG, "dev AudioManager.AUDIOFOCUS_GAIN");
			} else {
				Log.i(TAG, "dev AudioManager else");
			}
		}
	};
	
}
