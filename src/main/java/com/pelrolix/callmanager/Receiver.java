/*
 * Runs the phone side of the SIP client: starting and stopping the SIP engine and media factory,
 * tracking two call slots, playing rings, tones and vibration, posting status notifications, and
 * moving registration between Wi-Fi and mobile data during calls. Input arrives as engine
 * callbacks (onState, onReceiverText, RecvSms, RecvNotify), as system broadcasts in onReceive, and
 * from the Wi-Fi monitor thread. Most follow-up work is posted by name through sendMessage to the
 * Handler built in prepareHandle. engine(Context) must run first, since it builds that handler and
 * the sensor, telephony and vibrator handles; both stop paths undo it and may post a delayed
 * restart.
 */
package com.pelrolix.callmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.ShowTabhost0;
import com.pelrolix.app.ShowTabhost1;
import com.pelrolix.app.ShowTabhost3;
import com.pelrolix.app.ShowTabhost9;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.CallsListItem;
import com.pelrolix.common.DialerStateEvent;
import com.pelrolix.common.ECallForwardType;
import com.pelrolix.common.SMSStateEvent;
import com.pelrolix.common.ScreenLockStateEvent;
import com.pelrolix.common.StateEvent;
import com.pelrolix.common.WavFile;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.IRtp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * BroadcastReceiver that keeps the SIP stack, the audio engine factory and the UI callbacks in
 * static fields, so every instance shares them. Each XxxStateEvent method forwards to its
 * registered callback and drops the event while none is registered.
 *
 * Receiver that owns the SIP engine, its call slots, and the wake, Wi-Fi and sensor resources. Its
 * two stop paths tear these down under mRegisterLock and may schedule a new "start".
 *
 * Receives outgoing-call, boot, phone-state, dock, headset, screen, connectivity and Wi-Fi scan
 * broadcasts for the SIP client. The static fields carry call and handover state between
 * broadcasts.
 *
 * Broadcast receiver that decides between mobile data and Wi-Fi for calls. m_iCallState needs at
 * least two entries, and s_avg_lv needs at least five, before the methods that read them run.
 *
 * Call data is indexed by call channel, with channels 0 and 1 read in ResumeCheck. The static
 * fields are shared by every instance of the receiver.
 *
 * Broadcast receiver that keeps SIP call and Wi-Fi handover state. The static fields are shared by
 * every instance, and the Wi-Fi monitor thread reads them.
 */
public class Receiver extends BroadcastReceiver
{
	final String TAG = "Receiver";
	public final boolean release = false;

	//BroadcastReceiver Filter
	public final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
	public final String ACTION_PHONEAN_STATE_CHANGED = "com.pelrolix.app.PHONE_STATE"; 
	final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";	
	final String ACTION_DOCK_EVENT = "android.intent.action.DOCK_EVENT";
	final String EXTRA_DOCK_STATE = "android.intent.extra.DOCK_STATE";
	final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
	final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
	final String ACTION_DEVICE_IDLE = "com.android.server.WifiManager.action.DEVICE_IDLE";
	final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	final String TEL_ACTION = ACTION_PHONE_STATE_CHANGED, DOCK_EVENT = ACTION_DOCK_EVENT, VPN_CONNECTIVITY = ACTION_VPN_CONNECTIVITY;
	
	final String METADATA_DOCK_HOME = "android.phonean.dock_home";
	final String CATEGORY_DESK_DOCK = "android.intent.category.DESK_DOCK";
	final String CATEGORY_CAR_DOCK = "android.intent.category.CAR_DOCK";
	
	final int EXTRA_DOCK_STATE_DESK = 1; //Intent.EXTRA_DOCK_STATE_DESK
	final int EXTRA_DOCK_STATE_CAR  = 2; //Intent.EXTRA_DOCK_STATE_CAR
	
	/**
	 * Created by alarm() and read by releaseAlarm(), which cancels through it and the instance
	 * field sender, so releaseAlarm expects alarm() to have run first on the same instance.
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
	 *
	 * While this is null, phone-state broadcasts are ignored and connectivity handling skips its
	 * handover part.
	 */
	public static SipStack mSipStack = null;
	public static CGipsFactory m_clsGipsFactory = null;
	
	/**
	 * Tells the VCC paths an outgoing call from an incoming one: onState, the login branch of
	 * onReceiverText and the Wi-Fi monitor thread choose different thresholds and commands from
	 * it. The phone-state listener and the idle broadcast reset it to false, and
	 * defineCallStateEvent reports "busy" while it is true.
	 */
	public static boolean bOutgoing = false;
	public static boolean m_bLocalOutgoing = false;
	/**
	 * While true, onReceive leaves outgoing-call broadcasts untouched: it neither passes the
	 * number on nor opens the selection dialog. Every path back to the mobile idle state, and any
	 * listener state the switch does not name, resets it to false.
	 */
	public static boolean m_bOutBoundSelection = false;
	private static StateEvent mStateEvent = null;
	public static CallStateEvent mCallStateEvent = null;
	private static DialerStateEvent mDialerStateEvent = null;
	private static SMSStateEvent mSMSStateEvent = null;
	private static ScreenLockStateEvent mScreenLockStateEvent =null;
	/**
	 * Registration flag. A first LoginSucceeded text sets it and later ones are then ignored;
	 * every call end in onState also sets it. Logout and error texts and the end of both stop
	 * paths clear it. engine(Context) only starts the SIP engine while it is false, and
	 * ApplySubscribe and MainReflash only act while it is true.
	 */
	public static boolean m_bLogin = false;
	/**
	 * Shutdown flag. While true, onReceive drops every broadcast, both engine() forms return null,
	 * toasts are skipped, notifications are cancelled, and a stop path clears mContext instead of
	 * showing the logout text and scheduling a restart. A boot with LaunchOnStartup off sets it;
	 * restart, RestoreSetting, ResetSetttings and a network becoming usable clear it.
	 */
	public static boolean m_bTobeClose = false;
	public static boolean bDND_Mode = false;
	public static boolean bPickup = false;
	
	public boolean mScreenOn;
	
	public static ConnectivityManager connectivity = null;
	public static boolean m_bWiFiState = false;
	
	/**
	 * Per-slot caller data, indexed by call slot 0 or 1 like every two-element array here. moveTop
	 * overwrites caller, the second caller copy and callee together, while a null display name
	 * there leaves the earlier name in place; onState also writes them for re-invites and answered
	 * calls.
	 */
	public String[] m_strDisplayName = new String[2];
	public String[] m_strCaller = new String[]{"", ""};
	public String[] m_strCaller2 = new String[]{"", ""};
	public String[] m_strCallee = new String[]{"", ""};
	public String[] m_strCallOrg = new String[]{"", ""};
	/**
	 * Call ids start at -1 in both slots, distinct from the 0 used by m_iTempCallID.
	 *
	 * Call IDs for the same two slots; the stop paths reset them to -1.
	 */
	public int[] m_iCallID = new int[]{-1, -1};
	/**
	 * SIP status code that ended the slot's last call; onState writes it on every move to idle.
	 */
	public int[] m_iSipStatusCode = new int[2];
	/**
	 * Call type per slot as set by onState; incoming types 3 and 4 are kept only in m_iOldCallType
	 * and stored here as 0. The mobile-phone broadcasts treat type 1 differently: off-hook stops
	 * such a call instead of holding it, and the ringing toast picks the closed message for it.
	 */
	public int[] m_iCallType = new int[2];
	public int[] m_iOldCallType = new int[2];  
	/**
	 * Slot most recently passed to createCallControlIntent.
	 */
	public int m_iTempCallID = 0;
	public int m_CurrentRingMode = 0;
	public int m_CurrentRingModeSIP = 0;
	public int m_CurrentRingVolume = 0;
	public int m_CurrentMode = 0;
	public boolean m_bActionCallState = false;
	/**
	 * Set when a mobile call rings while a SIP call exists (in onState before answering, or in the
	 * ringing broadcast during a talk); the ringer mode and voice-call volume are saved next to it
	 * in m_CurrentRingMode and m_CurrentRingVolume. Idle, off-hook and call-end handling clear it.
	 */
	public boolean m_TelephoneRingFlag = false;
	
	public final int PHONEANAPP_NOTIFICATION_ID = 2002;
	public final int PHONEANAPP_NOTIFICATION_SMS = 2003;
	public final int PHONEANAPP_NOTIFICATION_MISSED = 2004;
	public final int PHONEANAPP_NOTIFICATION_VOICE_MESSAGE = 2005;
	public final int PHONEANAPP_NOTIFICATION_REJECTCALL = 2006;
	
	final int MSG_SCAN = 1;
	final int MSG_ENABLE = 2;
	
	/**
	 * Ring vibration: 0 ms off, then 1000 ms on and 1000 ms off. PlayVibrate uses it with repeat
	 * index 1, so it cycles until the stop message that PlayVibrate schedules. The shorter pattern
	 * below serves the SMS and voice-message alert with repeat index 3.
	 */
	final long[] vibratePattern = new long[]{0L, 1000L, 1000L};
	final long[] vibrate = new long[]{0L, 100L, 200L, 300L};
	
	/**
	 * Lazily created by getInstance; many methods reach shared state through it rather than
	 * through this.
	 */
	public static Receiver instance = null;
	
	public long[] mEstablished = new long[2];
	/**
	 * Call-log row ids returned by insertCalls, one per slot; the auto-reject path updates the row
	 * and then resets the slot's entry to 0.
	 */
	public long[] m_lRowId = new long[2];
	
	/**
	 * Context for every system service. onReceive, engine(Context), setContext and getWiFiCheck
	 * set it; a closing stop path clears it, after which most methods return early.
	 */
	public Context mContext = null;
	
	/**
	 * Argument for the next StopEngine call: both stop paths pass it and then reset it to false.
	 * The connectivity handling sets it true when calls should not survive a network change and
	 * false when a handover is under way.
	 */
	public static boolean m_bClearCall = false;
	public static boolean m_bCertModify = false;
	
	public static boolean m_bSetRecordMark = false;
	
	/**
	 * Set by the connectivity handler when saved handover tags exist, mobile data is connected and
	 * Wi-Fi is available.
	 */
	public static boolean m_bToWiFi = false;
	/**
	 * Milliseconds the LTE-only path in InOutCallType waits before forcing mobile data. Only
	 * values above 1 take effect, and a call ending resets such a value to 0. While it is above 1
	 * and a slot talks, connectivity broadcasts return early.
	 */
	public static int m_iLTEOnly_delay = 0;
	
	/**
	 * This is static, so it is shared by every instance. While true, LTEOnlyStartCall does
	 * nothing.
	 *
	 * Set just before most re-registers. While it is true, Wi-Fi handover and the forced mobile
	 * route are skipped.
	 */
	public static boolean m_bHandovering = false;
	
	/**
	 * Last dock state from a dock broadcast, -1 when the extra is missing; headset keeps the last
	 * headset-plug state extra, 0 when absent.
	 */
	public int docked = -1;
	public int headset = 0; 
	
	/**
	 * History of the state strings passed to broadcastCallStateChanged, oldest first. It is
	 * trimmed there and shown newest first by showListState.
	 */
	public ArrayList<String> mlistState = new ArrayList<String>();     
	/**
	 * Two call slots. Writers in this file change them only while holding mCallStateLock; the stop
	 * paths reset both to 0.
	 *
	 * This holds the state of the two lines, index 0 and index 1. 1 means ringing, 0 means idle.
	 *
	 * Index 0 and index 1 are read as the states of two call slots.
	 */
	public int[] m_iCallState = new int[2];
	/**
	 * Per-slot end reason; onState sets it to -1 whenever a slot enters a non-idle state.
	 */
	public int[] m_iCallEndReason = new int[]{-1, -1};
	
	public int mPhoneState = 0;		// TelephonyManager.CALL_STATE_IDLE(0):	대기 상태
									// TelephonyManager.CALL_STATE_RINGING(1):	전화가 걸려오거나 걸고있는 상태
									// TelephonyManager.CALL_STATE_OFFHOOK(2):	통화중인 상태
	public CallService mCallService = null;
	public AppSettings mAppSetting = null;
	
	/**
	 * Last five Wi-Fi RSSI magnitudes, oldest at index 0 and newest at index 4, feeding the
	 * weighted average in getWiFiRSSI. Scan start and stop paths reset every entry to 50, so a new
	 * monitor starts from a neutral history.
	 */
	public int[] s_avg_lv = new int[5];
	/**
	 * SSID read at login; login and logout error texts reset it to null.
	 */
	public String m_strSSID = null;
	
	/**
	 * mRingtoneLock guards creating, stopping and replaying m_Ringtone between RingContinue's
	 * thread and stopRingtone. mCallStateLock guards writes to m_iCallState, while reads elsewhere
	 * take no lock. mRegisterLock serializes the engine start in engine(Context) against both stop
	 * paths.
	 */
	private Object mRingtoneLock = new Object();
	private Object mCallStateLock = new Object();
	private Object mRegisterLock = new Object();
	
	/**
	 * Created, made reference-counted and acquired once inside engine(Context). Each stop path
	 * releases it once and nulls it, so the next start creates a fresh one.
	 */
	WifiManager.WifiLock m_wlWifiLock = null;
	PowerManager.WakeLock m_wlWakeLock = null;
	/**
	 * Refreshed at the top of every onReceive and also filled by getWiFiCheck; many Wi-Fi steps
	 * are skipped while it is null.
	 */
	WifiManager wm = null;
		
	/** SENSOR **/
	public SensorManager mSensorManager = null;
	private SensorEventListener mSensorListener = null;	
	public Sensor mProximitySensor = null;
	public boolean m_bLockScreen = false;
	public boolean m_AlertFlagCheck = false;
	
	/**
	 * Created and registered once by the start_phonestatelistener command. Stop paths unregister
	 * it with LISTEN_NONE and null both it and the TelephonyManager.
	 */
	private PhoneStateListener mPhoneStateListener = null;
	private TelephonyManager mTelephonyManager = null;
	
	private ConnectivityManager pConnectivity = null;
	
	/**
	 * Return codes of the connectivity helpers. getConnectivityStatus can also return 3, meaning
	 * the active network already matches the enabled flags and nothing was started.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
	/**
	 * Last state and number seen by broadcastCallStateChanged, replayed when it is called with a
	 * null state.
	 */
	private String lastnumber;
	private String laststate;
	public CallsListItem mCallsLList;
	String mFileName;
	private MediaPlayer mMediaPlayer;
	public Ringtone m_Ringtone;
	public int m_iRecordChannel;
	private int nDefaultRSSi;
	private int nRSSiValue;
	/**
	 * Arguments of the last onReceiverText call whose type is not 9, 10, 12 or 15 and whose text
	 * is not null. UpdateReceiverText and RecvNotify replay them to redraw the main notification.
	 */
	private long onText_base;
	private int onText_iInCallResId;
	private String onText_text = "";
	private int onText_type;
	boolean was_playing;
	/**
	 * Screen wake lock owned by initWakeLock and releaseWakeLock. It is not reference counted, so
	 * any number of acquires is undone by one release.
	 */
	PowerManager.WakeLock wl;
	
	public final int iButtonVibrate = 20;
	public String m_strNotifyText = "";
	public boolean m_bSpeakerMode = false;
	public boolean m_bMuteMode = false;
	public boolean m_bRecordMode = false;
	public int m_iSpeakerMode = 2;
	
	/**
	 * The handler matches these values as the literals 2011 and 2012: the first runs
	 * ShowLockScreen, the second StopVibrate. Commands from sendMessage use obtainMessage()
	 * without a code, so their what is 0.
	 */
	private final int MSG_LOCKSCREEN = 2011;
	private final int MSG_STOPVIBRATE = 2012;
	/**
	 * True while engine(Context) is inside its start block. engine(Context) returns null while it
	 * is set, and both stop paths return at once without tearing anything down.
	 */
	private boolean m_bOnLoginProcessing = false;
	/**
	 * Count of SIP calls auto-rejected because the mobile phone was busy; a new SipStack and a 480
	 * ending reset it.
	 */
	public int m_iRejectCall = 0;
	public int m_nSmsbefore = 0;
	public int m_nSmsstart = 0;
	public boolean m_bOnCloseProcessing = false;
	/**
	 * When a DoNotDisturbEvent arrives while this is true, RecvNotify re-subscribes for
	 * do-not-disturb and clears the flag instead of applying the event.
	 */
	public boolean m_b603DeclineFlag = false;
	private Vibrator m_Vibrate = null;
	
	/**
	 * Marks that a network handover of a live call was asked for or is running.
	 * forceMobileConnectionForAddress and the connectivity paths set it. When both slots go idle,
	 * onState copies it into m_bLTEHandoverMode, clears it and resets the saved handover settings.
	 * Re_InviteCall only re-invites while it is true.
	 */
	public boolean m_bHandoverCall = false;
	public boolean m_bLTEHandoverMode = false;
	/**
	 * Set by LTEOnlyStartCall while it moves an outgoing call to mobile data. While set,
	 * connectivity broadcasts just mark mobile as enabled and return, and scan results do not
	 * reconnect Wi-Fi. It is cleared on failure and when both slots go idle. m_strStartCallNum is
	 * the number that call dials once the mobile route is up.
	 */
	public boolean m_bStartCall = false;
	public String m_strStartCallNum = null;
	/**
	 * True while the current call runs over mobile data, detected by comparing the stack's local
	 * IP with the mobile IP. It makes InOutCallType return at once, keeps Wi-Fi disconnected on
	 * old SDKs during connectivity broadcasts, and selects the mobile IP candidates when
	 * re-registering. Call end, scan results, Stop_newThrd and the SDK 21 stop path reset it.
	 */
	public boolean m_bStartMobileCall = false;
	/**
	 * Which network the running registration uses. The connectivity helpers compare them with the
	 * active network to skip a second login, and the stop paths restart only on a network whose
	 * flag and user setting are both on.
	 */
	public boolean m_bWiFiEnabled = false;
	public boolean m_bMobileEnabled = false;
	public int iCount = 0;
	/**
	 * Callback passed to requestNetwork on SDK 21 and later; a new start unregisters the previous
	 * one first, and resetDefaultNetwork unregisters it.
	 */
	ConnectivityManager.NetworkCallback mCallback = null;
	
	/**
	 * On permanent focus loss this listener gives audio focus up. The phone-state listener asks
	 * for focus with it whenever the mobile phone goes idle with both slots idle. Transient losses
	 * and gains are only logged.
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
	
	/**
	 * At most one tone plays at a time: TonePlay only creates this while it is null and nulls it
	 * after stopping.
	 */
	ToneGenerator mTonePlayer = null;
	// Set to true before the ringback tone is played
	boolean mRequireBusyTone = true;
	/**
	 * Subscribe type handed from ApplySubscribe to its worker thread; a second call before the
	 * thread runs replaces it.
	 */
	private int m_iType = 0;
	/**
	 * One toast and its text view are created on first use and reused, so a new message replaces
	 * the one on screen.
	 */
	Toast toast = null;
	TextView tvToast = null;
	/**
	 * ShowLockScreen acts only when m_bLockScreen and this flag differ; m_bPreventLockScreen
	 * suppresses it entirely.
	 */
	public boolean m_bShowLockScreen = false;
	public boolean m_bPreventLockScreen = false;
	/**
	 * Duration read by ScreenOn's worker thread; a second ScreenOn before the first thread reads
	 * it changes it for both.
	 */
	private int m_iScreenOnTime = 0;
	/**
	 * Recording file names, set together by RecordToFile and cleared after each stop or segment.
	 */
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
	 * Lazily creates the shared instance without synchronization.
	 */
	public static final Receiver getInstance()
	{
		if( instance == null )
            instance = new Receiver();
        return instance;
	}
	
	/**
	 * Drops only the singleton reference: the static SIP stack, factory and callbacks stay, and
	 * the next getInstance builds a new instance with fresh per-instance state.
	 */
	public static final void destroyInstance()
	{
		if(instance != null)
		{
			instance = null;
		}
	}
	
	/**
	 * First use builds AppSettings from the context; later uses keep the object and call
	 * GetSetting on it, so the context argument is ignored after the first call.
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
	 * Side-effect free accessor used throughout the class: it returns the running stack only while
	 * a context is set, the receiver is not closing, and both the stack and the media factory
	 * exist. It never starts anything, unlike engine(Context).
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
	
	/**
	 * Wake locks held by lock(); pwl is used only on the listed device models.
	 */
	PowerManager.WakeLock pwl;
	PowerManager.WakeLock pwl2;
	
	/**
	 * Outgoing number from the last broadcast's result data; the selection thread rewrites this
	 * field when it escapes '#'.
	 */
	public String newNumber = null;

	public AudioManager Audiomanager = null;
	public int m_nSmsDigitCount = 0;
	
	public String CALLBACK = "callback";
	public String CALLTHROUGH = "callthrough";
	
	MediaRecorder mRecorder = null;
	File audiofile = null;	
	
	/**
	 * Repeating recording alarm and its intent, set by RecordToFile and cancelled when recording
	 * stops or a segment ends.
	 */
	public PendingIntent RecordSender = null;
	public AlarmManager RecordAlarm = null;
	int oldvol = -1;

	/**
	 * Ringer mode saved by TonePlay when a tone starts and restored when it stops.
	 */
	public int volOld = 0;	
	private String m_strRecordFileName = null;

	private ProgressDialog mDlgProgress = null;

	/**
	 * Wi-Fi monitor thread from WiFi_RSSI_Scan. Non-null means a monitor counts as running, and
	 * several paths check it before starting or stopping one.
	 */
	private Thread newThrd = null;
	
	/**
	 * Keeps the monitor loop alive; any path that sets it false ends the loop after the current
	 * cycle.
	 */
	public boolean bWifi_Scan = false;
	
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
	

    /**
     * Starts or refreshes the SIP engine and returns the stack, or null when the context is
     * missing, the receiver is closing, the factory cannot be built, a start is already running,
     * or StartEngine reports a failure. A non-null context replaces the stored one. Under
     * mRegisterLock it creates the stack, call service, Wi-Fi lock, sensor listener, telephony and
     * vibrator handles once each, logs in when not logged in, then prepares the handler.
     */
    public SipStack engine(Context context) {
    	if (context != null) {
			mContext = context;
		}

    	if (mContext == null || m_bTobeClose) {
			Log.e("Receiver", "Netwrok_Check engine mContext=" + mContext
					+ ",m_bTobeClose=" + m_bTobeClose);
			return null;
		}

		// The factory is rebuilt on every call while no call is active: an existing one is destroyed
		// first, and a failed Create() is destroyed and cleared so no half-built factory is kept.
		if (m_clsGipsFactory == null) {
			m_clsGipsFactory = new CGipsFactory();
			if (!m_clsGipsFactory.Create(mContext)) {
				Log.e("Receiver", "GipsFactory Create() was failed");
				m_clsGipsFactory.Destroy();
				m_clsGipsFactory = null;
				return null;
			}
		} else if (m_iCallState[0] == 0 && m_iCallState[1] == 0) {
			m_clsGipsFactory.Destroy();
			m_clsGipsFactory = null;

			m_clsGipsFactory = new CGipsFactory();
			if (!m_clsGipsFactory.Create(mContext)) {
				Log.e("Receiver", "GipsFactory Create() was failed");
				m_clsGipsFactory.Destroy();
				m_clsGipsFactory = null;
				return null;
			}
		}

		// Checked outside mRegisterLock, so a call that arrives while another start is in progress
		// returns null instead of waiting.
		if (m_bOnLoginProcessing) {
			Log.e("Receiver", "Netwrok_Check engine onLoginProcessing()");
			return null;
		}

		synchronized (mRegisterLock) {
			m_bOnLoginProcessing = true;

			// A new stack starts with a zero auto-reject count.
			if (mSipStack == null) {
				mSipStack = new SipStack();
				m_iRejectCall = 0;
			}

			if (mCallService == null) {
				mCallService = new CallService();
			}

			// Login runs only when not registered. StartEngine returning null or an empty string
			// counts as success; any other text is treated as the failure message, broadcast,
			// shown with the offline icon, and ends the start.
			if (m_bLogin == false) {
				String strResult = "";

				getAppSetting(mContext);
				if (mSipStack == null) {
					m_bOnLoginProcessing = false;
					return null;
				}

				strResult = mSipStack.StartEngine(m_clsGipsFactory, mAppSetting,
						mContext);
				Log.v("Receiver", "StartEngine strResult = " + strResult);
				if (strResult == null)
					strResult = "";

				if (!strResult.equals("") && m_clsGipsFactory != null) {
					Log.v("Receiver", "RegisterService onDestroy 4");
					broadcastCallStateChanged(strResult, "");
					if (AppSettings.m_strTransport.equals("TLS"))
						onReceiverText(
								1,
								strResult, R.drawable.sym_presence_offline_tls,
								0);
					else
						onReceiverText(
								1,
								strResult, R.drawable.sym_presence_offline, 0);

					m_bOnLoginProcessing = false;
					return null;
				}

				// Records which network the login used. A network of neither type leaves
				// m_bTobeClose as it was and both flags false, so a later stop schedules no
				// restart.
				int nNetType = getFirstConnectivityStatus(mContext);
				if (nNetType == TYPE_WIFI) {
					m_bWiFiEnabled = true;
					Log.i("Receiver", "m_bWiFiEnabled true 1");
					m_bMobileEnabled = false;
					m_bTobeClose = false;
				} else if (nNetType == TYPE_MOBILE) {
					m_bWiFiEnabled = false;
					Log.i("Receiver", "m_bWiFiEnabled false 1");
					m_bMobileEnabled = true;
					m_bTobeClose = false;
				} else {
					m_bWiFiEnabled = false;
					Log.i("Receiver", "m_bWiFiEnabled false 2");
					m_bMobileEnabled = false;
				}
			}

			// The lock is acquired only when it is created here, so repeated starts hold a single
			// reference.
			if (m_wlWifiLock == null) {
				m_wlWifiLock = ((WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE))
						.createWifiLock("wifilock");
				m_wlWifiLock.setReferenceCounted(true);
				m_wlWifiLock.acquire();

			}

			if (mSensorManager == null) {
				mSensorManager = (SensorManager) mContext
						.getSystemService(Context.SENSOR_SERVICE);
				mProximitySensor = mSensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}

			if (mSensorListener == null) {
				// Listener created once and registered only during a talk by initSensor. It posts
				// message 2011 so ShowLockScreen runs on the handler, and each reading removes the
				// pending message first, so only the latest decision is applied.
				mSensorListener = new SensorEventListener() {
					private long lastTime = 0;
					public void onSensorChanged(SensorEvent event) {
						
						long currentTime = System.currentTimeMillis();
		        		long gabOfTime = (currentTime - lastTime);
		        			        			
		
						// ignore events arriving less than 100 ms apart
						if (gabOfTime >= 100) {
							lastTime = currentTime;
							if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
								
								int testNum = Math.round(event.values[0]);
								Log.v("Receiver", "TYPE_PROXIMITY values="
											+ event.values[0] + ",testNum="
											+ testNum + ",gabOfTime=" + gabOfTime + ",version="+Integer.parseInt(Build.VERSION.SDK));
								
								// Proximity readings are rounded: 0 and 3 count as covered and
								// lock after 1 s; 1 and values of 5 or more count as uncovered and
								// unlock after 200 ms; 2 and 4 change nothing. For example 0.4
								// rounds to 0 and locks, 5.0 unlocks.
								if ( testNum == 0 || testNum == (int)(3.3333) ) {
									
									m_bLockScreen = true;
									m_clsHandler.removeMessages(2011);
									m_clsHandler.sendEmptyMessageDelayed(2011,
											1000);
									
									Log.v("Receiver", "[ShowLockScreen] Closed");
									
								} else if (testNum == 1) {
								
									m_bLockScreen = false;
									m_clsHandler.removeMessages(2011);
									m_clsHandler.sendEmptyMessageDelayed(2011,
											200);
									Log.v("Receiver", "[ShowLockScreen] Opened");
								} else if (testNum >= 5){
									
									m_bLockScreen = false;
									m_clsHandler.removeMessages(2011);
									m_clsHandler.sendEmptyMessageDelayed(2011,
											200);
									Log.v("Receiver", "[ShowLockScreen] Opened (android 2.3)");
								}
							}
							else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
								int testNum = Math.round(event.values[0]);
								Log.v("Receiver", "TYPE_LIGHT values="
											+ event.values[0] + ",testNum="
											+ testNum + ",gabOfTime=" + gabOfTime + ",version="+Integer.parseInt(Build.VERSION.SDK));
								
								// Light readings at or below 10 lock and at or above 50 unlock,
								// both after 100 ms; values from 11 to 49 keep the current state.
								if ( testNum <= 10 ) {
									
									m_bLockScreen = true;
									m_clsHandler.removeMessages(2011);
									m_clsHandler.sendEmptyMessageDelayed(2011,
											100);
									Log.v("Receiver", "[ShowLockScreen] Closed");
								} else if ( testNum >= 50){
									
									m_bLockScreen = false;
									m_clsHandler.removeMessages(2011);
									m_clsHandler.sendEmptyMessageDelayed(2011,
											100);
									Log.v("Receiver", "[ShowLockScreen] Opened");
								}
								
							}
						}
					}
				
					
					
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
				};
			}

			if (mTelephonyManager == null) {
				mTelephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
			}

			if (m_Vibrate == null) {
				m_Vibrate = (Vibrator) mContext
						.getSystemService(android.content.Context.VIBRATOR_SERVICE);
			}

			// Every start assumes the mobile phone is idle until the phone-state listener reports
			// otherwise.
			mPhoneState = TelephonyManager.CALL_STATE_IDLE;

	

			// The handler must exist before the listener command is posted, since sendMessage
			// drops commands while it is null.
			prepareHandle();

			// The phone-state listener is started only when m_bLogin is already true at this
			// point.
			if (m_bLogin) {
				sendMessage("start_phonestatelistener", "");
			}

			// Both busy flags are cleared together at the end, which lets the stop paths and later
			// starts proceed.
			m_bOnCloseProcessing = false;
			m_bOnLoginProcessing = false;
		}

		return mSipStack;
	}
    
    /**
     * Passes audio setup to the stack together with the current factory; does nothing while no
     * stack exists.
     */
    public void GetGipsSetup(AppSettings clsSetup) {
		if (mSipStack != null)
			mSipStack.GipsSetup(m_clsGipsFactory, clsSetup);
	}
    
    /**
     * Broadcasts that Wi-Fi is off, marks both networks as enabled and asks for calls to be
     * cleared, then runs stopReceiver1. With both flags set, that stop path posts a start after 3
     * s when WLAN or mobile use is on in the settings.
     */
    public boolean RestoreSetting() {
		Log.i("Receiver", "20150714 broadcastCallStateChanged WiFi 0");
		broadcastCallStateChanged( "WiFi", "WiFi Disabled" );	
		m_bTobeClose = false;
		Log.i("Receiver", "m_bWiFiEnabled true 44");
		m_bWiFiEnabled  = true;
		m_bMobileEnabled = true;
		m_bClearCall = true;

		stopReceiver1(null);
		
		return true;
	}
    
	/**
	 * Tells the settings UI to stop, resets the stored settings, copies them into the running
	 * stack and posts a restart. It returns true only when both the settings object and a stack
	 * exist; otherwise nothing is restarted.
	 */
	public boolean ResetSetttings() {
		boolean bRet = false;

		Log.d("Receiver", "ResetSetttings: ");

		m_bTobeClose = false;
		Log.v("Receiver",
				"ResetSetttings() StateEvent --> stopRegisterServiceSetting()");
		StateEvent(0, "stopRegisterServiceSetting");

		if (mAppSetting != null) {
			mAppSetting.ResetSetting();

			if (mSipStack != null) {
				mAppSetting.GetSipSetup(mSipStack.m_clsSetup);
				displayToast(R.string.message_restart, Toast.LENGTH_SHORT);
				prepareHandle();
				sendMessage("restart", "");
				bRet = true;
			}
		}

		return bRet;
	}
	
	/**
	 * Selects audio profile iNum in the settings; returns false only when no settings object was
	 * loaded yet.
	 */
	public boolean AudioConfigure(int iNum)
	{
		Log.d("Receiver", "AudioConfigure: " + iNum);
		boolean bRet = false;
		if (mAppSetting == null)
			return bRet;

		mAppSetting.SetAudioProfile(iNum);
		bRet = true;
		return bRet;
	}  
	
	/**
	 * Re-applies the audio engine parameters to every slot that has a call id; false when no
	 * factory exists.
	 */
	public boolean SetAudioParam()
	{
		Log.d("Receiver", "SetAudioParam: ");
		boolean bRet = false;
		if (m_clsGipsFactory != null) {
			if (m_iCallID[0] != -1)
				m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[0]);

			if (m_iCallID[1] != -1)
				m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[1]);

			bRet = true;
		}
		return bRet;
	}

	public synchronized void setContext(Context context){
		Log.d("Receiver", "setContext: ");
		mContext = context;
	}
	
	public synchronized void defineStateEvent(StateEvent callback){
		Log.d("Receiver", "defineStateEvent: ");
		mStateEvent = callback;
	}
	public synchronized void StateEvent(int code, String msg){
		Log.d("Receiver", "StateEvent: ");
		if(mStateEvent != null){
			mStateEvent.setStateEvent(code, msg);
		}
	}
	
	/**
	 * Besides storing the callback, sets the presence status of the running stack: "busy" while an
	 * outgoing call is flagged or a call screen registers, "idle" when the callback is cleared
	 * with no outgoing call. Passing null therefore marks the user idle.
	 */
	public synchronized void defineCallStateEvent(CallStateEvent callback){
		Log.d("Receiver", "defineCallStateEvent: ");
		mCallStateEvent = callback;
		
		getInstance();
		Log.i("Receiver", "bOutgoing (defineCallStateEvent) == " + bOutgoing);
		Log.i("Receiver", " defineCallStateEvent == " + callback);
		
		if (mSipStack != null && mSipStack.m_clsSetup!=null){
			if (bOutgoing ==true){
				mSipStack.m_clsSetup.m_strStatusInfo = "busy";
			}
			else{
				if (callback !=null){
					mSipStack.m_clsSetup.m_strStatusInfo = "busy";
				}
				else{
					mSipStack.m_clsSetup.m_strStatusInfo = "idle";
				}
			}
		}
	}
	public synchronized void CallStateEvent(int code, String msg){
		Log.d("Receiver", "CallStateEvent: type=" + code + ", strText=" + msg);
		if(mCallStateEvent != null){
			mCallStateEvent.setStateEvent(code, msg);
		}
	}
	
	public synchronized void defineDialerStateEvent(DialerStateEvent callback){
		Log.d("Receiver", "defineDialerStateEvent: ");
		mDialerStateEvent = callback;
	}
	/**
	 * Keeps the last text in m_strNotifyText even when no dialer callback is registered.
	 */
	public synchronized void DialerStateEvent(int code, String msg){
		Log.d("Receiver", "DialerStateEvent: type=" + code + ", strText=" + msg);
		m_strNotifyText = msg;

		if(mDialerStateEvent != null){
			mDialerStateEvent.setStateEvent(code, msg);
		}
	}
	
	public synchronized void defineSMSStateEvent(SMSStateEvent callback){
		Log.d("Receiver", "defineSMSStateEvent: ");
		mSMSStateEvent = callback;
	}
	public synchronized void SMSStateEvent(int code, String msg){
		Log.d("Receiver", "SMSStateEvent: type=" + code + ", strText=" + msg);
		if(mSMSStateEvent != null){
			mSMSStateEvent.setStateEvent(code, msg);
		}
	}

	public synchronized void defineScreenLockStateEvent(ScreenLockStateEvent callback){
		Log.d("Receiver", "defineScreenLockStateEvent: ");
		mScreenLockStateEvent = callback;
	}
	public synchronized void ScreenLockStateEvent(int code, String msg){
		Log.d("Receiver", "ScreenLockStateEvent: type=" + code + ", strText=" + msg);
		if(mScreenLockStateEvent != null){
			mScreenLockStateEvent.setStateEvent(code, msg);
		}
	}
	
	/**
	 * Creates the command handler once; later calls keep the existing one. The no-argument Handler
	 * binds to the looper of the thread that first calls this, so every posted command runs on
	 * that thread. Messages 2011 and 2012 come from the sensor listener and PlayVibrate; every
	 * other message carries a command and data string from sendMessage.
	 */
	public void prepareHandle()
	{
		if(m_clsHandler== null)

		{
			m_clsHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)

				{
					if (msg.what == 2011)
					{
				
						ShowLockScreen();
					}else if (msg.what == 2012){
					
						StopVibrate();
					}
					else {
						Bundle bundle = msg.getData();
						final String strCommand = (String)bundle.get("command");
						final String strData = (String)bundle.get("data");
						Log.d("Receiver", "handleMessage: strCommand=" + strCommand + ", strData=" + strData);	
						// Ringback requested through the handler; the loudspeaker is switched on
						// again afterwards when speaker mode is on.
						if (strCommand.equals("PlayRingbackTone"))
						{
							mRequireBusyTone = true;
							
							playRingbackTone();
							
							if (m_bSpeakerMode==true)
							{
								
								
								m_clsGipsFactory.SetLoudspeakerStatus(true);
								
							}
						}else if (strCommand.equals("restart"))
						{
							// Clearing m_bTobeClose first keeps stopReceiver from dropping the
							// context and lets it post a delayed start; the saved context is put
							// back afterwards in case the stop path cleared it anyway.
							m_bTobeClose = false;

							Context c = mContext;
							m_bClearCall = true;
							stopReceiver(null);
							Log.i("Receiver", "20150713 stopReceiver 2");
														
							mContext = c;
								
						}else if (strCommand.equals("stopcall"))
						{
							// Clears both slots through the stack; onReceiverText posts this on an
							// AcceptCallError text.
							mSipStack.ClearCall(0, 0);
							mSipStack.ClearCall(1, 0);
						}else if (strCommand.equals("start") ==true){
							
							Log.v("Receiver","wlWifiLock start engine");
							{
								// A start posted by the stop paths, the idle ticker or a restart;
								// engine(null) keeps the stored context.
								engine(null);
							}

						}
						else if (strCommand.equals("restart_gips") == true){
							
							// Rebuilds the media factory only when one already exists; a failed
							// Create leaves it null, so engine() then returns null.
							if (m_clsGipsFactory != null) {
								m_clsGipsFactory.Destroy();
								m_clsGipsFactory = null;

								m_clsGipsFactory = new CGipsFactory();
				                if (!m_clsGipsFactory.Create(mContext))
				                {
				                	Log.e("Receiver", "GipsFactory Create() was failed");
				                	
				                	m_clsGipsFactory.Destroy();
				                	m_clsGipsFactory = null;
				         	        return;
				                }
							
							}
								
						}
						else if (strCommand.equals("toast")){
							displayToast(strData,Toast.LENGTH_SHORT);
						}
						else if (strCommand.equals("initWakeLock") == true){
							initWakeLock();
						}
						
						else if (strCommand.equals("releaseWakeLock") == true) {
							releaseWakeLock();
						}						
						else if (strCommand.equals("MainReflash") == true) {

										// Redraws the available-state notification from slot 0's
										// state text, only while logged in.
										if (mSipStack !=null && m_bLogin ==true)
										{
											Log.v("Receiver","onReceiverText MainReflash");
											// event type 2: SIP available
											if (AppSettings.m_strTransport.equals("TLS")==true)
												getInstance().onReceiverText(2, getInstance().getState(0), R.drawable.sym_presence_available_tls,0);
											else
												getInstance().onReceiverText(2, getInstance().getState(0), R.drawable.sym_presence_available,0);
										}
								
						}
						else if (strCommand.equals("subscribe") == true)
						{
							// Do-not-disturb sets the flag and subscribes with type 1. Call
							// forwarding subscribes with type 2 only when forwarding is off or a
							// forwarding number exists; otherwise the user is asked for a number.
							if (strData.equals("DoNotDisturb"))
							{
								bDND_Mode = true;
								// 1: do-not-disturb mode
								ApplySubscribe(1);
							}
							else if (strData.equals("CallForwardType") || strData.equals("CallForwardNumber"))
							{
								if (AppSettings.m_eCallForwardType == ECallForwardType.None || AppSettings.m_strCallForwardNumber.length() > 0)
								{
									// 2: call-forward mode
									ApplySubscribe(2);
								}
								else
								{
									displayToast(mContext.getString(R.string.please_enter_callforwardnumber),Toast.LENGTH_SHORT);
									return;
								}
							}

						}
						else if (strCommand.equals("start_phonestatelistener") == true)
						{
							// Registers the telephony listener only once per start. It mirrors the
							// mobile call state into mPhoneState; on idle it also clears the
							// outgoing and VCC-incoming flags and, when both SIP slots are idle,
							// asks for audio focus, ignoring any failure.
							if (mPhoneStateListener == null)
							{
							    mPhoneStateListener = new PhoneStateListener()
							    {
							        @Override
							        public void onCallStateChanged(int state, String strNumber)
							        {
							            mPhoneState = state;
							            switch (state) {
											case TelephonyManager.CALL_STATE_RINGING:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_RINGING");
												mPhoneState = TelephonyManager.CALL_STATE_RINGING;
												break;
											case TelephonyManager.CALL_STATE_OFFHOOK:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_OFFHOOK");
												mPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
												break;
											case TelephonyManager.CALL_STATE_IDLE:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_IDLE");																								
												bOutgoing = false;
												if(mSipStack != null && mSipStack.m_clsSetup != null)
												{
													mSipStack.m_clsSetup.m_bVCCincoming = false;
													Log.i("Receiver", "releaseRingSensor() 2 TelephonyManager.CALL_STATE_IDLE");
													
													
													if(m_iCallState[0] == 0 && m_iCallState[1] == 0){
														if(Audiomanager == null)
														{
															Audiomanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
														}
														try{
															int AudioResult = Audiomanager.requestAudioFocus(mAudioFocusListener,
															-1, 100);
															Log.i("Receiver", "AudioResult = " + AudioResult);
														}catch(Exception ex){
																
														}
													}
												}
												
							                    m_bOutBoundSelection = false;
							                    Log.i("Receiver", "20151208 m_bOutBoundSelection = false 0");
											
												
												Log.i("Receiver", "bOutgoing = false 22");
												
													mPhoneState = TelephonyManager.CALL_STATE_IDLE;
												
											break;
							               default:
							    	            m_bOutBoundSelection = false;
							    	            Log.i("Receiver", "20151208 m_bOutBoundSelection = false 1");
												break;							               
										}
							        }
							    };
							    
							    if (mTelephonyManager != null)
								{
									mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
									Log.v("Receiver", "mPhoneStateListener started");
								}
							}
							
							
							
						}//start_phonestatelistener
						else if (strCommand.equals("start_MicPhone") == true){
							
							
							// Speaker mode turns the loudspeaker on; otherwise the loudspeaker is
							// switched on and immediately off again.
							if (m_bSpeakerMode == true)
							{
								Log.i("Receiver", "born AudioManager m_bSpeakerMode == true");
								 m_clsGipsFactory.SetLoudspeakerStatus(true);
							}
							else
							{
								Log.i("Receiver", "born AudioManager m_bSpeakerMode == false");	
								 m_clsGipsFactory.SetLoudspeakerStatus(true);
								 m_clsGipsFactory.SetLoudspeakerStatus(false); 
							}
								
						}// start_MicPhone
						else if (strCommand.equals("VCC_Scan") == true)
						{
							Log.i("Receiver", "VCC_Scan");
							
							// VCC_Scan, sent by the Wi-Fi monitor: stop the monitor, then open the
							// VCC selection dialog for the slot 0 caller, or the slot 1 caller
							// when slot 0's is empty. The dialog opens only when the stack exists,
							// the mobile phone is idle and neither slot is on local hold.
							if (newThrd != null) {
								bWifi_Scan = false;
								Log.i("Receiver", "bWifi_Scan = false; 1");
							}
							
							WiFi_RSSI_Scan(false,getDefaultRSSI());	
							String strCallee = new String();
							
							TelephonyManager telephoneManager = (TelephonyManager) mContext
									.getSystemService(Context.TELEPHONY_SERVICE);

							// Without a line-1 number the toast below is shown; that exact message
							// also makes displayToast post a restart.
							if (telephoneManager.getLine1Number() != null) {
								strCallee = telephoneManager.getLine1Number();
							
								if (mSipStack != null && mPhoneState == TelephonyManager.CALL_STATE_IDLE && mSipStack.m_bLocalHold[0] == false
										&& mPhoneState == TelephonyManager.CALL_STATE_IDLE && mSipStack.m_bLocalHold[1] == false) {

									new Thread() { 
									     public void run() {
									    	
									    	System.out.println("Prinelio_Vcc (SIP->3g) --> CallSelectionVCCDialog Start");	
									      
											Intent callingIntent = new Intent(mContext,CallSelectionVCCDialog.class);
											callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											
											if (m_strCaller[0].equals("") == false) {
												callingIntent.setData(Uri.parse(m_strCaller[0]));
											} else {
												callingIntent.setData(Uri.parse(m_strCaller[1]));
											}
											
											mContext.startActivity(callingIntent);

									     }
									 }.start();
								}
							} else {
								getInstance().displayToast(mContext.getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
							}
							
							
						}else if (strCommand.equals("VCC_Scan_WiFi") == true){
							
							
								Log.i("Receiver", "VCC_Scan_WiFi");
								if (newThrd != null) {
									bWifi_Scan = false;
									Log.i("Receiver", "bWifi_Scan = false; 2");
								}
							
								// With false the threshold argument is not read, so this only
								// stops the monitor; a VCC call is then started on slot 0 when the
								// engine runs, and its result is ignored.
								WiFi_RSSI_Scan(false,getDefaultRSSI() -12);
								
								 if (getInstance().engine()!=null)
								 {
									if (!getInstance().engine().StartCall(0,"vcc", false)) 
									{
											
									}
								 }	
							
							
						}
						else if (strCommand.equals("Handover_Scan") == true)
						{						
							
							
							
								Log.i("Receiver", "Handover_Scan");

								if (newThrd != null) {
									bWifi_Scan = false;
									Log.i("Receiver", "bWifi_Scan = false; 3");
								}
					
								WiFi_RSSI_Scan(false,getDefaultRSSI());	
								
								// Handover_Scan, sent by the Wi-Fi monitor when the averaged
								// signal is weak: stop the monitor, reset the RSSI history, and
								// act only when exactly one slot is talking.
								for (int i=0;i<5;i++)
								{
									getInstance().s_avg_lv[i] = 50;
								}
	
								// call state 3: talking
								if ((m_iCallState[0] == 3 &&  m_iCallState[1] == 3)
								|| (m_iCallState[0] != 3 && m_iCallState[1] != 3))
								{
									// do nothing.
								}
								else
								{
									// Reads the static connectivity field set by network
									// broadcasts; without it nothing else happens.
									if (connectivity != null)
									{

												// The handover flag is set before the mobile check,
												// so it stays set even when a mobile call is already
												// running and the command returns.
												m_bHandoverCall = true;
												Log.i("Receiver", "20140930 m_bHandoverCall false 1");

												Log.i("Receiver", "HANDOVER--->");
												
												if (m_bStartMobileCall == true)
												{
													Log.i("Receiver", "Handover---> mobile isconnected true, return");
								
													return;
												}
												
												// Network types 0 and 5 are TYPE_MOBILE and
												// TYPE_MOBILE_HIPRI; the two results are only
												// logged.
												NetworkInfo _networkInfo1 = connectivity.getNetworkInfo(0);
												NetworkInfo _networkInfo2 = connectivity.getNetworkInfo(5);
												boolean isConnected = _networkInfo1 != null && _networkInfo1.isConnected();
												boolean bMobileWiFi = _networkInfo2 != null && _networkInfo2.isConnected();
												
												Log.i("Receiver", "20140930 mobile1 = " + isConnected + ", mobile2 = " + bMobileWiFi);
												
												// With a ready SIM the SIP socket is closed, then
												// either mobile data is forced and the stack
												// re-registers from the mobile IP, or, when forcing
												// fails or mobile use is off, Wi-Fi is reconnected
												// on SDKs below 21. Without a ready SIM or a
												// telephony handle, Wi-Fi is disconnected, the
												// socket closed, and Wi-Fi reconnected and
												// rescanned.
												if (mTelephonyManager != null)
												{
													if (TelephonyManager.SIM_STATE_READY == mTelephonyManager.getSimState())
													{
														Log.i("Receiver", "mTelephonyManager.getSimState() = " + mTelephonyManager.getSimState());
														
														
														socketclose();
														if ( AppSettings.m_bUseMobile)
														{
															Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 5");

															boolean bMobile = forceMobileConnectionForAddress(mContext,"","start");
														
															Log.d("Receiver", "bMobile: " + bMobile);
														
															if (bMobile == true)
															{
																String strMobileIP  = mSipStack.getMobileIPAddress(); 
																if (strMobileIP !=null) 
																{
																	Log.i("Receiver", "strMobileIP = " + strMobileIP);
																}
																
																// Clearing the stored message, setting the new local
																// IP and raising m_bHandovering before
																// ExecuteReRegister is the handover pattern used
																// throughout this class; while the flag is up, other
																// paths skip starting another handover or mobile
																// route.
																mSipStack.m_clsSetup.m_clsMessage = null;
																mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
																m_bHandovering = true;		
																Log.i("Receiver", "20151112 m_bHandovering = true 1");									
																mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
																Log.i("Receiver", "20150629 ExecuteReRegister 2");
																
															}
															else
															{
																
																if (getSDK_Version()  <21)
																{
																	wm.reconnect();
																	Log.i("Receiver", "20141002 wm.reconnect() 00");
																}
																
															}
														}
														else{
															
															// no scan is started for SDK 21 and later
															if (getSDK_Version()  <21)
															{

																Log.i("Receiver", "20140930 AppSettings.m_bUseMobile == false");

																wm.reconnect();
																Log.i("Receiver", "20141002 wm.reconnect() 01");

																wm.startScan();
																
															}
														}
														

													}
													else
													{
							
														Log.i("Receiver", "20151215 Have No Usim Handover close");
														wm.disconnect();
														socketclose();
														wm.reconnect();
														wm.startScan();
													}
												}
												else{
													
													Log.i("Receiver", "20151215 Have No Usim Handover close");
													wm.disconnect();
													socketclose();
													wm.reconnect();
													wm.startScan();
												}
	
									}
								}
							
						}//Handover Scan
						
						
					}
				}
			};
		}
	}//prepareHandle

    /**
     * Tears down everything engine(Context) built, under mRegisterLock: factory, ring and sensor
     * state, call slots, SIP stack, settings object, locks, telephony listener and vibrator. It
     * does nothing while a start is running. When not closing, it posts a start after 3 s for the
     * network that was in use, if that network's use is enabled. The context argument is not read.
     */
    public void stopReceiver(Context context) {
    	Log.d("Receiver", "stopReceiver: ");
    	
    	synchronized( mRegisterLock) {
    		Log.v("Receiver", "--> stopReceiver() 1");
    		
    		Log.v("Receiver", "wlWifiLock stopReceiver ");
    		
    		if( m_bOnLoginProcessing)
    			return;    
    		
    		if( m_clsGipsFactory != null) m_clsGipsFactory.Destroy();    				
    		
    		m_clsGipsFactory = null;
    		Log.v("Receiver", "wlWifiLock stopReceiver releaseRingSensor");
    		// Stops ringtone, tones and the proximity listener before the sensor handles are
    		// dropped.
    		releaseRingSensor();
    		    		
    		mProximitySensor = null;
    		mSensorManager = null;    	
    		  				
    		if( mSipStack != null ) {
    			// Slot states are reset under mCallStateLock and the call screen is told to
    			// refresh before the engine stops.
    			synchronized (mCallStateLock) {    				    				
    				m_iCallState[0] = 0;
    				m_iCallState[1] = 0;
    			}
    			
    			m_iCallID[0] = -1;
    			m_iCallID[1] = -1;
    			
    			CallStateEvent( 0, "UpdateCallerInfo" );
    			
    			Log.v("Receiver", "wlWifiLock stopReceiver StopEngine");
				Log.i("Receiver", "StopReceiver() m_bClearCall = " + m_bClearCall);
				// m_bClearCall is handed to StopEngine and then reset, so each request applies to
				// one stop only.
				mSipStack.StopEngine( m_bClearCall );
				m_bClearCall = false;				
				mSipStack = null;
    		}
    		
    		// Dropping the settings object makes the next getAppSetting reload it from the
    		// context.
    		if( mAppSetting != null ) mAppSetting = null;

    		Log.v("Receiver", "stopReceiver() m_bTobeClose=" + m_bTobeClose);
    		Log.v("Receiver", "wlWifiLock stopReceiver m_bTobeClose");
    		// Closing cancels the main notification (null text) and drops the context; otherwise
    		// the logout text is shown with the icon for the transport.
    		if( m_bTobeClose == true) {
    			onReceiverText( 0, null, 0, 0 );    		
    			mContext = null;   			
    		} else if( AppSettings.m_strTransport.equals("TLS")) {
    			onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls,0 );
    		} else {
    			onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline,0 );
    		}
    		
    		// Release errors are swallowed; the finally block always nulls the lock so it is not
    		// released twice.
    		if( m_wlWifiLock != null  ) {
    			try{
    				m_wlWifiLock.release();
    				Log.e("Receiver", "wlWifiLock release");
    			} catch( Exception e) {
    				Log.e("Receiver", "wlWifiLock release error");
    			} finally {
    				Log.e("Receiver", "wlWifiLock release m_wlWifiLock == null");
    				m_wlWifiLock = null;
    			}
    		}
    		
			if( m_wlWakeLock != null ) {
				try {
					m_wlWakeLock.release();    					
				} catch( Exception e) {
					Log.e("Receiver", "wlWakeLock release error");	
				} finally {
					m_wlWakeLock = null;					
				}    				
			}
			
    		// Unregistering the listener and dropping the manager means a fresh listener is
    		// registered only after the next start_phonestatelistener command.
    		if( mTelephonyManager != null && mPhoneStateListener != null ) {
    			mTelephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    			mPhoneStateListener = null;
    			mTelephonyManager = null;    			
    		}
    		
    		if( m_Vibrate != null ){
    			m_Vibrate.cancel();
    			m_Vibrate = null;
    		}
    		    		    		
    		Log.v("Receiver", "<-- stopReceiver()");    	
    		
    		Log.v("Receiver", "wlWifiLock <-- stopReceiver");
    		
    		Log.i("Receiver", m_bTobeClose+", "+AppSettings.m_bUseMobile+", "+m_bMobileEnabled+", ----"+m_bWiFiEnabled);
    		
    		// Wi-Fi wins when both networks are flagged: only one delayed start is posted.
    		if( m_bTobeClose == false && m_bWiFiEnabled && AppSettings.m_bUseWLAN ) {    			
    			Log.i("Receiver", "born wifi");    				
    			sendMessage("start","", 3000 );
    		} else if( m_bTobeClose == false && AppSettings.m_bUseMobile && m_bMobileEnabled ) {			
    			Log.i("Receiver", "born mobile");	
    			sendMessage("start", "", 3000 );    	
    		}
			
    		m_bLogin = false;
    		m_bOnLoginProcessing = false;    		
    	}
    }
    
    /**
     * Same teardown as stopReceiver with three differences: it sends no UpdateCallerInfo, it keeps
     * the settings object, and it skips the logout text when no transport is configured.
     * RestoreSetting and the no-network case of getConnectivityStatus use it.
     */
    public void stopReceiver1(Context context) {
    	Log.d("Receiver", "stopReceiver1: ");
    	
    	synchronized( mRegisterLock) {
    		Log.v("Receiver", "--> stopReceiver() 1");
    		
    		Log.v("Receiver", "wlWifiLock stopReceiver ");
    		
    		if( m_bOnLoginProcessing)
    			return;    
    		
    		if (m_clsGipsFactory != null)
    		{
    			m_clsGipsFactory.Destroy();    				
    			m_clsGipsFactory = null;
    		}
    		
    		releaseRingSensor();
    		mProximitySensor = null;
    		mSensorManager = null;    	
    		  				
    		if( mSipStack != null ) {
    			synchronized (mCallStateLock) {    				    				
    				m_iCallState[0] = 0;
    				m_iCallState[1] = 0;
    			}
    			
    			m_iCallID[0] = -1;
    			m_iCallID[1] = -1;
    			
    			Log.i("Receiver", "StopReciever1() m_bClearCall == " + m_bClearCall);
				mSipStack.StopEngine( m_bClearCall );
				m_bClearCall = false;
				mSipStack = null;
    		}

    		if( m_bTobeClose == true) {
    			onReceiverText( 0, null, 0, 0 );    		
    			mContext = null;   			
    		} else if( AppSettings.m_strTransport != null ) {
    			if( AppSettings.m_strTransport.equals("TLS") == true) {
    				onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls,0 );	
    			} else {
    				onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline,0 );	
    			}
    		}
    		
    		if( m_wlWifiLock != null  ) {
    			try{
    				m_wlWifiLock.release();
    				Log.e("Receiver", "wlWifiLock release");
    			} catch( Exception e) {
    				Log.e("Receiver", "wlWifiLock release error");
    			} finally {
    				Log.e("Receiver", "wlWifiLock release m_wlWifiLock == null");
    				m_wlWifiLock = null;
    			}
    		}
    		
			if( m_wlWakeLock != null ) {
				try {
					m_wlWakeLock.release();    					
				} catch( Exception e) {
					Log.e("Receiver", "wlWakeLock release error");	
				} finally {
					m_wlWakeLock = null;					
				}    				
			}
			
    		if( mTelephonyManager != null && mPhoneStateListener != null ) {
    			mTelephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    			mPhoneStateListener = null;
    			mTelephonyManager = null;    			
    		}
    		
    		if( m_Vibrate != null ){
    			m_Vibrate.cancel();
    			m_Vibrate = null;
    		}
    		    		    		
    		Log.v("Receiver", "<-- stopReceiver()1");    	
    		
    		Log.v("Receiver", "wlWifiLock <-- stopReceiver");
    		
    		Log.i("Receiver", m_bTobeClose+", "+AppSettings.m_bUseMobile+", "+m_bMobileEnabled+", ----"+m_bWiFiEnabled);
    		
    		if( m_bTobeClose == false && m_bWiFiEnabled && AppSettings.m_bUseWLAN ) {    			
    			Log.i("Receiver", "born wifi stop1");    				
    			sendMessage("start","", 3000 );
    		} else if( m_bTobeClose == false && AppSettings.m_bUseMobile && m_bMobileEnabled ) {			
    			Log.i("Receiver", "born mobile stop1");	
    			sendMessage("start", "", 3000 );    	
    		}

    		m_bLogin = false;
    		m_bOnLoginProcessing = false;    
    	}
    }
    
	/**
	 * Posts a command to run without delay.
	 */
	public void sendMessage(String strCommand, String strData) {
		Log.d("Receiver", "sendMessage: strCommand=" + strCommand + ", strData=" + strData);
		
		sendMessage(strCommand, strData, 0);
	}
    
    /**
     * Packs command and data into a Bundle and posts it to the handler, delayed when iDelayMillis
     * is positive. Commands are dropped silently while prepareHandle has not run.
     */
    public synchronized void sendMessage(String strCommand, String strData, int iDelayMillis) {
    	Log.d("Receiver", "sendMessage: strCommand=" + strCommand + ", strData=" + strData + ", iDelayMillis=" + iDelayMillis);
    	
        if(m_clsHandler != null) {
            Bundle b = new Bundle();
            Message m = m_clsHandler.obtainMessage();
            
            b.putString("command", strCommand);
            b.putString("data", strData);
            m.setData(b);
            
            if (iDelayMillis > 0)
            	m_clsHandler.sendMessageDelayed(m, iDelayMillis);
            else
            	m_clsHandler.sendMessage(m);
        }
    }
    
	/**
	 * Cancels vibration and stops and drops the ringtone under mRingtoneLock; nothing happens
	 * while no context is set, not even the vibration cancel. Dropping m_Ringtone also ends
	 * RingContinue's replay loop.
	 */
	public void stopRingtone() {
		Log.v("Receiver", "prinelio [Ring] stopRingtone("+mContext+")");
		
		if (mContext == null) return;
			
		if( m_Vibrate != null ){
			m_Vibrate.cancel();
		}
		
		synchronized( mRingtoneLock ) {
			try{
				if( m_Ringtone != null ) {
					m_Ringtone.stop();
					m_Ringtone = null;
				} else {
					Log.v("Receiver", "SIPCALL [Ring] m_Ringtone == Null ");		}
			} catch(Exception e1) {
				Log.e("Receiver", "SIPCALL [Ring] 3 "+e1.toString());
			}
		}		
	}
	
	/**
	 * Creates the bright screen lock once, with ACQUIRE_CAUSES_WAKEUP so acquiring turns the
	 * screen on, then acquires it. Posted as initWakeLock for ringing and when a remaining slot is
	 * talking.
	 */
	public void initWakeLock() {
		Log.d("Receiver", "initWakeLock: ");

		//wakelock
		if (mContext == null) return;

		if (wl == null)
		{
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock (
			PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
			PowerManager.ACQUIRE_CAUSES_WAKEUP, "Phonean.onState");
			wl.setReferenceCounted(false);
		}
		
		wl.acquire();
	}
	
	/**
	 * Releases the screen lock if held, then acquires and at once releases a dim lock flagged
	 * ON_AFTER_RELEASE, which restarts the screen timeout so the screen stays lit for a while
	 * after the call lock goes.
	 */
	public void releaseWakeLock() {
		Log.d("Receiver", "releaseWakeLock: ");

		//wakeunlock
		if (mContext == null) return;
		if (wl != null && wl.isHeld()) { wl.release(); }  

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  
		PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag"); 	  
		mWakeLock.acquire();  
		mWakeLock.release();
	}

	/**
	 * Engine callback for a call state change on slot callID, which must be 0 or 1 since it
	 * indexes the two-slot arrays. State 5 updates caller data for a re-invite. Every other state
	 * updates the slot only when it differs from the stored one, then runs its branch: 0 ends the
	 * call, 1 handles an incoming call, 2 an outgoing dial, 3 an answered call and 4 a hold.
	 * Returns early without context, stack or connectivity service.
	 */
	public void onState(int state, int callID, String strDisplayName,
			String strRemote, int iStatusCode, int iCallType) {

		Log.v("Receiver", "--> onState(state=" + state + ", displayname="
				+ strDisplayName + ")" + " m_iCallState[0]=" + m_iCallState[0]
				+ ", m_iCallState[1]=" + m_iCallState[1] + " onState(callID="
				+ callID + ", strRemote=" + strRemote + ", iStatusCode="
				+ iStatusCode + ")");

		if (mContext == null || mSipStack == null) {
			return;
		}

		Log.i("Receiver", "m_strCaller[callID]" + m_strCaller[callID]
				+ ", m_strCaller2[callID]" + m_strCaller2[callID]
				+ ", m_strCallee[callID]" + m_strCallee[callID]
				+ ", strRemote" + strRemote);

		ConnectivityManager connectivity = (ConnectivityManager) mContext.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity == null)
			return;

		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mobile_hipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (state == 5) {
			Log.i("Receiver", "born isertCall UA_STATE_REINVITE_CALL");
			
			// A null display name for the caller already stored keeps the old name; otherwise the
			// new name, possibly null, replaces it.
			if (!(strDisplayName == null && strRemote.equals(m_strCaller[callID]))) {
				m_strDisplayName[callID] = strDisplayName;
			}

			m_strCaller[callID] = strRemote;
			m_strCaller2[callID] = strRemote;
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
			// A re-invite re-evaluates whether Wi-Fi monitoring or an LTE-only handover should
			// start.
			InOutCallType();

		} else {
			// The work before the switch runs for state 3 even when the slot is already in state
			// 3.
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
					Log.i("Receiver", "strNumber = " + strRemote);
					// The prefix is removed only when more than six characters remain and
					// isNumeric does not return 1; the code is compiled as a regex and only its
					// first match is removed. With access code 9 and remote 912345678, eight
					// characters remain and the number becomes 12345678.
					Pattern p = Pattern.compile(AppSettings.m_strAccessCode0);
					strRemote = p.matcher(strRemote).replaceFirst("");
					Log.i("Receiver", "ReplaceFirst strNumber = " + strRemote);
				}

				Log.i("Receiver", "11 m_strCaller[callID]" + m_strCaller[callID]
						+ ", m_strCaller2[callID]" + m_strCaller2[callID]
						+ ", m_strCallee[callID]" + m_strCallee[callID]
						+ ", strRemote" + strRemote);

				if (!(strDisplayName == null && strRemote.equals(m_strCaller[callID]))) {
					m_strDisplayName[callID] = strDisplayName;
					m_strCallee[callID] = strRemote;
				}

				m_strCaller[callID] = strRemote;
				m_strCaller2[callID] = strRemote;

					// A mobile call ringing while auto-reject is off: remember the ringer mode and
					// voice volume and set m_TelephoneRingFlag, which the idle branch clears.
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

			// Transitions only: a repeated report of the same state does nothing beyond the steps
			// above.
			if (m_iCallState[callID] != state) {
				// A non-idle state clears the slot's end reason; the state write itself takes
				// mCallStateLock like the stop paths' resets.
				if (state != 0) {
					m_iCallEndReason[callID] = -1;
				}
				
				synchronized (mCallStateLock) {
					m_iCallState[callID] = state;
				}

				switch (state) {
				case 0: {
					// A 480 ending records a call-log row for the callee with the dialog's call
					// key and resets the auto-reject count.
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

					// Both slots idle: broadcast IDLE, show the idle presence text, stop the Wi-Fi
					// monitor and reset the per-call flags. A finished handover is copied into
					// m_bLTEHandoverMode before it is cleared, and the saved handover settings are
					// reset while the engine runs.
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
							WiFi_RSSI_Scan(true, getDefaultRSSI() - 12);
						}
						else if (bOutgoing && mPhoneState == TelephonyManager.CALL_STATE_IDLE) {
							bOutgoing = false;
						}
						
						if (m_bStartMobileCall) {
							Log.i("Receiver", "IDLE m_bStartMobileCall 2 == true -> false ");
							m_bStartMobileCall = false;
						}

						// An LTE-only delay above 1 lasts for one call.
						if (m_iLTEOnly_delay > 1) m_iLTEOnly_delay = 0;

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

					if (callID == 0)
						nStateCallID = 1;
					else
						nStateCallID = 0;

					// getStateMode gives the other slot's state. If it is talking, the screen lock
					// is taken again, slot 1 is brought forward, and the busy tone is suppressed.
					int nState = getStateMode(nStateCallID);

					if (nState == 3 || nState == 9) {
						// Acquire wake lock
						sendMessage("initWakeLock", "");

						if (nStateCallID == 1)
							moveTop(nStateCallID);
						
						mRequireBusyTone = false;
					}
					
					// Unless the other slot is dialing, ringback and ringtone stop and the busy
					// tone plays when still required; a dialing slot keeps its ringback.
					if (nState != 2) {
						stopRingbackTone();
					
						stopRingtone();
						Log.i("Receiver", "mRequireBusyTone = " + mRequireBusyTone);
						
						if (mRequireBusyTone)
							playBusyTone();
					}
					
					// Conference mode ends only when both slots are idle.
					if (nState == 0) {
						int nState0 = getStateMode(0);
						int nState1 = getStateMode(1);

						if (nState0 == 0 && nState1 == 0)
							mSipStack.m_bConferenceMode = false;
					}

					// A saved mobile-ring state is cleared at every call end; the saved ringer
					// mode is only logged.
					if (m_TelephoneRingFlag) {
						Log.i("Receiver", "2. setRingerMoe = " + m_CurrentRingMode);
						Log.i("Receiver", "born m_CurrentRingVolume 111 = " + m_CurrentRingVolume );
						m_TelephoneRingFlag = false;
					}

					// The ended slot's id returns to -1 and its SRTP flags are cleared; m_bLogin
					// is set to true at every call end.
					sendMessage("releaseWakeLock", "");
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

					// Incoming call. Normal types are stored, and the call is refused with 488
					// when a call screen is already registered or its open timer runs. Types 3 and
					// 4 skip that check and are stored as type 0, keeping the raw type in
					// m_iOldCallType.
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
					// Client-side forwarding reads the preference file directly: with
					// ClientSlideForward and a non-empty number the call is forwarded and nothing
					// else is shown. valueOf throws for a stored name that is not an
					// ECallForwardType constant.
					ECallForwardType eType = ECallForwardType.valueOf(settings.getString("CallForwardType", "None"));

					if (eType == ECallForwardType.ClientSlideForward) {
						String strCallForwardNumber = settings.getString("CallForwardNumber", "");
						if (strCallForwardNumber.length() > 0) {
							engine(mContext).forwardCall(strCallForwardNumber);
							break;
						}
					}

					// Type 1 without auto-broadcasting opens the call screen only, skipping the
					// wake lock, music pause and auto-reject check.
					if (iCallType == 1 && !AppSettings.m_bUseAutoOnBroadcasting) {
						moveTop(strDisplayName, strRemote, callID, "");
						mRequireBusyTone = true;
						
						break;
					}

					// Acquire wake lock
					sendMessage("initWakeLock", "");
					moveTop(strDisplayName, strRemote, callID, "");
					mRequireBusyTone = true;

					// Music players are asked to pause before the ring.
					pauseMusicPlay();

					Log.e("Receiver","CALL_STATE_RINGING Receiver.getInstance().stopRingtone() == " + mPhoneState);
					// A mobile call is ringing or active: reject the SIP call
                    if ((mPhoneState == TelephonyManager.CALL_STATE_RINGING
                            || mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK)
                            && AppSettings.m_bUseAutoRejectSIPCall)
					{
						// The SIP call is rejected while a mobile call rings or is off-hook and
						// m_bUseAutoRejectSIPCall is on.
						if(AppSettings.m_bUseAutoRejectSIPCall)
							Log.i("Receiver","born m_bUseAutoRejectSIPCall 1");

						// Auto-reject while the mobile phone is busy: count it, log the call, show
						// the screen, refuse with 488, update the row, clear the stored row id,
						// notify and toast.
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
					// Outgoing dial: the remote number goes to moveTop as callee with empty name
					// and caller, and the state is recorded as OFFHOOK.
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

					// Answered call: the proximity listener is registered and INCALL recorded.
					// With handover or LTE-only on, the dialog's tags, call id, sequence numbers,
					// SRTP key, register sequence and challenge are saved into AppSettings, which
					// Re_InviteCall reads after a network change.
					broadcastCallStateChanged("INCALL", null);
					Log.i("Receiver","born 00444 incall");

					// Keep the dialog state for handover
					if ((AppSettings.m_bHandover || AppSettings.m_bLTEOnly)
							&& getInstance().engine().m_clsSipStack.m_strLocalTAG != null
							&& !getInstance().engine().m_clsSipStack.m_strLocalTAG.equals("")) {

						AppSettings.m_strLocalCallTag[callID] = getInstance().engine().m_clsSipStack.m_strLocalTAG;
						AppSettings.m_strRemoteCallTag = getInstance().engine().m_clsSipStack.m_strRemoteTAG;
						AppSettings.m_strCall_Id = getInstance().engine().m_clsSipStack.m_strCall_Id;
	
						// The saved local sequence adds the INFO sequence to the local one; for
						// example 12 and 3 save 15.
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

					// Ringing sounds stop and the screen lock is released once the call is up.
					stopRingbackTone();
					stopRingtone();

					// Release wake lock
					sendMessage("releaseWakeLock", "");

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

					// Errors from the echo settings are only logged; the call continues.
					if(m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode,
							AppSettings.m_bCNGEnable) == -1)
						Log.e("Receiver","CheckSpeaker On GIPSVE_SetAECMMode Error");

					Log.i("Receiver","InCall => InOutCallType();");
					// After answering, the network strategy is chosen: Wi-Fi monitoring for VCC or
					// handover, or an LTE-only move to mobile data.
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

	/**
	 * Moves an outgoing call to mobile data before dialing. Returns true without doing anything
	 * when no Wi-Fi manager exists or a handover is running. It sets m_bStartCall so connectivity
	 * broadcasts keep Wi-Fi down, then forces the mobile route. On success with a pending number
	 * it re-registers from the mobile IP, dials slot 0, marks the call as mobile and clears the
	 * number; true is returned even if dialing fails.
	 */
	@SuppressLint("NewApi")
	public boolean LTEOnlyStartCall() {
		Log.d("Receiver", "LTEOnlyStartCall: ");
		
		if(wm == null || m_bHandovering == true) {
			return true;
		}
		
		m_bStartCall = true;
		boolean bResutl = false;

		// Below SDK 21 Wi-Fi is dropped first; later versions keep it and request a cellular
		// network instead.
		if(getSDK_Version() < 21) {
			wm.disconnect();
			Log.i("Receiver", "wm.disconnect() 3");
		}

		Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 6");
		bResutl = forceMobileConnectionForAddress(mContext, "", "start");
		Log.d("Receiver", "LTEOnlyStartCall: bResutl=" + bResutl);
		
		// On failure the mobile route is released again and Wi-Fi reconnected on old SDKs.
		if(bResutl == false) {
			m_bStartCall = false;
			Log.i("Receiver", "20151110 stop forceMobileConnectionForAddress 5");
			forceMobileConnectionForAddress( mContext, "", "stop");
			if(getSDK_Version() < 21) {
				wm.reconnect();
			}
			return false;
		}
		
		
		Log.i("Receiver", "m_strStrartCallNum = " + m_strStartCallNum + ", m_bStartCall = " + m_bStartCall);
		if(m_bStartCall != false && m_strStartCallNum != null) {
			Log.i("Receiver", "m_strStrartCallNum = " + m_strStartCallNum);
			Log.i("Receiver", "wm.disconnect() 5");
			
			String strMobileIP = mSipStack.getMobileIPAddress();
			if (strMobileIP != null)
				Log.i("Receiver", "strMobileIP = " + strMobileIP);
			Log.i("Receiver", "strMobileIP = " + strMobileIP);
			mSipStack.m_clsSetup.m_clsMessage = null;
			mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
			
			m_bHandovering = true;
			Log.i("Receiver", "20151112 m_bHandovering = true 2");
			
			mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
			Log.i("Receiver", "20150629 ExecuteReRegister 3");
		
			if (getInstance().engine() != null) {
			
				if(!getInstance().engine().StartCall(0, m_strStartCallNum, false)) {
					Log.i("Receiver", "m_strStrartCallNum StartCallStartCall false");
				}
				
			}
			m_bStartMobileCall = true;
			Log.i("Receiver", "m_bStartMobileCall 4 == " + m_bStartMobileCall);
			m_strStartCallNum = null;
		}
		return true;
	}
	
	/**
	 * Chooses how to follow a call's network after answering or a re-invite. It returns at once
	 * for mobile calls, when both slots talk, or when neither is idle. VCC with integrated dialing
	 * starts the Wi-Fi monitor at the configured threshold; handover without LTE-only starts it at
	 * 65; LTE-only marks the call as mobile when mobile data is up, or after m_iLTEOnly_delay ms
	 * forces mobile data and re-registers.
	 */
	public void InOutCallType() {
		Log.d("Receiver", "InOutCallType: ");
		Log.i("Receiver", "byeori 20140806 InOutCallType delay : " + m_iLTEOnly_delay);
		
		if(m_bStartMobileCall == true) {
			Log.i("Receiver", "m_bStartMobileCall 5 == true return");
			return;
		}

		// The second test returns when neither slot is idle, which includes both talking, so the
		// code below runs with at least one idle slot.
		if(m_iCallState[0] == 3 && m_iCallState[1] == 3)				return;
		else if(m_iCallState[0] != 0 && m_iCallState[1] != 0)			return;
		
		if(AppSettings.m_bUseVCC == true && AppSettings.m_bUseIntegratedDialType == true) {
		
			// One monitor at a time: a running thread makes the call return.
			if (newThrd != null) {
				Log.i("Receiver", "VCC --> Thread != null");
				return;
			}   
			if (wm == null) return; 
			if (wm.isWifiEnabled() == false) return; 
			if (connectivity == null) return; 
			NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isConnected() == true) {
				bWifi_Scan = true;
				WiFi_RSSI_Scan(true, getDefaultRSSI());
			}
			
			return;
        }
		else if(AppSettings.m_bHandover == true && AppSettings.m_bLTEOnly == false) {
			
			if (wm == null) return; 
			if (wm.isWifiEnabled() == false) return; 
			if (m_bStartMobileCall == true) return;
			
			Log.i("Receiver", "WiFi_RSSI_Scan to Handover");
			if (newThrd != null) {
				Log.i("Receiver", "Handover --> Thread != null");
				return;
			}    
			if (connectivity == null) return; 
			NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isConnected() == true) {
				bWifi_Scan = true;
				Log.i("Receiver", "Handover --> Thread");
				// Handover monitoring uses a fixed threshold of 65 instead of the configured
				// value; with Wi-Fi RSSI negated, an average of 65 or more means a signal at or
				// below -65 dBm.
				WiFi_RSSI_Scan(true, 65);
			}
			return;
        }
		else if(AppSettings.m_bLTEOnly == true) {
			Log.i("Receiver", "AppSettings.m_bLTEOnly == true");
			// The LTE-only check reads the static connectivity field and skips the mobile test
			// while it is still null.
			getInstance();
			if(connectivity != null) {
				getInstance();
				final NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				getInstance();
				final NetworkInfo mobile_hipri = connectivity.getNetworkInfo( ConnectivityManager.TYPE_MOBILE_HIPRI);
				if(m_bStartMobileCall == true) {
					Log.i("Receiver", "Handover---> mobile isconnected true, return 1");
					return;
				}
				if((mobile != null && mobile.isConnected() == true) 
						|| (mobile_hipri != null && mobile_hipri.isConnected() == true)) {
					m_bStartMobileCall = true;
					Log.i("Receiver", "m_bStartMobileCall 6 == " + m_bStartMobileCall);
					Log.i("Receiver", "Handover---> mobile isconnected true, return 2");
					return;
				}
			}
			
			// The delayed LTE-only switch runs on its own thread, sleeping m_iLTEOnly_delay ms
			// first. It gives up when mobile use is off or both slots went idle meanwhile,
			// reconnects Wi-Fi on old SDKs if forcing mobile fails, and otherwise re-registers
			// from the mobile IP with both handover flags set.
			if(m_iLTEOnly_delay > 1) {
				new Thread () {
					public void run() {
						try {
							Thread.sleep(m_iLTEOnly_delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (AppSettings.m_bUseMobile == false) {
							Log.i("Receiver",
									"m_bUseMobile == false return");
							return;
						}

						if (m_iCallState[0] == 0 && m_iCallState[1] == 0) {
							Log.i("Receiver",
									"LTEOnly Handover before IDLE");
							return;
						}

						if (wm != null) {
							Log.i("Receiver", "wm.disconnect() 4");
						}

						Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 7");
						boolean bResutl = forceMobileConnectionForAddress(mContext, "", "start");
						if(bResutl == false) {
							if(wm != null && getSDK_Version() < 21) {
								wm.reconnect();
								Log.i("Receiver", "20141002 wm.reconnect() 2");
								wm.startScan();
							}
							return;
						}
						String strMobileIP = mSipStack.getMobileIPAddress();
						if (strMobileIP != null)
							Log.i("Receiver", "strMobileIP = "
									+ strMobileIP);
						mSipStack.m_clsSetup.m_clsMessage = null;
						mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;

						m_bHandoverCall = true;
						m_bHandovering = true;
						Log.i("Receiver", "20151112 m_bHandovering = true 3");
						Log.i("Receiver", "20140930 m_bHandoverCall == false 1");
						mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
						Log.i("Receiver", "20150629 ExecuteReRegister 4");
					}
				}.start();
				
			}
		}
	}
	
	/**
	 * True only when Wi-Fi is enabled and in WIFI_STATE_ENABLED (3), the engine runs and has a
	 * non-empty Wi-Fi IP, and the SSID is not the placeholder "0x". A non-null context replaces
	 * the stored one, and the Wi-Fi manager is fetched when missing.
	 */
	public boolean getWiFiCheck(Context context) {
		Log.d("Receiver", "getWiFiCheck: ");
		boolean ret = false;
		
		if(context != null)
			mContext = context;
		if(wm == null)
			wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			if(wm.isWifiEnabled() != true || wm.getWifiState() != 3 ||
					getInstance().engine() == null || getInstance().engine().getWiFiIPAddress() == null || getInstance().engine().getWiFiIPAddress().equals("")) {
				Log.i("Receiver", "20151218 wifi is enable false");
				ret = false;
			}
			else {
				Log.i("Receiver", "20151218 wifi ssid: " + wm.getConnectionInfo().getSSID());
				
				String getssid = wm.getConnectionInfo().getSSID();
				if (getssid != null) {
					 if(getssid.equals("0x")) {	/* when not connected to a wifi access point */
						Log.i("Receiver", "20151218 not access wifi");
						return false;
					}
					 
					String ssid = getssid.replaceAll("\"", "");
					Log.i("Receiver", "20151218 getssid: " + ssid);
				}
				ret = wm.isWifiEnabled();
			}
		}
		return ret;
	}
	
	/**
	 * True when HIPRI or the plain mobile network is connected or connecting. Reads the static
	 * connectivity field, which a connectivity broadcast or getConnectivityStatus must have set
	 * first.
	 */
	public boolean getMobileCheck() {
		getInstance();
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		getInstance();
		NetworkInfo mobile_hipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		// A device without a mobile radio has no NetworkInfo for either type.
		NetworkInfo.State s1 = mobile_hipri == null ? NetworkInfo.State.UNKNOWN : mobile_hipri.getState();
		NetworkInfo.State s2 = mobile == null ? NetworkInfo.State.UNKNOWN : mobile.getState();
		boolean bResutl = false;
		Log.d("Receiver","TYPE_MOBILE_HIPRI network state: " + s1 + ", state2 = " + s2);
		Log.d("Receiver","TYPE_MOBILE_HIPRI isAvailable: " + (mobile_hipri != null && mobile_hipri.isAvailable()));
		if (s1.compareTo(NetworkInfo.State.CONNECTED) == 0
				|| s1.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			bResutl = true;
		} else if (s2.compareTo(NetworkInfo.State.CONNECTED) == 0
				|| s2.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			bResutl = true;
		}
		return bResutl;
	}
	
	/**
	 * Starts activities for the screen-on and screen-off actions with a sleep between them,
	 * blocking the calling thread for delay ms.
	 */
	private void ScreenOnOff(int delay)
	{
		Log.d("Receiver", "ScreenOnOff: ");
		Intent i = new Intent("android.intent.action.SCREEN_ON");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
		
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		i = new Intent("android.intent.action.SCREEN_OFF");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
	
	/**
	 * Starts the ring for an incoming call. With SIP vibration forced on, only the vibration
	 * pattern plays. Otherwise the device ringer decides: vibrate mode, or normal mode with ringer
	 * vibration on, adds vibration, and a ring volume above zero starts RingContinue unless a
	 * ringtone already exists. Any exception drops the audio manager and ringtone and runs the
	 * whole method again.
	 */
	public void ProcessRingtone()
	{
		Log.d("Receiver", "ProcessRingtone: ");
		try
		{
			Log.i("Receiver", "20141009 ProcessRingtione");
            
            if (AppSettings.m_bNotifySIPRingVibrate == true) {
                PlayVibrate(vibratePattern, 1);
            } else {
                if (Audiomanager == null)
                    Audiomanager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
                int rm = Audiomanager.getRingerMode();
                int vs = Audiomanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                Log.v("Receiver", "Receiver rm = " + rm);
                Log.v("Receiver", "Receiver vs = " + vs);
                if (rm == AudioManager.RINGER_MODE_VIBRATE
                        || (rm == AudioManager.RINGER_MODE_NORMAL && vs == AudioManager.VIBRATE_SETTING_ON)) {
                    Log.v("Receiver", "Receiver rm = " + rm);
                    Log.v("Receiver", "Receiver vs = " + vs);
                    PlayVibrate(vibratePattern, 1);
                }
                int ringVolume = Audiomanager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringVolume > 0) {
                    if (m_Ringtone == null) {
                        RingContinue();
                    }
                } else {
                    Log.e("Receiver", "prinelio [Ring] AudioManager.STREAM_RING = " + Audiomanager.getStreamVolume(AudioManager.STREAM_RING));
                }
            }
        } catch (Exception e) {
            Log.i("Receiver", "ProcessRingtone Exception == " + e);
            Audiomanager = null;
            m_Ringtone.stop();
            m_Ringtone = null;
            ProcessRingtone();
        }
    }
	
	/**
	 * Starts a pattern vibration that repeats from index repeat, then schedules message 2012 to
	 * cancel it after one pattern length plus 1 ms, times repeat. For the ring pattern
	 * (0+1000+1000 ms, repeat 1) the stop comes after 2001 ms; for the alert pattern (600 ms,
	 * repeat 3) after 601 × 3 = 1803 ms. Without a vibrator nothing happens.
	 */
	private void PlayVibrate(long[] pattern, int repeat){
		Log.d("Receiver", "PlayVibrate: ");
		if( m_Vibrate != null){
			 long vibTotalTime = 0;
			 for( int i = 0; i < pattern.length; i++){
				 vibTotalTime += pattern[i];
			 }
			 vibTotalTime = (vibTotalTime + 1) * repeat;
			 m_Vibrate.vibrate(pattern, repeat);
			 m_clsHandler.removeMessages(2012);
			 m_clsHandler.sendEmptyMessageDelayed(2012, vibTotalTime);
		 }
	}
	
	/**
	 * One-second vibration, fetching the vibrator again if a stop path dropped it.
	 */
	private void StartVibrate(){
		Log.d("Receiver", "StartVibrate: ");
		if( m_Vibrate == null)  m_Vibrate = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE);
		m_Vibrate.vibrate(1000);
	}
	
	private void StopVibrate(){
		Log.d("Receiver", "StopVibrate: ");
		if( m_Vibrate != null) m_Vibrate.cancel();
	}
	
	/**
	 * Plays the SIP ringtone on a worker thread for as long as either slot rings; it needs a media
	 * factory. The thread turns the loudspeaker off, reads the ringtone URI from the default
	 * preferences (empty means the system default), and loops: create the ringtone under the lock,
	 * stop it once, then poll every 100 ms and play it whenever it has stopped and the mobile
	 * phone is idle. The outer loop ends when neither slot is ringing.
	 */
	public void RingContinue()
	{
		
		Log.i("Receiver", "20141009 RingCountinue");
		if (m_clsGipsFactory != null)
		{
			new Thread()
			{
				public void run()
				{
					m_clsGipsFactory.SetLoudspeakerStatus(false);
				
					String sUriSipRingtone = PreferenceManager.getDefaultSharedPreferences(mContext)
																.getString("ringtone", 
																Settings.System.DEFAULT_RINGTONE_URI.toString());
					
					Log.v("Receiver","sUriSipRingtone 1 = " + sUriSipRingtone);
					
					if( sUriSipRingtone.length() == 0){
						sUriSipRingtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
					}
					
					Log.v("Receiver","sUriSipRingtone 2 = " + sUriSipRingtone);
					
					if(!TextUtils.isEmpty(sUriSipRingtone))
					{
						while(true)
						{
							synchronized (mRingtoneLock) 
							{
								if (m_Ringtone == null)
								{
									m_Ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(sUriSipRingtone));
									
									// If the chosen URI yields no ringtone, the default
									// notification sound plays once and the thread ends without
									// looping.
									if( m_Ringtone == null)
									{
										Log.e("Receiver", "getRingtone error PlayVibrate 1");
										try {
											Uri ringtoneUri = RingtoneManager
													.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
											m_Ringtone = RingtoneManager.getRingtone(
													mContext, ringtoneUri);
											m_Ringtone.play();
										} catch (Exception e) {

										}
										return;
									}
									
									m_Ringtone.setStreamType(AudioManager.STREAM_RING);
								}
							}
							if( m_Ringtone == null)
							{
								Log.e("Receiver", "m_btnHangUp prinelio [Ring] Cannot start Ringtone");
							}
							
							// The ringtone is stopped once before polling, so playback starts from
							// the poll loop below.
							synchronized(mRingtoneLock)
							{
								try
								{
									if (m_Ringtone != null)
										m_Ringtone.stop();
								}catch (Exception e) 
								{
									Log.e("Receiver", "m_btnHangUp prinelio [Ring] 1 " + e.toString());
								}
							}
							
							// keep the ringtone playing while either line is ringing
							while(m_Ringtone != null && (m_iCallState[0] == 1
									|| m_iCallState[1] == 1))
							{
								
								synchronized (mRingtoneLock) 
								{
									if( m_Ringtone != null && !m_Ringtone.isPlaying())
									{
										// mPhoneState 1 and 2 are the mobile ringing and off-hook
										// states. With the mobile phone busy and auto-reject off,
										// the SIP ring stops and the thread ends; with auto-reject
										// on the ringtone just stays silent until the loop ends.
										if(getInstance().mPhoneState != 2 && getInstance().mPhoneState != 1)
										{
											m_Ringtone.play();
										}
										else if(AppSettings.m_bUseAutoRejectSIPCall == false)
										{
											Log.i("Receiver", "born m_bUseAutoRejectSIPCall -1");
											stopRingtone();
											return;
										}
									}
								}
								try
								{
									Thread.sleep(100);
								}catch(Exception e) 
								{
									Log.e("Receiver", "m_btnHangUp prinelio [Ring] Sleep ");
								}
							}
							
							// A slot still ringing after stopRingtone, such as a second incoming
							// call, starts the outer loop again with a new ringtone.
							stopRingtone();
							if(m_iCallState[0] != 1 && m_iCallState[1] != 1)
								break;
						}
					}
					else
					{
						Log.e("Receiver", "prinelio [Ring] Cannot find UriSipRingtone");
					}
				}
			}.start();
		}
	}
	
	/**
	 * Re-shows the cached status text, except when the cached type is 1.
	 */
	public void UpdateReceiverText() {
		Log.v("Receiver", "onText_type=" + onText_type + ",onText_text="
				+ onText_text);
		
		if (onText_type != 1) {
			Log.v("Receiver",
					"UpdateReceiverText() onReceiverText() 2 onText_type="
							+ onText_type + ",onText_text=" + onText_text);
			onReceiverText(onText_type, onText_text, onText_iInCallResId,
					onText_base);
		}
	}
	
	/**
	 * Missed and rejected calls are notified only when settings are loaded and missed-call notices
	 * are on; both share that one setting.
	 */
	public void notifyMissedCall(String strDisplayName) {
		Log.d("Receiver", "notifyMissedCall: " + strDisplayName);
		if(mAppSetting == null || AppSettings.m_bNotifyMissedCall == false) return;
		onReceiverText( 10, strDisplayName, android.R.drawable.sym_call_missed, 0);
	}
	
	public void notifyRejectCall(String strDisplayName) {
		Log.d("Receiver", "notifyRejectCall: " + strDisplayName);
		if(mAppSetting == null || AppSettings.m_bNotifyMissedCall == false) return;
		onReceiverText( 15, strDisplayName, R.drawable.ic_reject_call, 0);
	}

	/**
	 * Central status output: maps known texts to strings and side effects, updates the state
	 * callback and history, plays ringback for type 3, and posts or cancels the notification for
	 * the type. The type picks the notification id: 9 SMS, 12 voice message, 10 missed call, 15
	 * rejected call, any other the main id. Type 13 never reaches the state callback, history or
	 * dialer text. Exceptions are caught and logged, skipping the remaining steps.
	 */
	public void onReceiverText(int type, String text, int iInCallResId, long base)
	{
		Log.i("Receiver", "onReceiverText: type="+type+", text="+text+", iInCallResId="+iInCallResId+", base="+base);
		if(mContext == null) return;
		try{
			Log.v("Receiver", "--> onReceiverText() "+ type +","+ text + ", mContext::" + mContext+",packagename="+mContext.getPackageName()+" base = "+base);	
			// Counter-style types (9, 10, 12, 15) and null texts are not cached, so
			// UpdateReceiverText keeps replaying the last main status.
			if (type == 10 || type==9 || type==15 || type==12 || text==null) {
			}else{
				this.onText_type = type;
				this.onText_text = text;
				this.onText_iInCallResId = iInCallResId;
				this.onText_base = base;
			}
			String strText = null;
			
			/* Map well-known codes to display text */
			if (text != null) {
			
				// A repeated LoginSucceeded is ignored. The first one builds the login text, marks
				// login, stores the SSID, subscribes with type 0 unless a handover call tag is
				// saved, re-posts the unread SMS count, saves register sequence and challenge, and
				// persists the settings.
				if (text.equalsIgnoreCase("LoginSucceeded")) {
					if (Receiver.m_bLogin)
						return;
					if (mSipStack != null) {
						Log.v("Receiver", "LoginSucceeded m_bLogin = " + Receiver.m_bLogin);	
						strText = mContext.getResources().getString(R.string.notify_loginsuccess) + "(" + mSipStack.m_clsSetup.m_strUserId + ")";
						Receiver.m_bLogin = true;

						WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wi = wm.getConnectionInfo();
						m_strSSID = wi.getSSID();

						if((AppSettings.m_strLocalCallTag[0] != null && AppSettings.m_strLocalCallTag[0].length() > 0 && AppSettings.m_bHandover ) || ( AppSettings.m_strLocalCallTag[1] != null && AppSettings.m_strLocalCallTag[1].length() > 0 && AppSettings.m_bHandover )){

						}else {
							mSipStack.ExecuteSubscribe(0);
						}
				
						if (AppSettings.m_bNotifySMSRecv) {
							onReceiverText(9, "SMS RECEIVED", R.drawable.sym_action_email_m,(long)0);
						}
	
						Log.v("Receiver", "REGISTER_ LoginSucceeded");	
						if(Receiver.getInstance().engine() != null)
						if(Receiver.getInstance().engine().m_clsSipStack != null)
						if(Receiver.getInstance().engine().m_clsSetup != null)
						{
							AppSettings.m_iRegiSeq = Receiver.getInstance().engine().m_clsSipStack.m_iRegiSeq;												
							AppSettings.m_strChallenge = Receiver.getInstance().engine().m_clsSetup.m_clsChallenge.toString();
						}
						if(mAppSetting != null){
							mAppSetting.SetSetting();
						}
						else {
							Log.d("Receiver",	"@onReceiverText : mAppSetting == null\n");
						}
					}
				
					// After login, an outgoing VCC call with the mobile phone off-hook restarts
					// the Wi-Fi monitor 12 below the configured threshold, unless VCC is 3G-only.
					if(AppSettings.m_bUseIntegratedDialType && AppSettings.m_bUseVCC ){//start VCC
						if( bOutgoing){
							// phone state 2: off-hook
							if(mPhoneState==2 && !AppSettings.m_bVCC_3GOnly){
								bWifi_Scan = true;
								WiFi_RSSI_Scan(true, getDefaultRSSI()-12 );
							}
						}
					}
				} 
				else if (text.equalsIgnoreCase("LogoutSucceeded")) {
					
					// Logout and error texts clear the login flag; errors also forget the SSID.
					strText = mContext.getResources().getString(R.string.notify_logoutsuccess);
					Receiver.m_bLogin = false;
										
				} 
				else if (text.equalsIgnoreCase("LoginError")) {
					
					strText = mContext.getResources().getString(R.string.notify_loginerror);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				} 
				else if (text.equalsIgnoreCase("LogoutError")) {
					
					strText = mContext.getResources().getString(R.string.notify_logouterror);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("failed_to_initialize_SipSetup")) {
					
					strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipSetup);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("failed_to_initialize_SipStack")) {
					
					strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipStack);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("not_connected_on_network")) {
					
					strText = mContext.getResources().getString(R.string.notify_not_connected_on_network);
					Log.v("Receiver","wlWifiLock not_connected_on_network 2 = "+strText);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("AcceptCallError")) {
					
					// AcceptCallError clears both slots through the handler; CallStopped forwards
					// base as the slot number to the call screen.
					sendMessage("stopcall", "AcceptCallError");
					
				}				
				else if (text.equalsIgnoreCase("CallStopped")) {
					
					CallStateEvent((int)base,"CallStopped");
				}
			}
			int iNotificationID = 2002;
									
			
			// SMS shows the unread count, and nothing at all is posted or cancelled when the count
			// is zero.
			if (type==9) {
									
				iNotificationID = 2003;
				int iCount = DatabaseManager.engine(null).getCountSMS(820, 1);
				if (iCount>0) {
					strText = mContext.getResources().getString(R.string.notify_unreadnewsms)+" "+iCount;
					}
				else
					return;
				
			} else if (type == 12) {
				
				iNotificationID = 2005;
				// Voice-message text ends with base, which carries the message count from
				// RecvNotify.
				strText = mContext.getResources().getString(R.string.notify_uncheckednewvoicemessage)+" "+base;
				
			} else if (type == 10) {
				
				iNotificationID = 2004;
				Log.i("Receiver", "prinelio Missed getCountMissedCall");
				// Missed calls: a count of one shows the caller text, more show the count; a count
				// of zero leaves strText null, and the raw text is used below.
				int iCount = DatabaseManager.engine(null).getCountMissedCall(3, 1);

		
				Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String1 = "+strText);
					if(iCount == 1 ){
						strText = mContext.getResources().getString(R.string.notify_missedcall)+" "+ text; 
						Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String1 = "+strText);
					}
					else if(iCount > 1 ){
						strText = mContext.getResources().getString(R.string.notify_missedcall)+" "+ iCount;
						Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String2 = "+strText);
					}
			}
			else if(type == 15){
				iNotificationID = 2006;
				strText = mContext.getResources().getString(R.string.notify_rejectcall);
				
				// Rejected calls: one appends the caller text, more append the count, zero leaves
				// only the base text.
				int iCount = DatabaseManager.engine(null).getRejectCountCalls(4, 1);
				Log.i("Receiver", "PHONEANAPP_NOTIFICATION_REJECTCALL iCount == "+iCount);
				if(iCount == 1 ){
					strText = strText +" "+ text;
					Log.i("Receiver", "prinelio Reject getCountMissedCall."+"String1 = "+strText+", "+text);
				}
				else if(iCount > 1 ){
					strText = strText +" "+ iCount;
					Log.i("Receiver", "prinelio Reject getCountMissedCall."+"String2 = "+strText);
				}
			}
								 
			// Texts without a mapping are shown as given.
			if(strText==null && text!=null)
			{
				strText = text;	
			}
			/* Update StateEvent if exists */
			if(mStateEvent!=null && strText!=null && base==0 && type != 13) {
				mStateEvent.setStateEvent(type, strText);
			}
			
			// A non-zero base is appended in parentheses to the history entry; for example
			// "Calling" with base 180 is stored as "Calling(180)".
			if(strText != null && type != 13) {
					if(base != 0){
						broadcastCallStateChanged(strText + "("+String.valueOf(base)+")", "");
					}
					else{
						broadcastCallStateChanged(strText,"");
					}
				}
			
			// Type 3 carries a provisional response code in base: 180 plays ringback and asks for
			// a busy tone at the end, 183 stops ringback and drops the busy tone. Type 3 returns
			// before any notification work.
			if(type == 3)
			{
				if(base == 180)
				{
					mRequireBusyTone = true;
					Log.i("Receiver", "born 20140121 playRingbackTone()");
					playRingbackTone();
				}else if (base == 183)
				{
					mRequireBusyTone = false;
					stopRingbackTone();
				}
				
				if (type != 13) {
					broadcastCallStateChanged(strText,"");
				}
				
				return;
			}
	
		
			if (mContext != null) {
										
				/* create the TickerText and set the intent */
				final NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
				// The notification is cancelled for a null text or while closing; otherwise it is
				// rebuilt from scratch.
				if (strText==null || text==null || m_bTobeClose) {
					if (mNotificationMgr!=null) mNotificationMgr.cancel(iNotificationID);
				} 
				else {
												
					if(mAppSetting!=null) Log.v("Receiver","m_eCallForwardType="+AppSettings.m_eCallForwardType.getType()+", m_bDoNotDisturb="+AppSettings.m_bDoNotDisturb);
					
					NotificationCompat.Builder notiCompatBuilder = new NotificationCompat.Builder(mContext)
						.setWhen(System.currentTimeMillis())
					    .setSmallIcon(iInCallResId)
					    .setTicker(strText);
	
					String sTickerText = strText;
				
					Intent intent = null;																	
				
					// Types 3, 5 and 6 get no content intent; type 4 opens the call screen for
					// slot base.
					switch (type) { 
						case 3:
						case 5:
						case 6:
							break;
						case 4: 
							intent = createCallControlIntent(PageCallControl.class,(int)base);
							break;
																
						// Type 9 adds auto-cancel and then shares type 12's alert handling. The
						// alert plays only when no slot is talking and SMS sounds are on: forced
						// vibration, or the ringer mode's vibration plus, in normal mode with a
						// ring volume, the default notification sound.
						case 9:
							notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
						case 12:
							
							// call state 3 on either line suppresses the alert
							if (m_iCallState[0] != 3 && m_iCallState[1] != 3) 
							{
								if (AppSettings.m_bNotifySoundSMSRecv)
								{
									if (AppSettings.m_bNotifySIPRingVibrate){ PlayVibrate(vibrate,3); }
									else{
											if(m_Ringtone == null){
											if(Audiomanager == null) { Audiomanager =  (AudioManager) (mContext).getSystemService(Context.AUDIO_SERVICE);}
											int rm = Audiomanager.getRingerMode();
											int vs = Audiomanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
											if((rm == AudioManager.RINGER_MODE_VIBRATE) || ((rm ==AudioManager.RINGER_MODE_NORMAL) && (vs == AudioManager.VIBRATE_SETTING_ON ))){ PlayVibrate(vibrate,3); }
										if(rm == AudioManager.RINGER_MODE_NORMAL){
											if (Audiomanager.getStreamVolume(AudioManager.STREAM_RING) > 0)
											{
												if(m_TelephoneRingFlag){
													if(Audiomanager==null) Audiomanager = (AudioManager) (mContext).getSystemService(Context.AUDIO_SERVICE);
													m_TelephoneRingFlag=false;
												}
													notiCompatBuilder = notiCompatBuilder.setDefaults(Notification.DEFAULT_SOUND);
													notiCompatBuilder = notiCompatBuilder.setSound(Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
												}
											}
										}
									}
								}
							}
							if(type == 9) intent = createIntent(ShowTabhost3.class);
							else if(type == 12) intent = createIntent(ShowTabhost0.class);
							break;
						case 10:
							notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
							intent = createIntent(ShowTabhost1.class);
							break;	
							
						case 15:
								notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
								intent = createIntent(ShowTabhost1.class);
								break;
								
						default:
							
							// Main status: while registered with forwarding (type and number) or
							// do-not-disturb on, the icon and ticker show that mode and the intent
							// opens its settings tab; otherwise the main screen opens.
							if (mSipStack!=null && m_bLogin && ((AppSettings.m_eCallForwardType.getType()>0 && AppSettings.m_strCallForwardNumber.length()>0) || AppSettings.m_bDoNotDisturb )) {
								
								if (AppSettings.m_strTransport.equals("TLS")) {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available_tls);
								}
								else {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available);
								}
							
								if (AppSettings.m_eCallForwardType.getType()>0 && AppSettings.m_strCallForwardNumber.length()>0) {
									
									// The forwarding type's display name is looked up at index
									// type minus 1; for example type 2 uses the second entry of
									// the array.
									sTickerText = mContext.getResources().getStringArray(R.array.callforwardtype_display_values)[AppSettings.m_eCallForwardType.getType()-1] + "(to:"+AppSettings.m_strCallForwardNumber+")"; 
									notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								}
								else if (AppSettings.m_bDoNotDisturb) {
									sTickerText = mContext.getResources().getString(R.string.notify_calldndmode)+"("+AppSettings.m_strUserId+")";
									notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								}
							
							
								intent = createIntent(ShowTabhost9.class);
							}
							
							else {
								intent = createIntent(PhoneanApp.class);
							}
							// An idle ticker that matches the idle string exactly is replaced by
							// the unavailable text, and a start command is posted for 1 s later.
							if(sTickerText.equals(mContext.getResources().getString(R.string.state_idle))) {
								sTickerText = mContext.getResources().getString(R.string.unavailablestatus);
								notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								if (AppSettings.m_strTransport.equals("TLS")) {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available_tls);
								}
								else {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available);
								}
								sendMessage("start","",1000);
							}
							if(sTickerText != null)
							{
							 if(type != 13) {
								 DialerStateEvent(0,sTickerText);
								}
							}
							break;
					}
				
					if(mContext==null) return;
						
			  		/* create the contentIntent and set the notification */
					if(sTickerText!=null) {
						// Posted notifications are ongoing, titled with the ticker and showing the
						// app name; FLAG_UPDATE_CURRENT updates the extras of an earlier pending
						// intent with request code 0.
						PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
						notiCompatBuilder = notiCompatBuilder.setContentTitle(sTickerText).setContentText(mContext.getString(R.string.app_name)).setContentIntent(contentIntent).setOngoing(true);
					
						if (mNotificationMgr!=null) mNotificationMgr.notify(iNotificationID, notiCompatBuilder.build());
					}	
				}
			 
				Log.v("Receiver","<-- onReceiverText()");
								
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			
				int densityDpi = metrics.densityDpi;
				Log.v("Receiver","densityDpi3 receiver = " +densityDpi); 

				if(densityDpi <= 120 ){
					RemoteViews phoneanAppView = new RemoteViews(mContext.getPackageName(), R.layout.pagedialer2);
					Log.v("Receiver","densityDpi3 QVGA = " +densityDpi); 
					if(strText != null && type != 13 )
					{
						phoneanAppView.setTextViewText(R.id.statusbar, strText);
					}
				}
				else if(densityDpi > 120 && densityDpi <= 160) {
					RemoteViews phoneanAppView = new RemoteViews(mContext.getPackageName(), R.layout.pagedialer2);
					Log.v("Receiver","densityDpi3 HVGA = " +densityDpi);
					if(strText != null && type != 13 )
					{
						phoneanAppView.setTextViewText(R.id.statusbar, strText);					
					}
				}
				else {
					RemoteViews phoneanAppView = new RemoteViews(mContext.getPackageName(), R.layout.pagedialer); 
					Log.v("Receiver","densityDpi3 WVGA over = " +densityDpi);
					if(strText != null && type != 13 )
					{
						Log.i("Receiver","born Qos_STATE 13, "+type);
						phoneanAppView.setTextViewText(R.id.statusbar, strText);
					
					}
				}
			
				// SMS and voice-message notices also wake the screen for 3 s.
				if(type == 9 || type == 12 ) ScreenOn(3000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Receiver", "onReceiverText() e=" + e.toString());
		}
	}
	
	/**
	 * Intent for the call screen with the slot in the callid extra; also records the slot in
	 * m_iTempCallID.
	 */
	Intent createCallControlIntent(Class<?> c,int iCallID)
	{
		Log.v("Receiver", "createCallControlIntent("+iCallID+")");
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
		intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
		m_iTempCallID = iCallID;
								
		intentObj.putExtra("callid", iCallID);
								
		return intentObj;
	}
	
	Intent createIntent(Class<?> c)
	{
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
		intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intentObj;
	}
	Intent createPreferencesIntent(Class<?> c)
	{
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
								
		return intentObj;	
	}

	/**
	 * Resets speaker, mute and record modes and turns the loudspeaker off, only while no call
	 * screen is registered.
	 */
	public void InitCallControl()
	{
		Log.d("Receiver", "InitCallControl: ");

		if (mCallStateEvent == null)
		{
			m_bSpeakerMode = false;
			m_bMuteMode = false;
			m_bRecordMode = false;
			if (m_clsGipsFactory != null)
			{
				m_clsGipsFactory.SetLoudspeakerStatus(false);
			}
		}
	}

	/**
	 * Stores the caller data for the slot and shows it: a registered call screen gets
	 * UpdateCallerInfo, otherwise the call screen is started, after a warning tone when the mobile
	 * phone is ringing or off-hook. With auto-reject on and the mobile phone busy, no screen
	 * opens. The slot's call id is set to the slot number itself. Exceptions are only logged.
	 */
	public synchronized void moveTop(String strDisplayName, String strCaller, int callID, String strCallee) // brings the call control window to the top
	{								
		Log.d("Receiver", "moveTop: strDisplayName="+strDisplayName+", strCaller="+strCaller+", callID= "+callID+" , strCallee=" + strCallee);
		
			try{
					m_iCallID[callID]	= callID;
																				
					if(strDisplayName != null )
					{
						m_strDisplayName[callID] = strDisplayName;
					}
					m_strCaller[callID] = strCaller;
					m_strCaller2[callID]= strCaller;
					m_strCallee[callID] = strCallee;
				
						if (mCallStateEvent != null)
						{
	                        Log.i("Receiver","20141118 mCallStateEvent != null");
							CallStateEvent(callID, "UpdateCallerInfo");
						}
						else			
						{
								// phone state 1: ringing, 2: off-hook
								if((mPhoneState == 1 || mPhoneState == 2 )){
									if(AppSettings.m_bUseAutoRejectSIPCall) { Log.i("Receiver", "born m_bUseAutoRejectSIPCall 2"); }
									else { // AppSettings.m_bUseAutoRejectSIPCall==false
										playWarningTone();
										InitCallControl();
										Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
										mContext.startActivity(intentObj);	}
								}
								else {
									InitCallControl();
									Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
									mContext.startActivity(intentObj);	}
																				
						}								
					}
					catch(Exception ex2)
					{
						Log.e("Receiver", "error moveTop(displayname="+strDisplayName+","+strCaller+","+callID+","+strCallee+")");
					}
		}
		
	/**
	 * Refreshes a registered call screen for the slot or starts a new one; caller data is left as
	 * is.
	 */
	public synchronized	void moveTop(int callID)
	{
		Log.v("Receiver", "m_bUseAutoRejectSIPCall moveTop("+callID+")");
		if(mCallStateEvent != null)
		{
				CallStateEvent(callID,"UpdateCallerInfo");
		}
		else
		{
				Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
				mContext.startActivity(intentObj);
		}
	}
	/**
	 * Appends state to the in-memory history and remembers the last state and number; nothing is
	 * sent to other components here. A null state replays the remembered pair. The state is
	 * remembered only with a non-null number, while the number is stored whenever a context is
	 * set.
	 */
	void broadcastCallStateChanged(String state, String number)
    {
		Log.d("Receiver", "broadcastCallStateChanged: state="+state+", number="+number);

		if(state == null) {
    		state = laststate;
    		number = lastnumber;
    	}
		Log.v("Receiver", "broadcastCallStateChanged("+state+","+number+")");
			// The list reaches 501 entries before trimming to 401, so once full it stays between
			// 401 and 501 entries.
			if(mlistState.size() > 500)
			{
				// drop the oldest 100 entries
				mlistState.subList(0, 100).clear();
			}
				mlistState.add(state);
			if( mContext != null)
			{
				if(number != null)
				{
					laststate = state;
				}
					lastnumber = number;				
			}
		}

    // Call states used below: 0 = idle, 1 = dialing, 2 = early, 3 = in call.
    // Call type 1 marks a VCC call.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Entry point for every registered broadcast. It refreshes the Wi-Fi manager, ignores
        // everything while closing, stores the context, then runs one branch per action: outgoing
        // call, boot, phone state, dock, headset, screen on or off, connectivity or network state,
        // and Wi-Fi scan results. Several branches sleep on the receiving thread for up to a few
        // seconds.
        Log.d("Receiver", "onReceive: ");

        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (m_bTobeClose || intent == null) {
            return;
        }

        mContext = context;
        String intentAction = intent.getAction();

        Log.i("Receiver", "intent Action = " + intentAction + ", " + m_bOutBoundSelection);

        // Result data is read for every action, but only the outgoing-call branch uses it.
        newNumber = getResultData();

        // Outbound
        if (intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Outgoing mobile call. Without the preferred-type choice the number passes through;
            // otherwise the result data is set to null, which cancels the system call, and a
            // thread opens the call-type selection dialog 200 ms later. This local thread is not
            // the Wi-Fi monitor field newThrd.
            if (!m_bOutBoundSelection) {
                Log.i("Receiver",
                        "robin 20140110 AppSettings.m_bUsePreferredType = "
                                + AppSettings.m_bUsePreferredType);
                if (!AppSettings.m_bUsePreferredType) {
                    setResultData(newNumber);
                } else {
                    setResultData(null);
                    Thread newThrd = new Thread() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }

                            if (newNumber != null && newNumber.length() > 0) {

                                Log.i("Receiver", "robin 20131015 Outbound");

                                Intent selectionIntent = new Intent(
                                        mContext,
                                        CallSelectionDialog.class);
                                selectionIntent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // '#' has to be escaped inside the URI
                                newNumber = newNumber.replaceAll("#",
                                        "%23");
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
            // Boot: LaunchOnStartup defaults to true. When off, the receiver closes for good
            // (close and clear flags, stop, stop the service); when on, the register service is
            // stopped and started again.
            if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {

                SharedPreferences mSharedPreferences = context.getSharedPreferences("com.phonean.app_preferences",
                        Context.MODE_PRIVATE);

                boolean bLaunchOnStartup = mSharedPreferences.getBoolean("LaunchOnStartup", true);
                if (!bLaunchOnStartup) {
                    m_bTobeClose = true;
                    m_bClearCall = true;
                    stopReceiver(null);
                    Log.i("Receiver", "20150713 stopReceiver 3");
                    context.stopService(new Intent(context, RegisterService.class));
                    return;
                }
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

                // The state extra is compared with the TelephonyManager constants below; a
                // broadcast carrying a true boolean extra named after the app is skipped.
                String newState = intent
                        .getStringExtra(TelephonyManager.EXTRA_STATE);

                Log.i("Receiver", "Examplesoft newState = " + newState);

                // Broadcasts flagged with the app's own name are ignored
                if (intent.getBooleanExtra(context.getString(R.string.app_name), false) == true) {
                }
                else if (newState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Mobile call ringing; all handling below needs a registered call screen.
                    mPhoneState = TelephonyManager.CALL_STATE_RINGING;

                    if (mCallStateEvent != null) {
                        // Auto-reject of the mobile call while a SIP call talks: the mobile call
                        // is ended through getITelephony found by reflection, the phone vibrates
                        // for 2 s, and when the stack's local IP is no longer current the stack
                        // re-registers from the new one. The finally block always wakes the
                        // screen, toasts and sleeps 3 s.
                        if (AppSettings.m_bUseAutoRejectCDMACall == true) {
                            if (m_iCallState[0] == 3 || m_iCallState[1] == 3) {
                                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                try {
                                    Class<?> c = Class.forName(telMgr.getClass().getName());
                                    Method m = c.getDeclaredMethod("getITelephony");
                                    m.setAccessible(true);
                                    ITelephony telephonyService = (ITelephony) m.invoke(telMgr);

                                    intent.getExtras();
                                    telephonyService.endCall();
                                    Log.i("Receiver", "1. TonePlay true");
                                    StartVibrate();

                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                    StopVibrate();

                                    String strMobileIP = new String();
                                    String strInfoIP = new String();

                                    // IP candidates: a mobile call compares against the rmnet1 and
                                    // mobile addresses, otherwise against the local address. Only
                                    // when the stack's IP matches neither is it replaced, by the
                                    // main candidate or else the rmnet1 one; when both are empty
                                    // the handler returns.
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

                            // Without CDMA auto-reject, a ringing SIP slot is ended first, else a
                            // dialing one, slot 0 before slot 1, with a toast.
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
                                // A talking SIP slot stays up: the ring stream is muted and the
                                // ringer mode saved, the phone vibrates for 2 s, the stack
                                // re-registers if its IP changed, and the toast picks the closed
                                // message for type 1 calls and the held message otherwise.
                                try {

                                    if (Audiomanager == null) {
                                        Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                    }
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
                    // Mobile call answered: the ring stream is unmuted; the rest needs a call
                    // screen.
                    mPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;

                    if (Audiomanager == null) {
                        Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    }
                    Audiomanager.setStreamMute(AudioManager.STREAM_RING, false);

                    if (mCallStateEvent != null) {

                        // For a slot talking with a type other than 1: the outgoing flag only
                        // starts a Wi-Fi scan; otherwise the stack is marked busy with a command,
                        // re-registers if its IP changed, and the call screen is told to hold the
                        // media, ending the handler. Any other slot has its call stopped, which
                        // does nothing for an unused slot.
                        if (m_iCallType[0] != 1 && m_iCallState[0] == 3) {

                            if (bOutgoing == true) {

                                if (wm != null) {
                                    wm.startScan();
                                }

                                System.out.println("Examplesoft_Vcc " +
                                        "--> CALL_STATE_OFFHOOK --> startScan (0) ");
                            } else {

                                System.out.println("MediaLocalHold (0) ");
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

                        // Slot 1 follows the same rules; its branch is reached only when slot 0's
                        // branch did not return.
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
                    // Mobile call ended: unmute the ring stream and clear the outbound selection.
                    // With a call screen registered, an outgoing VCC flag is cleared together with
                    // the ring sensors, and speaker mode is switched off and on again.
                    mPhoneState = TelephonyManager.CALL_STATE_IDLE;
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

                            m_clsGipsFactory.SetLoudspeakerStatus(false);
                            m_clsGipsFactory.SetLoudspeakerStatus(true);
                        }
                    }

                    // With both slots idle, a running Wi-Fi monitor is stopped and its history
                    // reset.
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
            else if (intentAction.equals("android.intent.action.DOCK_EVENT")) {

                docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            }
            else if (intentAction.equals(Intent.ACTION_HEADSET_PLUG)) {

                headset = intent.getIntExtra("state", 0);
            }

            else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {

                // Screen on and off update the flags on a short thread and let ShowLockScreen
                // decide whether the lock page opens or closes.
                Thread newThrd = new Thread() {

                    @Override
                    public void run() {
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
                // Network change. The static connectivity field is refreshed here and read later
                // by other methods. Handling depends on the LTE-only and handover settings and on
                // the slot states.
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mobileHipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // getOnActivity is called here only for its log output.
                getOnActivity();

                if (mSipStack != null)
                {
                    if (AppSettings.m_bLTEOnly == true)
                    {
                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY");

                        // LTE-only with both slots busy: calls are cleared at the next stop unless
                        // the call is on mobile data.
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
                            // LTE-only with both slots idle re-registers on the new network
                            // through a restart.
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
                            // LTE-only with a slot talking: a mobile call keeps Wi-Fi disconnected
                            // on old SDKs. Otherwise, with saved dialog tags and no handover yet,
                            // mobile data is forced and the stack re-registers from the mobile IP;
                            // if forcing fails it re-registers from the local IP without raising
                            // m_bHandovering.
                            if (m_bStartMobileCall == true)
                            {
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                        + " [== UA_STATE_INCALL] if m_bStartMobileCall = " + m_bStartMobileCall);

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
                            if ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                                    || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0))
                            {
                                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY"
                                        + " [== UA_STATE_INCALL] TAG INFO");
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

                                        // This condition only logs; mobile use and HIPRI state do
                                        // not change the steps that follow.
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
                                    return;
                                }

                            }
                        }
                    }

                    else if (!AppSettings.m_bLTEOnly)
                    {

                        Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LTE ONLY NOT");

                        if (AppSettings.m_bHandover == true) {

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 Connectivity_AC Handover true 1");

                            Log.i("Receiver", "20151113 CallState(0): " + m_iCallState[0]);
                            Log.i("Receiver", "20151113 CallState(1): " + m_iCallState[1]);

                            // Handover mode uses the same busy and idle rules as LTE-only, except
                            // that the idle restart also needs Wi-Fi enabled.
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

                                // A slot is talking and mobile data is down, so Wi-Fi must carry
                                // the call. An unconnected Wi-Fi is reconnected on old SDKs; a
                                // running monitor with the stack already on the Wi-Fi IP, or a
                                // running handover, means nothing to do.
                                if ((mobile == null || !mobile.isConnected()) && (mobileHipri == null || !mobileHipri.isConnected()))
                                {
                                    wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    if (!wifiInfo.isConnected())
                                    {
                                        if (getSDK_Version() < 21) {
                                            wm.reconnect();
                                        }
                                        return;
                                    }

                                    if (newThrd != null) {
                                        Log.i("Receiver", "20150629 NETWORK_STATE_CHANGED_ACTION 20140930 newThrd != null");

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

                                    m_bHandoverCall = false;

                                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140930 m_bHandoverCall == false 3");

                                    // Waits up to 30 × 200 ms = 6 s on the receiving thread for
                                    // Wi-Fi to report CONNECTED, then re-registers from the Wi-Fi
                                    // IP. If it never connects and no monitor runs, a restart is
                                    // posted.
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

                                    // Mobile data is up while talking: a mobile call keeps Wi-Fi
                                    // disconnected on old SDKs, and a running handover is left
                                    // alone.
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
                            // Without handover, a network change clears the calls at the next
                            // stop.
                            m_bClearCall = true;
                        }

                    } else {
                        m_bClearCall = true;
                    }
                }

                // A delayed LTE-only switch ignores network changes while a slot talks.
                if (m_iLTEOnly_delay > 1 && (m_iCallState[0] == 3 || m_iCallState[1] == 3)) {
                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION --> LET ONLY > 1  ");
                    return;
                }

                // During LTEOnlyStartCall the network is treated as mobile and Wi-Fi is kept down
                // on old SDKs.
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

                    // Saved dialog tags mean a handover call exists. With mobile data up: idle
                    // slots wipe the tags and mark calls for clearing, busy slots drop Wi-Fi on
                    // old SDKs, mobile data is forced when a server IP is known and no handover
                    // runs, and m_bWiFiState (plus m_bToWiFi when Wi-Fi is available) is set.
                    if ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                            || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0)) {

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

                            if (mContext != null && mSipStack != null && mSipStack.m_clsSetup != null
                                    && mSipStack.m_clsSetup.m_strSipServerIp != null && !m_bHandovering) {
                                Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 9");
                                forceMobileConnectionForAddress(mContext, "", "start");
                            }

                            Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION 20140304 Not IDLE");
                            m_bWiFiState = true;
                            if (wifiInfo != null && wifiInfo.isAvailable()) {
                                m_bToWiFi = true;
                            }
                            return;
                        }

                        // Tags saved, mobile down, Wi-Fi available but not connected: reconnect
                        // and rescan on old SDKs and stop here.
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
                        // No saved tags: a mobile call keeps Wi-Fi down; otherwise m_bWiFiState
                        // records whether Wi-Fi is available and connected.
                        if (m_bStartMobileCall == true)
                        {
                            if (getSDK_Version() < 21) {
                                wm.disconnect();
                                Log.i("Receiver", "wm.disconnect() 10");
                                Log.i("Receiver", " m_bStartCall == true 1");
                            }

                            return;

                        }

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
                    // Calls marked for clearing while a mobile call runs on mobile data: Wi-Fi is
                    // dropped on old SDKs.
                    wm.disconnect();
                    Log.i("Receiver", "wm.disconnect() 11");
                    Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION wm.disconnect() 6");
                }

                Log.i("Receiver", "NETWORK_STATE_CHANGED_ACTION robin getConnectivityStatusString(mContext); ");
                // Every network change that gets this far re-evaluates the active network, which
                // may start the engine or stop it.
                String status = getConnectivityStatusString(mContext);
                Log.i("Receiver", "<-- intentAction NETWORK_STATE_CHANGED_ACTION status = " + status);
            }

            else if (intentAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Scan results: the whitelist may switch to a preferred network first; the rest
                // needs a logged-in stack.
                if (connectivity == null) {
                    connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                }

                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mobileHipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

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
                    // Wi-Fi enabled but not connected while idle: after a 2 s sleep on the
                    // receiving thread, a visible call screen forces a full restart with both
                    // network flags cleared; a pending LTE-only call stops here; otherwise Wi-Fi
                    // is reconnected on old SDKs, the mobile-call flag cleared, the forced mobile
                    // route stopped when mobile is up, and the network re-evaluated.
                    if (pConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                        System.out.println("Examplesoft_Vcc (SIP->3g) --> isConnected");
                    } else if (m_iCallState[0] == 0 && m_iCallState[1] == 0 && wm != null
                            && wm.isWifiEnabled()) {
                        Log.i("Receiver", "WiFi Enable, WiFi Not Connect, WiFi Reconnect");

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }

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

	/**
	 * Class name of the top activity of the most recent task, read through getRunningTasks(1).
	 */
	public String getOnActivity() {
		Log.d("Receiver", "getOnActivity: ");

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
	 * Returns Build.VERSION.SDK_INT; the switch only logs a name for known levels. Callers use the
	 * result to choose between the Wi-Fi disconnect and HIPRI route steps below 21 and the
	 * NetworkRequest path from 21.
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

	/**
	 * Forces traffic onto mobile data ("start") or releases it ("stop"); any other command returns
	 * false. When the active network is already connected mobile and a slot is busy, it returns
	 * true at once. Below SDK 21 it uses the HIPRI feature and a host route to the SIP server;
	 * from 21 it requests a cellular network and polls for a mobile IP. Several outcomes also set
	 * m_bHandoverCall.
	 */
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

		if(strCommand.equals("start")){
			// Below SDK 21 Wi-Fi is disconnected before the HIPRI state is read.
			if (getSDK_Version() < 21) {
				if (wm != null) {
					wm.disconnect();
					Log.i("Receiver", "20151202 wm.disconnect() force start");
				}

				NetworkInfo.State mobileHiPriState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
				Log.d("Receiver", "TYPE_MOBILE_HIPRI network state: " + mobileHiPriState);
				// HIPRI already connected or connecting counts as success without further work.
				if (!mobileHiPriState.equals(NetworkInfo.State.CONNECTED) && !mobileHiPriState.equals(NetworkInfo.State.CONNECTING)) {

					// -1 returns true when mobile is already active or the plain mobile network is
					// up; otherwise, like any value other than 0 and 1, it sets the handover flag
					// and continues. 0 returns true. 1 sets the flag and continues unless mobile
					// is already active.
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

					// The route is requested for the address of the SIP server. A lookup failure
					// makes the whole start fail.
					int hostAddress = lookupHost(mSipStack.m_clsSetup.m_strSipServerIp);
					if (-1 == hostAddress) {
						Log.e("Receiver", "Wrong host address transformation, result was -1");
						return false;
					}

					// Polls HIPRI up to 30 times, 100 ms apart (about 3 s); an interrupt ends the
					// wait early.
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

					// The route is requested only when the active network is mobile or HIPRI; a
					// refused route is logged but still returns true.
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
					return true;
				}
			}
			else {
				Log.i("Receiver", "20151109 start forceMobileConnectionForAddress");
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 0");
				// SDK 21 and later: request any cellular network with internet capability,
				// replacing an earlier callback.
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 1");
				builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 2");
				builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 3");
				NetworkRequest nr = builder.build();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 4");

				if (mCallback != null) {
					try {
						connectivityManager.unregisterNetworkCallback(mCallback);
					} catch (IllegalArgumentException e) {
					}
				}
				mCallback = new MyCallback();
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 5");
				// The callback is passed to requestNetwork, which also reports network changes to it.
				// resetDefaultNetwork unregisters it through the static connectivity field.
				connectivityManager.requestNetwork(nr, mCallback);
				Log.i("Receiver", "20151110 forceMobileConnectionForAddress 6");

				try {
					int counter = 0;
					// Polls up to 30 times for a mobile IP from the running engine. The 100 ms
					// sleep follows only a positive mobile check, so while mobile reports neither
					// connected nor connecting the checks run back to back. In LTE-only mode the
					// IP found becomes the stack's local IP.
					while (counter < 30) {
						if (getMobileCheck()) {
							if (engine() != null) {
								String strIP = engine().getMobileIPAddress();
								Log.i("Receiver", "20151110 forceMobileConnectionForAddress 7 " + strIP);
								if (strIP != null) {
									Log.i("Receiver", "TYPE_MOBILE == CONNECTED, strIP " + strIP);
									Log.i("Receiver", "20151110 forceMobileConnectionForAddress 8 " + strIP);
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
			// Stop below SDK 21 releases HIPRI (-1 gives false, 0 and 1 true) and reconnects and
			// rescans Wi-Fi. From 21 it drops the process default network and the callback, clears
			// the mobile-call flag, and reconnects Wi-Fi in handover mode without LTE-only; the
			// result stays false on that path.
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

				if (wm != null && AppSettings.m_bHandover && AppSettings.m_bLTEOnly == false) {
					wm.reconnect();
					Log.i("Receiver", "20151111 wm.reconnect()");
				}
			}
		}
		Log.i("Receiver", " resultBool == " + result );
		return result;
	}

	/**
	 * Clears any process-wide default network and unregisters the callback through the static
	 * connectivity field; an unregistered callback is ignored. mCallback itself is kept.
	 */
	@SuppressLint("NewApi")
	public void resetDefaultNetwork()
	{
		Log.i("Receiver", "resetDefaultNetwork");
		if (ConnectivityManager.getProcessDefaultNetwork() != null) {
			ConnectivityManager.setProcessDefaultNetwork(null);
			Log.i("Receiver", "setProcessDefaultNetwork(null)");
		}

		if (mCallback != null) {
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
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				|  (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Switches Wi-Fi to a whitelisted network when mobile data is not usable, meaning its info is
	 * missing, has no extra info, or is not available and connected. Returns true when the current
	 * SSID is whitelisted or a configured whitelisted network in range could be enabled; false in
	 * every other case, including any exception. The whitelist is read as exactly five entries.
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

				// SSIDs are compared without quotes; empty whitelist entries never match.
				String getSSID  = WiFiMgr.getConnectionInfo().getSSID().replaceAll("\"", "");

				// Already connected to a whitelisted SSID?
				for(int i =0; i < 5; i++) {

					if (null == WiFiMgr || !WiFiMgr.isWifiEnabled()) {
						return false;
					}

					Log.i("Receiver", "20140228 getSSID " + getSSID + ", AppSettings.m_strWifiWhiteList[i]" + AppSettings.m_strWifiWhiteList[i]);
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

										// Scan levels are negative dBm: a network below -65 dBm is
										// skipped, for example -70, since 0 - (-70) = 70 > 65.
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

											int idx = al_conf.get(k).networkId;
											if (-1 != idx){

												if(null != wm && wm.isWifiEnabled()) {
													// The existing configuration is enabled by its
													// network id with disableOthers true, then saved and
													// reconnected.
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
				// With mobile usable and a slot busy the result is false; the idle case also ends
				// with false below.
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

		// Shifts the history left, dropping the oldest value, and appends the new one.
		s_avg_lv[0] = s_avg_lv[1];
		s_avg_lv[1] = s_avg_lv[2];
		s_avg_lv[2] = s_avg_lv[3];
		s_avg_lv[3] = s_avg_lv[4];
		s_avg_lv[4] = WiFiRSSI;

		// Weights 1, 2, 3, 5, 8 (sum 19) favour recent samples, and integer division truncates.
		// From a history of 50s, two readings of 80 give 1190/19 = 62, then 1340/19 = 70.
		int average = ((1*s_avg_lv[0])+(2*s_avg_lv[1])+(3*s_avg_lv[2])+(5*s_avg_lv[3])+(8*s_avg_lv[4]))/(1+2+3+5+8);

		return average;
	}

	public int getDefaultRSSI()
	{
		// WIFI신호세기 저장용
		Log.d("Receiver", "getDefaultRSSI: ");
		// An empty setting uses the built-in default; any other value is parsed as a decimal int,
		// and a non-numeric value throws NumberFormatException.
		if( AppSettings.m_strVCC_WiFiRSSI.equals("") && AppSettings.m_strVCC_WiFiRSSI.length()<1)
		{
			nDefaultRSSi = AppSettings.m_iVCC_WifiRSSI_DEFAUTL;					
		}
		else
		{
			nDefaultRSSi = Integer.parseInt(AppSettings.m_strVCC_WiFiRSSI);			
		}
		
		return nDefaultRSSi;
	}
	
	public void progress()
	{
	    Log.d("Receiver", "progress: ");
		if( m_iCallState[0] == 0 )
		{
		    
		}
	}
	
	/**
	 * Text for a slot's state; "Not Prepared" while no context is set.
	 */
	public String getState(int iCallID)
	{
	    Log.d("Receiver", "getState: ");
	    
		if(mContext == null )
		{
			return "Not Prepared";
		}
		else
		{
			return getState( mContext, iCallID);
		}
	}
	
	/**
	 * Idle includes the user id when a setup exists; talking gets the secure prefix only when SRTP
	 * is on in both directions for that slot; an unknown state gives an empty string.
	 */
	public String getState(Context context, int iCallID)
	{
	    Log.d("Receiver", "getState: ");
	    
		String strState = "";
		switch( m_iCallState[iCallID] )
		{
			case 0:
				if(mSipStack != null && mSipStack.m_clsSetup != null)
				{
					strState = context.getResources().getString(R.string.state_idle);
					String strUserId = mSipStack.m_clsSetup.m_strUserId;
					strState += "("+strUserId+")";
				}
				else
					strState = context.getResources().getString(R.string.state_idle);
				break;
			case 1:
				strState = context.getResources().getString(R.string.callcontrol_incomingcall);
				break;
			case 2:	
				strState = context.getResources().getString(R.string.callcontrol_dialing);
				break;
			case 3:	
			{
				Log.v("Receiver", "SRTP UA_STATE_INCALL");
				if( mSipStack.m_clsSetup != null)
				{
					if( mSipStack.m_clsSetup.m_bEnableSRTPSend[iCallID] && mSipStack.m_clsSetup.m_bEnableSRTPRecv[iCallID] )
						strState = "("+context.getResources().getString(R.string.callcontrol_secure)+")"+context.getResources().getString(R.string.callcontrol_callestablished);
					else
						strState = context.getResources().getString(R.string.callcontrol_callestablished);
					break;
				}
				// without a setup the state falls through to the holding text
			}
			case 4:
				strState = context.getResources().getString(R.string.callcontrol_callholding);
				break;
			default:
				break;
		}
		
		return strState;
		
	}
	
	/**
	 * Returns the slot's state unchanged for 0 to 4 and 100 for anything else.
	 */
	public int getStateMode(int iCallID)
	{
	    Log.d("Receiver", "getStateMode: ");
	    
		int iState = 0;
		switch( m_iCallState[iCallID] )
		{
			case 0:
				iState = 0;
				break;
			case 1:	
				iState = 1;
				break;	
			case 2:	
				iState = 2;
				break;	
			case 3:
				iState = 3;
				break;	
			case 4:
				iState = 4;
				break;
			default:
				iState = 100;
				break;
		}
		
		return iState;
	}
	
	/**
	 * Stores an incoming message in the SMS box, notifies when enabled, and tells the SMS screen
	 * to reload. When the box size setting is 0 the message is dropped without storing.
	 */
	public void RecvSms(String strCaller, String strDisplayName, String strMessage)
	{
	    Log.d("Receiver", "RecvSms: strCaller="+strCaller+", strDisplayName="+strDisplayName+", strMessage="+strMessage);
	    
		if(AppSettings.m_iScreenMaxSMSBox != 0){
			
			Date today = new Date();
			DatabaseManager.engine(null).insertSMSBox(strCaller, strDisplayName, today, strMessage, 814, 1, "");
			if(AppSettings.m_bNotifySMSRecv)
				onReceiverText(9, "SMS RECEIVED", R.drawable.sym_action_email_m, 0);
		
			SMSStateEvent(0, "ReloadList");
		}
	}
	
	/**
	 * Status 200, or a null key, counts as sent: the SMS box row for the key is updated under the
	 * box lock and a success toast is posted; other results post a failure toast. The list reloads
	 * either way.
	 */
	public void SentSms(int iSmsId, int iStatusCode,String strKey)
	{
		Log.d("Receiver", "SentSms: iSmsId="+iSmsId+", iStatusCode="+iStatusCode+", strKey="+strKey);
		
		if(iStatusCode == 200 || strKey == null)
		{
			synchronized(DatabaseManager.engine(null).mLockSMSBox){
				DatabaseManager.engine(null).updateSMSBox(strKey, 813, 0);
			}			
			sendMessage("toast", mContext.getResources().getString(R.string.sms_succeededtosend)); 
		}	
		else{
			sendMessage("toast", mContext.getResources().getString(R.string.sms_failedtosend)); 
		}			

		SMSStateEvent(0, "ReloadList");
	}
	
	public void CanceledCall(int iCallId, String strReason)
	{		
		Log.d("Receiver", "CanceledCall: iCallId="+iCallId+", strReason="+strReason);
	}	
	
	/**
	 * Shows the whole state history in one toast, newest first.
	 */
	public void showListState(Context context)
	{
	    Log.d("Receiver", "showListState: ");
	    
		StringBuffer strState = new StringBuffer();
		int size = mlistState.size();
		for(int i=size-1; i>=0; i--)
		{
			strState.append(mlistState.get(i));
			strState.append("\n");
		}
		sendMessage("toast", strState.toString());
	}
	
	/**
	 * Ringback, busy and warning tones all go through TonePlay, which keeps one generator; a start
	 * is ignored while another tone plays, so callers stop ringback before the busy tone.
	 */
	public  void playRingbackTone() 
	{
	    Log.d("Receiver", "playRingbackTone: ");
	    
		Log.i("Receiver", "3. TonePlay true");
		TonePlay(true , 35 );
	}
	
	public  void stopRingbackTone() 
	{
		Log.i("Receiver", "3. TonePlay stopRingbackTone false");
		TonePlay(false ,  35 );
	}
	
	/**
	 * Plays the busy tone for 2 s on its own thread.
	 */
	public  void  playBusyTone() {
		
		new Thread()
		{
			@Override
			public void run()
			{
				Log.i("Receiver", "4. TonePlay playBusyTone true");
				TonePlay(true , 17);
				
				try {
					sleep(2000);
				} catch (InterruptedException e) {
				}
				
				Log.i("Receiver", "4. TonePlay playBusyTone false");
				TonePlay(false , 17);
			}
		}.start();
	}
	
	public  void stopBusyTone() 
	{
		Log.i("Receiver", "0. TonePlay stopBusyTone false");
		TonePlay(false , 17);
	}
	
	/**
	 * Plays the warning tone for 2 s on its own thread, then turns the loudspeaker back on when
	 * the call screen's speaker button is selected.
	 */
	public void playWarningTone()
	{
		Log.d("Receiver", "playWarningTone: ");
		
		new Thread()
		{
			@Override
			public void run()
			{
				int speakervolume = m_clsGipsFactory.GetSpeakerVolume();
				Log.i("Receiver", "born playWarningTone speakervolume = "+speakervolume);
				
				Log.i("Receiver", "5. TonePlay true");
				TonePlay(true , 36);
				
				try {
					sleep(2000);
				} catch (InterruptedException e) {
				}
				Log.i("Receiver", "5. TonePlay false");
				TonePlay(false , 36);
				
				if(PageCallControl.m_btnSpeaker.isSelected())
				{
					Log.i("Receiver", "born 00 playWarningTone m_bSpeakerMode == true");
					m_bSpeakerMode = true;
			    	m_clsGipsFactory.SetLoudspeakerStatus(true);
				}
			}
		}.start();
	}
	
	/**
	 * Ring stream in speaker mode, voice-call stream otherwise; used here only for logging.
	 */
	private int stream()
	{
		int iReturn = AudioManager.STREAM_VOICE_CALL;

		if(!m_bSpeakerMode)
			iReturn = AudioManager.STREAM_VOICE_CALL;
		else
			iReturn = AudioManager.STREAM_RING;
		return  iReturn;
	}
	  
	  /**
	   * Starts or stops the single tone generator. Starting saves the ringer mode in volOld and
	   * picks the output from the mobile state: idle uses the voice-call stream at volume 50 and
	   * sets the ringer to normal; ringing or off-hook silences the ringer and uses the alarm
	   * stream. Stopping restores volOld and releases the generator. Any failure releases the
	   * generator.
	   */
	  public synchronized void TonePlay(boolean bPlay, int iTone )
	  {
		  Log.v("Receiver", "TonePlay 1 bPlay="+bPlay+", iTone="+iTone);

		  // A start while a tone plays, or a stop while none plays, does nothing.
		  if( bPlay == true && mTonePlayer == null)
		  {
			    Log.v("Receiver", "GIPSVE_SetChannelOutputVolumeScaling play 1");
			  	try{
			  		Log.i("Receiver", "born 20140121 stream() == "+stream());
			  		
			  		if( Audiomanager == null )
			  			Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE) ;
			  		volOld = Audiomanager.getRingerMode();
			  		Log.i("Receiver", "mPhoneState = "+mPhoneState);
			  		if(mPhoneState == TelephonyManager.CALL_STATE_IDLE)
			  		{
			  			Log.i("Receiver", "TelephonyManager.CALL_STATE_IDLE and Audiomanager getMode = "+Audiomanager.getMode()+", "+Audiomanager.getRingerMode()+", "+Audiomanager.getMode()+", "+ Audiomanager.getRingerMode()+", "+m_iSpeakerMode+", "+m_bMuteMode);
			  			{
			  				mTonePlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
			  				Audiomanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			  			}
			  		}
			  		else if (mPhoneState == TelephonyManager.CALL_STATE_RINGING) // receiver call
			  		{
			  			Log.i("Receiver", "born 20140121 volOld == "+volOld);
			  			Audiomanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			  			Log.i("Receiver", "8. setRingerMoe = 0");
			  			mTonePlayer = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
			  		}
			  		else if (mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK) // call state ( outgoing ring, incall, callhold)
			  		{
			  			Audiomanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			  			Log.i("Receiver", "8. setRingerMoe = 0");
			  			mTonePlayer = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
			  		}
			  		mTonePlayer.startTone(iTone);
			  
			  	} 
			  	catch(Exception e)
			  	{
			  		Log.w("Receiver", "TonePlay Exception == "+e);
			  		if (mTonePlayer != null)
					{
						mTonePlayer.stopTone();
						mTonePlayer.release();
						mTonePlayer = null;
					}
			  	}
		  }
		  else if( bPlay == false && mTonePlayer != null)
		  {
                Log.i("Receiver", "GIPSVE_SetChannelOutputVolumeScaling stop 1");
                try
                {  
                               Log.i("Receiver", "born 20140121 volOld2 == "+volOld);
                               if( Audiomanager == null )
                                               Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                               Audiomanager.setRingerMode(volOld);
                
                               Log.i("Receiver", "mTonePlayer stop, release");
                               mTonePlayer.stopTone();
                               mTonePlayer.release();
                }
                catch(Exception e)
                {
                               Log.e("Receiver", "release TonePlay e="+e.toString());
                               if (mTonePlayer != null)
                               {
                                               mTonePlayer.stopTone();
                                               mTonePlayer.release();
                                               mTonePlayer = null;
                               }
                } 
                mTonePlayer = null;
		  }
	  }

	  Intent createMWIIntent() {
	        Intent intent = new Intent(Intent.ACTION_DIAL);
	        return intent;
	  }
	  
		/**
		 * Runs the subscribe on a new thread, only while logged in; the thread re-checks stack and
		 * login, refreshes the setup from settings, and subscribes with m_iType.
		 */
		public void ApplySubscribe(int iType)
		{
		    Log.d("Receiver", "ApplySubscribe: iType="+iType);
		    
			if( m_bLogin )
			{
				m_iType = iType;
				new Thread() 
				{
					@Override
					public void run()
					{
						if( mSipStack != null && m_bLogin )
						{
							if( mAppSetting != null )
								mAppSetting.GetSipSetup(mSipStack.m_clsSetup);

							mSipStack.ExecuteSubscribe(m_iType);
						}
					}
				}.start();
			}
		}
		
		/**
		 * Replaces the dialog manager's setup; does nothing without a stack.
		 */
		public void ApplyDtmf(CSipStackSetup clsSetup)
		{
		    Log.d("Receiver", "ApplyDtmf: ");
		    
			if( mSipStack != null )
			{
				mSipStack.m_clsSipStack.GetDialogManager().m_clsSetup = clsSetup;
			}
		}
	  
		/**
	     * Locks the device. A passed parameter will tell the method if it should lock
	     * or unlock the phone, according to the desired action
	     *
	     * @param enable
	     *            true enables the lock, false disables the lock
		 * @param iChannel call channel; a held call never takes the lock
	     */
	    public void lock(boolean enable, int iChannel){
		         
	    	Log.d("Receiver", "lock: lock="+enable+", iChannel="+iChannel);
	    	try{
	    		// A held slot (state 4) always releases instead of locking.
	    		if(m_iCallState[iChannel] == 4)
	    			enable = false;

	    		// pwl2 is created and acquired once per lock and released and nulled on unlock, so
	    		// repeated calls do not stack.
	    		if (enable) {
	    			if( pwl2 == null )
	    			{
	    				pwl2 = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock( 0x00000001, "Phonean.Receiver");
						pwl2.acquire();
					}
				}
	    		else
	    		{
	    			if( pwl2 != null )
	    			{
	    				pwl2.release();
	    				pwl2 = null;
	    			}
				}
	    			

	    		// The listed device models also get a dim screen lock that wakes the device.
	    		if(Build.MODEL.equals("Nexus One") || Build.MODEL.equals("Archos5") || Build.MODEL.equals("HTC Incredible") || Build.MODEL.equals("HTC Desire")) {
	    			
	    			 if(enable){
	    				 if(pwl == null ) {
	    				 	pwl = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Phonean.Receiver");
	    				 	pwl.acquire();
	    				 }
	    			}else{
	    				if(pwl !=null) {
	    					pwl.release();
	    					pwl = null; 
	    				}
	    			}
	    			
		         }
		         
	    	}catch(Exception e){
	    		Log.e("Receiver","lock="+enable+",e="+e.toString());
	    	}
	         
	    }
	    
	    /**
	     * Schedules a repeating wakeup broadcast to service. An earlier alarm with the same intent
	     * is always cancelled; a new one is set only for renew_time > 0, first after renew_time
	     * seconds and then every register timeout × 1000 ms, or 65 s without a setup. For
	     * renew_time 30 and a timeout of 3600, the first fires after 30 s and the rest every
	     * 3,600,000 ms.
	     */
	    public void alarm(int renew_time, Class<?> service) {
	    	Log.d("Receiver", "alarm: ");
	    	
	    	if(mContext != null)
	    	{
	    		Log.v("Receiver", "born alarm "+renew_time);
	    		
	    		Log.i("Receiver", "boutgoing == "+bOutgoing);
	    		Intent intent = new Intent(mContext, service);
		        sender = PendingIntent.getBroadcast(mContext,
		                0, intent , PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		       
		        am.cancel(sender);
		        
		       Log.i("Receiver","born renew_time = "+renew_time);
		       int iExpireTime = 65000;
		       
		       if( renew_time > 0 )
		       {
		    	   if(mSipStack != null && mSipStack.m_clsSetup != null)
		    		   iExpireTime = mSipStack.m_clsSetup.m_iRegisterTimeout*1000;
		    	   
		    	   Log.i("Receiver","born alarm SystemClock ="+SystemClock.elapsedRealtime()+", renew_time = "+renew_time+", iExpireTime = "+iExpireTime);
		    	   // ELAPSED_REALTIME_WAKEUP wakes the device for each firing.
		    	   am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP , SystemClock.elapsedRealtime() + renew_time*1000, iExpireTime, sender);
		       }
	    	}
	    }
	    
	    /**
	     * Cancels the alarm from the last alarm() call on this instance; cls is not read.
	     */
	    public void releaseAlarm(Class<?> cls)
	    {
	    	
	    	Log.i("Receiver","born releaseAlarm");
	    	
	    	am.cancel(sender);
	    }	    
	    
	    /**
	     * Asks the dialog manager to stop the slot's call; an unused slot (id -1) or a missing
	     * stack is ignored.
	     */
	    public void stopCall(int callID)
	    {
	    	Log.d("Receiver", "stopCall: ");
	    	
	    	if (mSipStack != null && m_iCallID[callID] != -1) {
	    		mSipStack.m_clsSipStack.GetDialogManager().StopCall(m_iCallID[callID]);
	    	}
	    }
	    
	    /**
	     * Cancels the slot's pending call under the same conditions as stopCall.
	     */
	    public void stopCancelCall(int callID)
	    {
	    	Log.d("Receiver", "stopCancelCall: ");
	    	
	    	if(mSipStack != null && m_iCallID[callID] != -1)
			{
	    		mSipStack.m_clsSipStack.GetDialogManager().StopCancelCall(m_iCallID[callID]);
			}
	    }
	    
	    /**
	     * Briefly takes and releases a full wake lock flagged ON_AFTER_RELEASE to turn the screen
	     * on, then clears the lock flag and lets ShowLockScreen close the lock page.
	     */
	    public void powerOn()
	    {
	    	Log.d("Receiver", "powerOn: ");
	    	
	    	if(mContext != null)	
	    	{
			    Log.v("Receiver", "powerOn()");
				PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
								            		| PowerManager.ON_AFTER_RELEASE, "My Tag");
				wl.acquire();
				wl.release();
				
	    	  m_bLockScreen = false;
			  ShowLockScreen();
			}
	    }
	    /**
	     * Takes and releases a partial wake lock at once.
	     */
	    public void powerOff()
	    {
	    	Log.d("Receiver", "powerOff: ");
	    	
	    	if(mContext != null)	
	    	{
				PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
				wl.acquire();
				wl.release();
			}
	    }
	    
    /**
     * Shows a resource string as a toast unless closing.
     */
    public void displayToast(int iResource, int duration) {
    	Log.d("Receiver", "displayToast: ");
    	
    	if(mContext != null && !m_bTobeClose) {
    		displayToast(mContext.getString(iResource), duration);
		} 
	}
   
   	/**
   	 * Toast for strMessage unless closing or the message is "LogoutSucceeded". The not-in-service
   	 * message also posts a restart.
   	 */
   	public void displayToast(String strMessage, int duration) {
   	 	Log.d("Receiver", "displayToast: strMessage="+strMessage);
   	 	
		if(mContext != null && !m_bTobeClose && !strMessage.equals("LogoutSucceeded")) {
			
			if(toast == null)
			{
			    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout dialerLayout = (LinearLayout)inflater.inflate(R.layout.toast, null);
				tvToast = (TextView)dialerLayout.findViewById(R.id.toastText);
				toast = new Toast(mContext);
				toast.setGravity(25, 0, 0 );
				toast.setDuration(duration);
				toast.setView(dialerLayout );
			}
			
			if(tvToast != null)
				tvToast.setText(strMessage);
			toast.setDuration(duration);
			toast.show();
			
			if(strMessage.equals(mContext.getString(R.string.AccessCall_Notservice)))
			{
				Log.i("Receiver", "20150713 sendMessage restart");
				sendMessage("restart", "");
			}
		}
	}
   	
   	/**
   	 * Brings the lock page in line with m_bLockScreen. Nothing happens when prevented or when the
   	 * flag already matches m_bShowLockScreen. Unlocking with a registered lock callback sends it
   	 * "finish"; otherwise PageScreenLock is started single-top with iLock 1 to lock or 0 to
   	 * unlock.
   	 */
   	public void ShowLockScreen()
   	{
   		Log.d("Receiver", "ShowLockScreen: ");
   		
   		if( m_bPreventLockScreen )
   			return;

   		
   		if( m_bLockScreen && m_bShowLockScreen )
   			return;
   		else if ( !m_bLockScreen && !m_bShowLockScreen)
   			return;
   		{
   			if( mScreenLockStateEvent != null && !m_bLockScreen )
   				ScreenLockStateEvent(0, "finish");
   			else
   			{
   				Intent intent = new Intent(mContext, PageScreenLock.class);
   				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
   				intent.putExtra("iLock", (m_bLockScreen ? 1 : 0));
   				mContext.startActivity(intent);
   			}
   		}
   	}
   	
	  /** Turning On the display */
	  public void ScreenOn(int iMillsecond)
	  {
		  	
		  	 Log.d("Receiver", "ScreenOn: ");
		  	 // The worker holds the screen lock for the duration, then releases it unless slot 0
		  	 // is ringing.
		  	 m_iScreenOnTime = iMillsecond;
		  	 
			new Thread()
			{
				@Override
				public void run()
				{
					initWakeLock();
					try {
						sleep(m_iScreenOnTime);
					} catch (InterruptedException e) {
					}
					
					if( m_iCallState[0] != 1)
						releaseWakeLock();
				}
			}.start();
	  }
	
   	/**
   	 * Handles subscription notices. DoNotDisturbEvent and ForwardingEvent apply the arguments to
   	 * settings, returning false when they are rejected, optionally save them, and redraw the
   	 * cached notification. Voice-Message "yes" with an argument such as "3/5" shows a count of 3;
   	 * a count of 0 or "no" cancels the voice-message notification. Integer.valueOf throws for a
   	 * non-numeric count.
   	 */
   	public boolean RecvNotify(String strNotifyType, String strArg0, String strArg1, String strArg2 )
   	{
   		boolean bCheckSettings = false;
   		
   		Log.v("Receiver","RecvNotify("+strNotifyType+","+strArg0+","+strArg1+","+strArg2+")");
   		if(strNotifyType.equalsIgnoreCase("DoNotDisturbEvent"))
   		{
   			if( !m_b603DeclineFlag )
   			{
   				bCheckSettings = AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2);
   				if(!bCheckSettings)
		   			return bCheckSettings;
   				if(AppSettings.m_bReceiveNotify)
					AppSettings.updatePreference();
				
	   			onReceiverText(onText_type, onText_text, onText_iInCallResId, onText_base);	
   			}
   			else
   			{
   				ApplySubscribe(1);
   				m_b603DeclineFlag = false;
   			}
   		}
   		else if(strNotifyType.equalsIgnoreCase("ForwardingEvent"))
   		{
   			// Forwarding arguments other than true or false skip the settings update but still
   			// save preferences and redraw.
   			if(strArg0.equalsIgnoreCase("true")){
   				bCheckSettings = AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2);
   				if(!bCheckSettings)
		   			return bCheckSettings;
   			}
   			else if(strArg0.equalsIgnoreCase("false")){
   				bCheckSettings = AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2);
   				if(!bCheckSettings)
		   			return bCheckSettings;
   			}
   			
   			if(AppSettings.m_bReceiveNotify)
   				AppSettings.updatePreference();
 
   			onReceiverText(onText_type, onText_text, onText_iInCallResId, onText_base);
   		}
   		else if(strNotifyType.equalsIgnoreCase("Voice-Message"))
		{
			if(strArg0.equalsIgnoreCase("yes"))
			{
				long messageCount = 0;
				String[] messages = strArg1.split("/");

				if(messages != null){
					messageCount = Integer.valueOf(messages[0]);
					if(messageCount == 0) {
						onReceiverText(12, null, 0, 1);
						return true;
					}
				}
				
				onReceiverText(12, strArg0, R.drawable.sym_action_voicemail, messageCount);
			}
			else if(strArg0.equalsIgnoreCase("no"))
			{
				onReceiverText(12, null, 0, 1);
			}
		}
   		return true;
   	}
   	
   	/** MainActivity Resume일때 call이 살아있어야 할 경우 */
	public void ResumeCheck()
	{	
		Log.d("Receiver", "ResumeCheck: ");
		if( mContext != null)
		{
			Log.v("Receiver", "ResumeCheck() m_iCallID[0]="+m_iCallID[0]+", m_iCallID[1]="+m_iCallID[1]);
			// No slot has a call id: release ring sounds and sensor and clear both media channels;
			// otherwise reopen the call screen.
			if( m_iCallID[0] == -1 && m_iCallID[1] == -1 ) //Register상태인 경우
			{
				releaseRingSensor();
				
				if( m_clsGipsFactory != null )
				{
					Log.e("Receiver", "prinelio ResumeCheck StopSend(0) & StopSend(1)");
					m_clsGipsFactory.ClearVariable(0);
					m_clsGipsFactory.ClearVariable(1);
				}
			}
			else
			{
				Intent i = new Intent();
				i.setClass(mContext, PageCallControl.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		}
	}	

	/**
	 * Checks the active network and starts the engine when it differs from the network flagged as
	 * in use. Returns 1 for Wi-Fi, 2 for mobile, 3 when the network already matches the flags and
	 * nothing was started, and 0 for none, for other types, or when Wi-Fi use is off with a
	 * transport set. No active network clears both flags and stops the receiver without a restart.
	 * Refreshes the static connectivity field.
	 */
	public int getConnectivityStatus(Context context) {
		Log.d("Receiver", "getConnectivityStatus: ");
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String strClass = getOnActivity();
        Log.i("Receiver",  "BORN strClass == " + strClass);
        // A visible call screen with both slots idle, or an LTE handover that just ended, clears
        // the Wi-Fi flag, so a Wi-Fi network is treated as new and the engine is started again.
        if(strClass.equals("com.pelrolix.callmanager.PageCallControl") == true && m_iCallState[0] == 0 && m_iCallState[1] == 0)
        {
        	Log.i("Receiver",  "BORN strClass == PageCallControl");
    		m_bWiFiEnabled = false;
    		Log.i("Receiver",  "m_bWiFiEnabled false 3");
    		Log.i("Receiver", "20150714 WiFi Disable restart");
        }
        else
        {
        	if(m_bLTEHandoverMode == true)
        	{
            	Log.i("Receiver",  "BORN m_bLTEHandoverMode == true ");  
        		m_bWiFiEnabled = false;
        		Log.i("Receiver",  "m_bWiFiEnabled false 4");
        	}
            Log.i("Receiver",  "BORN strClass != PageCallControl"); 
        }
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        if(AppSettings.m_bUseWLAN == false && AppSettings.m_bUseWlanRegi== false) 
						{
                        	Log.i("Receiver", "born wifi use false return");
                        	if(null != AppSettings.m_strTransport)
                            {
                            	if (AppSettings.m_strTransport.equals("TLS"))
								{
		                        	getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls, 0);
								}
								else
								{
		                        	getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);
								}
		                        return 0;
	                    	}                    	
                        }
                        Log.v("LEGE", "Wifi CONNECTED m_bMobileEnabled = " + m_bMobileEnabled);
                        Log.v("LEGE", "Wifi CONNECTED m_bWiFiEnabled = " + m_bWiFiEnabled);
                        Log.i("LEGE", "wlan = " + AppSettings.m_bUseWLAN + ", " + AppSettings.m_bUseWlanRegi);
                        
						// With both WLAN settings off a Wi-Fi network is not used for SIP: without
						// a transport this returns 3, while with one the logout above returns 0.
						if(AppSettings.m_bUseWLAN == false && AppSettings.m_bUseWlanRegi== false )		
                        {
                        	return 3;
                        }                        
						if(m_bWiFiEnabled == true && m_bMobileEnabled == false)
                        {
                        	return 3;
                        }
                        
                        if(getSDK_Version() < 21) 
                        	wm.reconnect();
                        m_bWiFiEnabled = true;
                        Log.i("Receiver",  "m_bWiFiEnabled true 2");
                        m_bMobileEnabled = false ;
                        m_bTobeClose = false;
                        
                        m_bLTEHandoverMode = false;
                        Log.i("Receiver",  "20150528 m_bLTEHandoverMode 2 " + m_bLTEHandoverMode);
                        
                        Log.i("Receiver", "20150714 broadcastCallStateChanged WiFi 1");
                        broadcastCallStateChanged("WiFi", "WiFi Enabled");
                        engine(context);
                        
                        Log.v("LEGE", "Wifi CONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
                        Log.v("LEGE", "Wifi CONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.v("LEGE", "Wifi DISCONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTING) {
                        Log.v("LEGE", "Wifi DISCONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.SUSPENDED) {
                        Log.v("LEGE", "Wifi SUSPENDED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.UNKNOWN) {
                        Log.v("LEGE", "Wifi UNKNOWN");
                    }
                    return TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == 5) {
					// TYPE_MOBILE and type 5 (HIPRI) count as mobile, and a mobile network always
					// clears the WLAN-registration setting.
					AppSettings.m_bUseWlanRegi = false;
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        Log.v("LEGE", "Mobile CONNECTED m_bMobileEnabled = " + m_bMobileEnabled);
                        Log.v("LEGE", "Mobile CONNECTED m_bWiFiEnabled = " + m_bWiFiEnabled);
                        if(m_bMobileEnabled == true && m_bWiFiEnabled == false)
                        {
                        	return 3;
                        }

						m_bWiFiEnabled = false;
                        Log.i("Receiver",  "m_bWiFiEnabled false 6");
						m_bMobileEnabled =true;
						
                        m_bTobeClose = false;
                        m_bLTEHandoverMode = false;
                        Log.i("Receiver",  "20150528 m_bLTEHandoverMode 3 " + m_bLTEHandoverMode);
                        broadcastCallStateChanged("WiFi", "WiFi Enabled");
                        engine(context);
                        
                        Log.v("LEGE", "Mobile CONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
                        Log.v("LEGE", "Mobile CONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.v("LEGE", "Mobile DISCONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTING) {
                        Log.v("LEGE", "Mobile DISCONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.SUSPENDED) {
                        Log.v("LEGE", "Mobile SUSPENDED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.UNKNOWN) {
                        Log.v("LEGE", "Mobile UNKNOWN");
                    }
                    return TYPE_MOBILE;
                }
            } else
            {
                    Log.i("LEGE", "null == activeNetwork");
                    m_bWiFiEnabled = false;
                    Log.i("Receiver",  "m_bWiFiEnabled false 7");
                    m_bMobileEnabled = false ;
                    AppSettings.m_bUseWlanRegi= false;
                    Log.i("Receiver", "20150714 broadcastCallStateChanged WiFi 3");
                    broadcastCallStateChanged("WiFi", "WiFi Disabled");
                    // Both flags are false at this point, so the stop path posts no restart.
                    stopReceiver1(null);
            }
        }
        return TYPE_NOT_CONNECTED;
    }
	/**
	 * Text form of getConnectivityStatus, which runs with all its side effects; code 3 maps to
	 * "0".
	 */
	public String getConnectivityStatusString(Context context) {
		Log.d("Receiver", "getConnectivityStatusString: ");
        int conn = getConnectivityStatus(context);
        Log.i("Receiver",  "conn == " + conn);
        String status = null;
        if (conn == TYPE_WIFI) {
            status = "Wifi enabled";
            Log.v("LEGE", "Wifi enabled");
        } else if (conn == TYPE_MOBILE) {
            status = "Mobile data enabled";
            Log.v("LEGE", "Mobile data enabled");
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
            Log.v("LEGE", "Not connected to Internet");
        }
        else {
        	status = "0";
        }
        return status;
    }
	/**
	 * Active network type without side effects; types other than Wi-Fi and TYPE_MOBILE give 0.
	 */
	public int getFirstConnectivityStatus(Context context) {
		Log.d("Receiver", "getFirstConnectivityStatus: ");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
        	if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        		return TYPE_WIFI;
        	} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        } 
        return TYPE_NOT_CONNECTED;
    }
	/**
	 * Finds a name for a number: the app's contact table first (account_name of the first row),
	 * then, when phone contact lookup is on, every phone contact whose number without dashes
	 * equals the number exactly. The last matching phone contact wins, in the query's display-name
	 * order. Returns null when nothing matches. Also clears the call-log changed flag.
	 */
	public String SelectDisplayName( String strRemoteNumber)
	{
		Log.d("Receiver", "SelectDisplayName: " + strRemoteNumber);
		String strAccountName = null ;
		PhoneanDbAdapter.m_bChangedCallLog1 = false;
        
		Log.v("Receiver", "SelectDisplayName strRemoteDisplayName 1 = " + strRemoteNumber);

		try
		{
			Cursor pCursor = DatabaseManager.engine(null).fetchContacts( strRemoteNumber );
			if ( pCursor != null && !( pCursor.isAfterLast( ) ) )
			{
				int iDisplayNameIndex = pCursor.getColumnIndex( "account_name" );
				strAccountName = pCursor.getString( iDisplayNameIndex );
				Log.v("Receiver", "strAccountName strRemoteDisplayName = " + strAccountName);
			}
			if ( pCursor != null )
			{
				pCursor.close( );
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		// Also look the number up in the phone's own contacts
		if(AppSettings.m_bUsePhoneContactInterlockOnOff)
		{
	        Log.v("Receiver", "strAccountName strRemoteDisplayName 2 = " + strAccountName + ", strRemoteNumber" + strRemoteNumber);
			String[] projection = new String[] {  
                    ContactsContract.CommonDataKinds.Phone._ID,
	                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
			
			Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name,_id COLLATE LOCALIZED ASC");
			
		    while (cursor.moveToNext()) {  
				long personid = cursor.getLong(0);
				String Number = cursor.getString(0);
				String Name = cursor.getString(1);
				int type = cursor.getInt(3);
				Number = cursor.getString(2);
				// Only dashes are removed: "555-0100" becomes "5550100", but spaces and a leading
				// + stay, so "+1 555 0100" never matches "15550100".
				Number = Number.replaceAll("-", "");
				boolean bCheckAdd = false;
				
				
				if(Number.equals(strRemoteNumber))
				{
					bCheckAdd = true;
				}

				

				if(bCheckAdd == true)
				{
					strAccountName = Name;
					Log.i("Receiver", "strRemote strAccountName = " + strAccountName);
				}
		    }
		    cursor.close();
	    }		
        
        return strAccountName;
    }

	/**
	 * Dialog call id for the slot from the dialog manager; empty when no stack exists.
	 */
	public String GetCallStrKey(int iCallId)
	{
		Log.d("Receiver", "GetCallStrKey: ");
		String strKey = "";
		if (mSipStack != null && mSipStack.m_clsSipStack != null)
		{
			strKey = mSipStack.m_clsSipStack.GetDialogManager().GetCallId(iCallId);
		}
		return strKey;
	}

	/**
	 * Stops everything tied to ringing and talking: proximity listener, ringback, busy tone and
	 * ringtone.
	 */
	public void releaseRingSensor()
	{
		Log.d("Receiver", "releaseRingSensor: ");
		deinitSensor();
		stopRingbackTone();
		stopBusyTone();
		stopRingtone();
	}
	/**
	 * Unregisters the listener only when a proximity sensor was found.
	 */
	public void deinitSensor() {
		Log.v("PageCallControl","deinitProximitySensor()" + " mProximitySensor=" + mProximitySensor);
		if (mProximitySensor != null) {
			mSensorManager.unregisterListener(mSensorListener, mProximitySensor);
		}
	}
	
	/**
	 * Registers the proximity listener at the fastest rate; the listener itself ignores readings
	 * under 100 ms apart. Needs engine(Context) to have created the listener.
	 */
	public void initSensor() {
		Log.v("Receiver","initProximitySensor()" + " mProximitySensor=" + mProximitySensor);
		if (mProximitySensor != null) {
			Log.i("Receiver","initProximitySensor()");
			mSensorManager.registerListener(mSensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	/**
	 * Sends the music service's pause command as a broadcast.
	 */
	public void pauseMusicPlay() {
		Log.d("Receiver", "pauseMusicPlay: ");
		if (Audiomanager ==null) {
			Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			
		}
		Log.i("PlayPause", "prinelio Music was active: " + Audiomanager.isMusicActive());
		Intent cmdintent = new Intent("com.android.music.musicservicecommand");

		cmdintent.putExtra("command", "pause");
		
		mContext.sendBroadcast(cmdintent);
	}
	
	public void displayProgressDialog(String strMessage)
	{
		Log.d("Receiver", "displayProgressDialog: " + strMessage);
			
		mDlgProgress = new ProgressDialog(mContext);
		mDlgProgress.setMessage(strMessage);
		mDlgProgress.show();	
	}
    
	public void displayProgressDialog(int iResource)
	{
		Log.d("Receiver", "displayProgressDialog: ");
		
		if ( mContext != null )
		{
			String strMessage = mContext.getString(iResource);
    		
			mDlgProgress = new ProgressDialog(mContext);
			mDlgProgress.setMessage(strMessage);
			mDlgProgress.show();			
		}
	}

	/**
	 * Dismisses only the last dialog shown through displayProgressDialog.
	 */
	public void dismissProgressDialog()
	{
		Log.d("Receiver", "dismissProgressDialog: ");
		
		if ( mDlgProgress != null && mDlgProgress.isShowing() )
		{
			mDlgProgress.dismiss();
		}
	}
	public void TeleReflash()
	{
		Log.d("Receiver", "TeleReflash: ");
		mTelephonyManager.getCallState();
	}
	
    /**
     * bIn true records the slot's RTP into paired speaker and microphone WAV files named from the
     * current time, then arms a repeating alarm first after 1,200,000 ms (20 min) and then every
     * minute. bIn false stops recording, merges the pair into one file when the stop succeeded,
     * cancels the alarm and clears the names. A missing RTP channel or a failed start returns
     * without setting record mode.
     */
    public void RecordToFile( boolean bIn, int iChannel)
    {
    	Log.d("Receiver", "RecordToFile: ");
    	if(bIn == true)
    	{
    		Receiver.instance.m_iRecordChannel = iChannel;
	    	Date DateToday = new Date();
			// Both files share the time-based base name, which MergeWaveFile uses to find the pair
			// and name the output.
			SimpleDateFormat DateFormater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			m_strBaseName = DateFormater.format( DateToday );
			m_strSpeakerFileName = "/sdcard/iPECS_Communicator/SPK_" + m_strBaseName + ".wav";
			m_strMicrophoneFileName = "/sdcard/iPECS_Communicator/MIC_" + m_strBaseName + ".wav";
		
			IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( iChannel );
			if ( clsRtp == null )
			{
				Log.e("Receiver", "RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp(" + iChannel + ") return null");
				return;
			}
		
			// The media factory writes the channel's speaker and microphone sides into the two
			// files.
			boolean bResult = m_clsGipsFactory.StartRecording( clsRtp, m_strSpeakerFileName, m_strMicrophoneFileName );
			if ( bResult == false )
			{
				getInstance();
				int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
				Log.e("Receiver", "RecordToFile m_clsGipsFactory.StartRecording error(" + iError + ")");
				return;
			}
			Log.e("Receiver", "Record AlarmManager Start ----");
        	Intent intent =new Intent(mContext, OneShotAlarm2.class);
			intent.putExtra("RecordAlarm", "Record");        		        	
        	RecordSender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);           
        	RecordAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        	RecordAlarm.cancel(RecordSender);
        	RecordAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000, 1000*60, RecordSender);
        	getInstance().m_bRecordMode = true;
    	}
		if (bIn == false)
		{
			Log.e("Receiver", "Record AlarmManager stop ----");
			IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( iChannel );
			if ( clsRtp == null )
			{
				Log.e("Receiver", "RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp(" + iChannel + ") return null");
			}
			else
			{
				boolean bResult = m_clsGipsFactory.StopRecording( clsRtp );
				if ( bResult == false )
				{
					int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
					Log.e("Receiver", "RecordToFile m_clsGipsFactory.StopRecording error(" + iError + ")");
				}
				else
				{
					MergeWaveFile(m_strBaseName,m_strSpeakerFileName,m_strMicrophoneFileName);
				}
			}
			// The alarm is cancelled even when stopping failed.
			if(null != RecordAlarm && null != RecordSender)
			{
				RecordAlarm.cancel(RecordSender);
			}
			m_strSpeakerFileName = null;
			m_strMicrophoneFileName = null;
			m_strBaseName = null;
        	getInstance().m_bRecordMode = false;
		}
		
	}
	
	/**
	 * Ends the current recording segment: stops and merges the files, clears the names, cancels
	 * the alarm and starts a new segment on the same slot, which arms the alarm again. A call
	 * recorded this way ends up in several files.
	 */
	public void CheckRecordDuration(int m_iCurrentIndex)
	{
		
		Log.e("Receiver", "Record CheckRecordDuration stop ----");
		IRtp clsRtp1 = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( m_iCurrentIndex );
		if ( clsRtp1 == null )
		{
			Log.e("Receiver", "CheckRecordDuration m_clsSipStack.GetDialogManager( ).GetIRtp(" + m_iCurrentIndex + ") return null");
		}
		else
		{
			boolean bResult = m_clsGipsFactory.StopRecording( clsRtp1 );
			if ( bResult == false )
			{
				int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
				Log.e("Receiver", "CheckRecordDuration m_clsGipsFactory.StopRecording error(" + iError + ")");
			}
			else
			{
				Log.e("Receiver", "RecordToFile m_strSpeakerFileName = " + m_strSpeakerFileName);
				Log.e("Receiver", "RecordToFile m_strSpeakerFileName = " + m_strMicrophoneFileName);
				MergeWaveFile(m_strBaseName,m_strSpeakerFileName,m_strMicrophoneFileName);
			}
		}
		m_strSpeakerFileName = null;
		m_strMicrophoneFileName = null;
		m_strBaseName = null;
		RecordAlarm.cancel(RecordSender);
		RecordToFile(true, m_iCurrentIndex);

	}
	
	/**
	 * Mixes the two recordings into one WAV on a worker thread and deletes the inputs on success.
	 * WavFileMIC and WavFileMIC1 come from the SPK_ path, WavFileSPK and WavFileSPK2 from the MIC_
	 * path. The output takes channels, bit depth and sample rate from the MIC_ file and the frame
	 * count of the shorter file. On any error the files are closed and the inputs kept.
	 */
	private void MergeWaveFile(final String strBaseName, final String strSPKName, final String strMICName)
	{
		Log.d("Receiver", "MergeWaveFile: ");
		mContext.getFilesDir();
		
        Log.v("Receiver","RecordToFile() " + "MergeWaveFile file");
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                WavFile WavFileMIC1 = null;
                WavFile WavFileSPK2 = null;
                WavFile WavRecord1 = null;

                try
                {   
                    File WavFileMIC = new File("/sdcard/iPECS_Communicator/SPK_" + strBaseName + ".wav");
                    File WavFileSPK = new File("/sdcard/iPECS_Communicator/MIC_" + strBaseName + ".wav");
                    File WavRecord = new File("/sdcard/iPECS_Communicator/iPECS_" + strBaseName + ".wav");
                    WavRecord.delete();
                    String RecordFileName = "/sdcard/iPECS_Communicator/iPECS_" + strBaseName + ".wav";

                    WavFileMIC1 = WavFile.openWavFile(WavFileMIC);
                    WavFileSPK2 = WavFile.openWavFile(WavFileSPK);
                    long lMIC 		= WavFileSPK2.getNumFrames( );
                    int iMICCh 		= WavFileSPK2.getNumChannels( );
                    int iMICValid	= WavFileSPK2.getValidBits( );
                    long lMICSample = WavFileSPK2.getSampleRate( );
                    long lSPK 		= WavFileMIC1.getNumFrames( );
                    
                    // write only as many frames as the shorter recording holds
                    if(lMIC > lSPK)
                    {
                    	lMIC = lSPK;
                    }
                    
                    
                    WavRecord1 	= WavFile.newWavFile( new File(RecordFileName), iMICCh, lMIC, iMICValid, lMICSample);
                    // Reading stops at the first packet either file cannot fill with 160 frames,
                    // so a trailing partial packet is left out.
                    int iPacketSize = 160;

                    int[] lSPKArr = new int[iPacketSize];
                    int[] lMICArr = new int[iPacketSize];
                    // mix both channels by averaging the samples
                    while (WavFileMIC1.readFrames(lSPKArr, iPacketSize) == (iPacketSize) && WavFileSPK2.readFrames(lMICArr, iPacketSize) == (iPacketSize))
                    {
                        for(int iSample = 0; iSample < (iPacketSize); iSample++)
                        {
                            // Each output sample is the integer mean of the two inputs; for
                            // example 1000 and -200 give 400.
                            lSPKArr[iSample] = (lSPKArr[iSample] + lMICArr[iSample]) / 2;
                        }
                        WavRecord1.writeFrames(lSPKArr, iPacketSize);
                        
                    }
                    WavRecord1.close( );
                    WavFileMIC1.close( );
                    WavFileSPK2.close( );
                    WavFileMIC.delete( );
                    WavFileSPK.delete( );
                } catch (Exception e) {
                    Log.e("Receiver", "wave error");
                    closeWavFile(WavRecord1);
                    closeWavFile(WavFileMIC1);
                    closeWavFile(WavFileSPK2);
                }

            }
        };
        thread.start();
		
	}

	/**
	 * Closes a WAV file, ignoring null and close errors.
	 */
	private void closeWavFile(WavFile clsWavFile)
	{
		if (clsWavFile == null)
			return;
		try {
			clsWavFile.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the running dialog's tags, call id, combined sequence, SRTP key, register sequence and
	 * challenge into AppSettings, the same snapshot onState takes when a call is answered, and
	 * persists them. Needs the engine running when handover or LTE-only is on.
	 */
	public void getHandoverData(int iCallID) {
		Log.d("Receiver","getHandoverData: ");

		if((AppSettings.m_bHandover == true) || (AppSettings.m_bLTEOnly == true)) {
			
			if(Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG != null
			   && !Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG.equals("")) {

				AppSettings.m_strLocalCallTag[iCallID] = Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG;
				AppSettings.m_strRemoteCallTag = Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG;
				
				AppSettings.m_strCall_Id = Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id;
				
				AppSettings.m_iLocalSeq = Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq 
						+ Receiver.getInstance().engine().m_clsSipStack.m_iInfoSeq;
				Log.i("Receiver", "m_iLocalSeq = " + AppSettings.m_iLocalSeq);
				
				AppSettings.m_strSrtpSendKey = Receiver.getInstance().engine().m_clsSipStack.m_strSrtpSendKey;
				
				AppSettings.m_iRegiSeq = Receiver.getInstance().engine().m_clsSipStack.m_iRegiSeq;
				
				AppSettings.m_strChallenge = Receiver.getInstance().engine().m_clsSetup.m_clsChallenge.toString();

				  if(mAppSetting != null )
					  mAppSetting.SetSetting();
				  else
						Log.d("Receiver","@getHandoverData : mAppSetting == null\n");

				Log.i("Receiver", "20140312 m_strCall_Id tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id);
				Log.i("Receiver", "20140312 m_strLocalTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG);
				Log.i("Receiver", "20140312 m_strRemoteTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG);
				Log.i("Receiver", "20140312 m_iLocalSeq tag= " + Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq);
				// the key itself is kept out of the log
				Log.i("Receiver", "20140312 m_strSrtpSendKey = " + (AppSettings.m_strSrtpSendKey != null ? "<set>" : "null"));
			}
		}

	}
	
	   /**
	    * After re-registering on a new network, rebuilds the call from the saved handover data. It
	    * marks login and stores the SSID, then acts only while m_bHandoverCall is set: tags for
	    * both slots are cleared with MSG_BACK, a slot 0 tag re-invites slot 0 to the last number,
	    * a slot 1 tag (handover mode only) re-invites slot 1. A missing number clears the tags
	    * instead, and mobile calls are not re-invited.
	    */
	   public void Re_InviteCall() {
		   Log.d("Receiver","Re_InviteCall: ");

		      new AppSettings(mContext);
		      
		   if(mSipStack != null) {

	            Log.v("Receiver", "LoginSucceeded m_bLogin = " + m_bLogin + ", Re_InviteCall = "+ m_bHandoverCall);
	           String strMessage = mContext.getResources().getString(R.string.notify_loginsuccess);
	            strMessage += "(" + mSipStack.m_clsSetup.m_strUserId + ")";
	            m_bLogin = true;
	            
	            // WiFi SSID
	            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi= wm.getConnectionInfo();
				m_strSSID = wi.getSSID();
				
				if(m_bHandoverCall == true) {
					
					Log.i("Receiver", "20140530 LocalTag[0] = " + AppSettings.m_strLocalCallTag[0] + ", LocalTag[1] = " + AppSettings.m_strLocalCallTag[1]);
					Log.i("Receiver", "20140530 m_iCallState[0] = " + m_iCallState[0] + ", m_iCallState[1] = " + m_iCallState[1]);

					if( AppSettings.m_strLocalCallTag[0] != null 
					    && AppSettings.m_strLocalCallTag[1] != null 
					    && !AppSettings.m_strLocalCallTag[0].equals("") 
					    && !AppSettings.m_strLocalCallTag[1].equals("") 
					    && AppSettings.m_strLocalCallTag[0].length() > 0
					    && AppSettings.m_strLocalCallTag[1].length() > 0
					    && AppSettings.m_bHandover == true
					    ) {
						Log.i("Receiver","20140530 clsCallCtr.Destroy() 1");
						 CallStateEvent( 0,  "MSG_BACK");
						
						// This is to clear the call state which was belong to before Handover
						AppSettings.m_strLocalCallTag[0] = "";
						AppSettings.m_strLocalCallTag[1] = "";
						AppSettings.m_strRemoteCallTag = "";
						AppSettings.m_iLocalSeq = 0;
				      if(mAppSetting != null )
						 mAppSetting.SetSetting();
					  else
							Log.d("Receiver","@Re_InviteCall : mAppSetting == null\n");

					} else if(AppSettings.m_strLocalCallTag[0] != null 
					   && AppSettings.m_strLocalCallTag[0].length() > 0
					   && (AppSettings.m_bHandover == true || AppSettings.m_bLTEOnly == true)) {
						
						 Log.i("Receiver","20140530 clsCallCtr.Destroy() 2");
						
						 Log.i("Receiver", "20140312 Reciever11 tag= " + AppSettings.m_strLocalCallTag[0]);

						if(Receiver.getInstance().engine() != null) {

							if(m_bStartMobileCall == false) {
								m_bWiFiState = true;
								String strOldNumber = PhoneanDbAdapter.m_strOldNumber;
								
								
								Log.i("Receiver", "20140312 Reciever1 Number========== " + strOldNumber + ", Call-ID"+ AppSettings.m_strCall_Id);
								Log.i("Receiver", "Handover iLocalSeq == " + AppSettings.m_iLocalSeq);

								if(strOldNumber != null && strOldNumber.length() > 0) {
								
									// The re-invite passes the saved local and remote tags,
									// sequence and call id, so the same dialog is continued.
									if (Receiver.getInstance().engine().StartReInviteCall(0, strOldNumber, false, AppSettings.m_strLocalCallTag[0], 
																   AppSettings.m_strRemoteCallTag, AppSettings.m_iLocalSeq,
																   AppSettings.m_strCall_Id) == false) {
										Log.e("Receiver", "Start ReInviteCall error");
									}
								} else {
									
									Log.e("Receiver", "HandOver Fail.... Have no Number");
									Log.i("Receiver","20140530 clsCallCtr.Destroy() 2-1");
									 CallStateEvent( 0,  "MSG_BACK");
									 
									// This is to clear the call state which was belong to before Handover
									AppSettings.m_strLocalCallTag[0] = "";
									AppSettings.m_strLocalCallTag[1] = "";
									AppSettings.m_strRemoteCallTag = "";
									AppSettings.m_iLocalSeq = 0;
								      if(mAppSetting != null )
										 mAppSetting.SetSetting();
									  else
											Log.d("Receiver","@Re_InviteCall2 : mAppSetting == null\n");

								}
							} else {
								Log.i("Receiver", "Re_InviteCall m_bStartMobileCall == true");
							}
						}

					} else if(AppSettings.m_strLocalCallTag[1] != null 
					  && AppSettings.m_strLocalCallTag[1].length() > 0
					   && AppSettings.m_bHandover == true) {
						Log.i("Receiver","20140530 clsCallCtr.Destroy() 3");
						
						Log.i("Receiver", "20140312 Reciever11 tag= " + AppSettings.m_strLocalCallTag[1]);

						if(Receiver.getInstance().engine() != null) {
							if(m_bStartMobileCall == false) {
							
								m_bWiFiState = true;
								String strOldNumber = PhoneanDbAdapter.m_strOldNumber;
								
								Log.i("Receiver", "20140312 Reciever1 Number========== " + strOldNumber + ", Call-ID"+ AppSettings.m_strCall_Id);
								Log.i("Receiver", "Handover iLocalSeq == " + AppSettings.m_iLocalSeq);

								if(strOldNumber != null && strOldNumber.length() > 0) {
								
									if (Receiver.getInstance().engine().StartReInviteCall(1, strOldNumber, false, AppSettings.m_strLocalCallTag[1], 
																   AppSettings.m_strRemoteCallTag, AppSettings.m_iLocalSeq,
																   AppSettings.m_strCall_Id) == false) {
										Log.e("Receiver", "Start ReInviteCall error");
	
									} 
								} else {
									Log.e("Receiver", "HandOver Fail.... Have no Number");
									Log.i("Receiver","20140530 clsCallCtr.Destroy() 3-1");

									CallStateEvent( 0,  "MSG_BACK");
									
									// This is to clear the call state which was belong to before Handover
									AppSettings.m_strLocalCallTag[0] = "";
									AppSettings.m_strLocalCallTag[1] = "";
									AppSettings.m_strRemoteCallTag = "";
									AppSettings.m_iLocalSeq = 0;
								      if(mAppSetting != null )
										 mAppSetting.SetSetting();
									  else
											Log.d("Receiver","@Re_InviteCall3 : mAppSetting == null\n");

								}
							}
						} 

					} else {
						Log.i("Receiver", "20140312 Reciever22 tag= " + AppSettings.m_strLocalCallTag );
					}
				} // end if(m_bHandoverCall == true) 
		   }
	}
	   
		public void WiFiDisconnet() {
			
			Log.d("Receiver","WiFiDisconnet: ");
			if(wm != null) {
						wm.disconnect();
						Log.i("Receiver", "20151111 wm.disconnect()");

			}
		}
		
		/**
		 * Closes and nulls the stack's socket for the configured transport (TLS, TCP or UDP), only
		 * in handover mode without LTE-only. A close error is logged and leaves the field set.
		 */
		public void socketclose( ) {
		 Log.i("Receiver", "20151215 socket close");
			
			if((AppSettings.m_bHandover == true) && (AppSettings.m_bLTEOnly == false)) {
				if(AppSettings.m_strTransport.equals("TLS")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsTlsSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsTlsSocket.close()");
						try {
							mSipStack.m_clsSipStack.m_clsTlsSocket.close();
							mSipStack.m_clsSipStack.m_clsTlsSocket = null;
						} catch (IOException e) {
							e.printStackTrace();	
						}
					}
				} else if(AppSettings.m_strTransport.equals("TCP")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsTcpSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsTcpSocket.close()");
						try {
							mSipStack.m_clsSipStack.m_clsTcpSocket.close();
							mSipStack.m_clsSipStack.m_clsTcpSocket = null;
						} catch (IOException e) {
							e.printStackTrace();	
						}
					}
				} else if(AppSettings.m_strTransport.equals("UDP")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsUdpSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsUdpSocket.close()");
						
						mSipStack.m_clsSipStack.m_clsUdpSocket.close();
						mSipStack.m_clsSipStack.m_clsUdpSocket = null;	
					}
				} 
				
			}
		}
		
		/**
		 * When a monitor runs: reset the RSSI history to 50, clear the mobile-call flag and stop
		 * the monitor. Without a monitor nothing changes.
		 */
		public void Stop_newThrd() {
			Log.i("Receiver", "jdoe 20140806 Stop_newThrd()");

			if(newThrd != null) {

				for(int i = 0; i <5; i++) 
				Receiver.getInstance().s_avg_lv[i] = 50;
				
				bWifi_Scan = false;
				m_bStartMobileCall = false;
				Log.i("Receiver", "IDLE m_bStartMobileCall 8 == false ");
				
				Log.i("Receiver", "bWifi_Scan = false; 00");
				WiFi_RSSI_Scan(false,getDefaultRSSI()); 
				return;

			}
		}
		// Wi-Fi RSSI monitoring
		public void WiFi_RSSI_Scan(boolean bEnable, final int iRssi) {
		
			Log.i("Receiver", "public void WiFi_RSSI_Scan(" + bEnable + ")");
		
		         // Stopping only lowers bWifi_Scan and drops the reference; the thread sees the
		         // flag after its current 300 ms cycle and exits.
		         if(!bEnable) {
					if (newThrd != null) {	
							bWifi_Scan = false;
							Log.i("Receiver", "bWifi_Scan = false; 5");
							newThrd = null;
					}
					Log.i("Receiver", "WiFi_RSSI_Scan return;");
					return;
				}
		         
				// Starting drops the old reference without lowering bWifi_Scan, so callers set
				// bWifi_Scan to true first, and an earlier thread keeps running until the flag
				// falls.
				if ( newThrd != null) {
					newThrd = null;
				}
				
				if( connectivity == null)
				connectivity = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivity != null){
					Log.i("Receiver", "WiFi_RSSI_Scan connectivity != null");

						NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if ( wm == null) {
							Log.i("Receiver", "WiFi_RSSI_Scan wm == null return");
							return;
						}
						
						// A monitor starts only while Wi-Fi is connected; otherwise newThrd stays
						// null.
						if (wm != null  && wifi.isConnected()) {

							wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						  newThrd = new Thread(new Runnable() {
				 
								public void run() {
							
									while(true) {

										WifiInfo wifiInfo = wm.getConnectionInfo();
										nRSSiValue = wifiInfo.getRssi();
										// getRssi gives negative dBm; negating makes larger values
										// weaker, so -72 dBm enters the average as 72.
										nRSSiValue = getWiFiRSSI(nRSSiValue*(-1));
										Log.i("Receiver", "nRSSiValue = " + nRSSiValue);
										
										try {
												Thread.sleep(300);
										} catch (InterruptedException e) {
												e.printStackTrace();
										}
										// VCC: a talking incoming call (slot 0 without the
										// outgoing flag, or slot 1) sends VCC_Scan once the
										// average reaches iRssi and stops. An outgoing call sends
										// VCC_Scan_WiFi whenever the average is at or below iRssi;
										// that command stops the monitor itself.
										if(AppSettings.m_bUseVCC) { //VCC Mode
											
											if((!bOutgoing && m_iCallState[0] == 3) || m_iCallState[1] == 3) { // IncommingCall.
												
												if(nRSSiValue >= iRssi) { 
													Log.i("Receiver","nRSSiValue(" + nRSSiValue + ") >= iRssi("+iRssi+")");  
													sendMessage("VCC_Scan", "");
													bWifi_Scan = false;   
													Log.i("Receiver", "bWifi_Scan = false; 6");
													break;
												}
											} else { // OutGoing Call
												
												if(bOutgoing == true) {
													
													if (!AppSettings.m_bVCC_3GOnly) {
														
														if( nRSSiValue <= iRssi) {
															sendMessage("VCC_Scan_WiFi", "");
														}
													}
												}
											}
										}else {

											//HandOver Wi-Fi Monitering
											 if( AppSettings.m_bHandover) { 
												 // Handover: a weak average (at or above iRssi) sends
												 // Handover_Scan and stops, but only while no slot is
												 // on local or remote hold; on hold the monitor keeps
												 // sampling.
												 if(nRSSiValue >= iRssi && Receiver.getInstance().engine() != null) {
														Log.i("Receiver", "20150609 Hold 0" + Receiver.getInstance().engine().m_bLocalHold[0] 
																+ ", Hold 1 " + Receiver.getInstance().engine().m_bLocalHold[1]
																+ ", Hold 2 " + Receiver.getInstance().engine().m_bRemoteHold[0]
																+ ", Hold 3 " + Receiver.getInstance().engine().m_bRemoteHold[1]);
													 if(!Receiver.getInstance().engine().m_bLocalHold[0] 
															&& !Receiver.getInstance().engine().m_bRemoteHold[0]
															 && !Receiver.getInstance().engine().m_bLocalHold[1] 
															&& !Receiver.getInstance().engine().m_bRemoteHold[1]) {
														 Log.i("Receiver", "nRSSiValue >= iRssi");
														 sendMessage("Handover_Scan", "");
														 bWifi_Scan = false;   
														 Log.i("Receiver", "bWifi_Scan = false; 7");
														 break;
													 } else {
														 Log.i("Receiver", "20150609 Hold 0" + Receiver.this.getState(0) 
																 					+ ", Hold 1 " + Receiver.this.getState(1));
													} 
												 }
											 }
										}
										

										// The loop ends whenever another path lowers bWifi_Scan.
										if(!bWifi_Scan) {
											break;
										}
									}
									// Clearing the field on exit marks the monitor as stopped for
									// the newThrd checks elsewhere.
									newThrd = null;
								}
					  	  });
							newThrd.start();
						}
				} 
		} // end WiFi_RSSI_Scan
}
