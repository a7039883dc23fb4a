/*
 * Drives the in-call screen for up to two simultaneous calls and keeps its views in step with call
 * state held in the Receiver singleton. Button clicks, menu choices, timers and CallStateEvent
 * callbacks mostly post codes to mHandler. Its cases run on the main thread and usually end in
 * CheckCallState, which refreshes both slots, writes each call to DatabaseManager and starts
 * duration and quality tracking. Engine calls that may block (answer, reject, dial, close) run on
 * short worker threads and write results back into Receiver fields. onCreate registers this screen
 * with Receiver; Destroy unregisters it and releases tones and timers once no call remains or a
 * hang-up was counted.
 */
package com.pelrolix.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.PageAudioSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;
import com.prinelio.gips.Qos_parameter;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

// Call screen activity: the dialer panel, the back-press handling, and the per-call
// slide-down panels that show caller and state text.
/**
 * Call control screen. Its message handler drives call hold, mute, speaker and
 * related call-screen updates.
 *
 * Call screen for up to two lines, index 0 and 1; every per-line array here is indexed the same
 * way. It also receives call state changes through CallStateEvent.
 *
 * This is the call screen for two call slots, indexed 0 and 1. Every slot array here and in
 * Receiver is read with that index.
 */
public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent
{
    /**
     * Set to the newest instance in onCreate and returned by getContext. CheckSpeaker and
     * CheckRecord read their toast strings through it, so it must be assigned before either runs.
     * Being static, it keeps pointing at the last created screen even after that screen is gone.
     */
    private static Context mContext;
    private final String TAG = "PageCallControl";

    /**
     * Context menu item ids. onCreateContextMenu and the two status-image menu listeners add items
     * with the literal values 2 to 8, and applyContextMenuChoice switches on those same literals,
     * so any change here must be made in all three places. Items 2 to 4 come from the transfer
     * button's menu, 5 and 6 from slot 0's status image, and 7 and 8 from slot 1's.
     */
    private static final int MENU_TRANSFER_ID = 2;
    private static final int MENU_TRANSFERIMMEDIATE_ID = 3;
    private static final int MENU_CONFERENCECALL_ID = 4;
    private static final int MENU_CLOSE_ID0 = 5;
    private static final int MENU_HOLD_ID0 = 6;
    private static final int MENU_CLOSE_ID1 = 7;
    private static final int MENU_HOLD_ID1 = 8;

    /**
     * Menu.FIRST is 1, so this is 92. applyMenuChoice matches the literal 92 and also passes it as
     * the request code when it opens the audio settings page.
     */
    public final int MENU_SETTING_ID = Menu.FIRST + 91;

    /**
     * Codes for mHandler. Many posts elsewhere use the raw numbers instead of these names: 3003
     * for MSG_BACK, 3013 for MSG_UPDATE_CALLERINFO, 3014 for MSG_DISMISS_KEYGUARD, and 3017 to
     * 3019 for the button re-enables. A renumbering must update those literals as well.
     */
    final int MSG_ANSWER = 3001;
    final int MSG_ANSWER_SPEAKER = 3002;
    final int MSG_BACK = 3003;
    final int MSG_TICK = 3004;
    final int MSG_SPEAKER = 3005;
    final int MSG_HOLDCHECK_MEDIAACTIVE = 3006;
    final int MSG_HOLDCHECK_MEDIALOCALHOLD = 3007;
    final int MSG_HOLDCHECK_MEDIAREMOTEHOLD = 3008;
    final int MSG_HOLDCHECK_MEDIANONE = 3009;
    final int MSG_CALL_STOPPED = 3010;
    final int MSG_HANDLEHOLD0 = 3011;
    final int MSG_HANDLEHOLD1 = 3012;
    final int MSG_UPDATE_CALLERINFO = 3013;
    final int MSG_DISMISS_KEYGUARD = 3014;
    final int MSG_MICMUTECHECK = 3015;
    final int MSG_ENABLESENDCHECK = 3016;
    final int MSG_ENABLETRANSFERBUTTON = 3017;
    final int MSG_ENABLEHNAGUPBUTTON = 3018;
    final int MSG_ENABLEDIALBUTTON = 3019;
    final int MSG_MUTE = 3020;
    final int MSG_HOLDCHECK_MEDIAHOLD = 3021;

    /**
     * The literal 12000 is what screenOff writes to the system screen-off timeout. screenOff also
     * compares against it when deciding whether a saved value is missing.
     */
    final int SCREEN_OFF_TIMEOUT = 12000;

    /**
     * Set false in onCreate. While it is false, the idle branch of CheckCallState writes the
     * ended-call text and hides controls, and UpdateSlideDown fills a slot's panel.
     */
    private boolean m_bTobeClose = false;    
    /**
     * Mirrors whether the keypad panel (groupDialer) is open. ShowDialer, callTransfer and its
     * siblings set it; HideDialer and the dial button clear it. The in-call branch of
     * CheckCallState resyncs it from the panel's visibility.
     */
    private boolean m_bDialer = false;
    /**
     * Current microphone mute flag for this screen, kept alongside Receiver.m_bMuteMode. The mic
     * button passes it to CheckMic, which treats false as mute now and true as unmute now, so each
     * click flips it.
     */
    private boolean m_bMicMute = false;
    /**
     * Local speaker flag that CheckSpeaker toggles. CheckCallState overwrites it from
     * Receiver.m_bSpeakerMode on every refresh, so the Receiver field is the one that survives a
     * recreated screen.
     */
    private boolean m_bSpeaker = false;
    /**
     * Local recording flag, overwritten from Receiver.m_bRecordMode on each CheckCallState
     * refresh. CheckHold and holdCallCheck stop recording when it is set, and CheckRecord refuses
     * to start while a slot is held.
     */
    private boolean m_bRecord = false;
    /**
     * Slot 1's call state as last seen by CheckCallState, forced to 0 while a hang-up is counted.
     * The long-press menu on slot 1's status image only offers items when it equals 3.
     */
    private int anotherCallState;
    private EditText mEditTextDigits;
    private ImageButton m_btnDelete;
    private View button;

    boolean enabled;
    long enabletime;
    
    /**
     * Filled for slot 0 only, from Receiver in onCreate, and only logged. The per-slot panels read
     * names from Receiver directly.
     */
    private String[] mDisplayName = { "", "" };
    private String[] mCaller = { "", "" };
    private String[] mCallee = { "", "" };  
    /**
     * Per-slot views looked up once in onCreate. Index 0 uses the layout ids ending in 1 and index
     * 1 those ending in 2, matching the call slot index used by Receiver's arrays.
     */
    private TextView[] m_tvCallState = new TextView[2];
    public ImageView[] m_imageCallState = new ImageView[2];
    private Chronometer[] m_tvDuration = new Chronometer[2];
    private TextView[] m_tvCallerFirst = new TextView[2];
    private TextView[] m_tvCallerSecond = new TextView[2];
    public ImageView[] m_imageQoS = new ImageView[2];
    
    /**
     * Static, so shared across instances. Each onCreate reassigns them to the new layout, so code
     * from an older instance that still runs (handler messages, timers) acts on the newest
     * screen's buttons.
     */
    public static Button m_btnDialer;
    public static Button m_btnDial2;
    public static Button m_btnMicMute;
    public static Button m_btnSpeaker;
    public static Button m_btnRecord;
    /**
     * The two slide-down panels: slot 0 in t1 and slot 1 in t2. UpdateSlideDown shows them, and
     * the CallStopped case hides one when the other call continues. ChangeSlideDownSize looks both
     * up again before choosing between the one- and two-column layout.
     */
    public static LinearLayout t1;
    public static LinearLayout t2;
    /**
     * The hold state the screen wants for each slot. CheckHold and holdCallCheck compare it with
     * the engine's m_bLocalHold and send a request only when they differ. holdCall writes the
     * requested value back after the engine accepts it.
     */
    public boolean[] m_bHold = new boolean[2];
    /**
     * m_btnHold is the clickable hold area and m_btnHold2 the labelled button inside it. The click
     * handlers read m_btnHold2's text (hold versus hold1) together with m_bHold to decide the next
     * action, so setHold, which changes both, must run whenever m_bHold changes.
     */
    public View[] m_btnHold = new View[2];
    public Button[] m_btnHold2 = new Button[2];
    /**
     * Per-slot mute and recording indicator images, display only. CheckMic, CheckRecord and
     * CheckCallState show or hide them.
     */
    public ImageView[] m_btnMuteView = new ImageView[2];
    public ImageView[] m_btnRecordView = new ImageView[2];

    /**
     * Call-log type per slot, -1 until UpdateSlideDown classifies the call: 2 when a callee is
     * known, otherwise 4 if the hang-up button already flagged a reject, else 3. The in-call
     * branch turns 3 or 4 into 1 once a caller is known. The idle branch picks its updateCalls
     * arguments from this value.
     */
    private int[] m_iInOutType = { -1, -1 };
    /**
     * Selects what makeCall does with the typed number: 2 places a new call for a consult
     * transfer, 3 transfers immediately, 4 starts a conference. The dialer button sets -1; for
     * that value makeCall does nothing and playTone sends DTMF. It starts at 2 until a menu choice
     * or the dialer button changes it.
     */
    private int m_iTransferType = 2;
    /**
     * Watchdog started in onCreate. CheckCallState cancels and clears it as soon as a slot reaches
     * state 3, and Destroy cancels it too. Because it is static, a new instance's StartOpenTimer
     * also cancels a timer left by an earlier one.
     */
    public static CountDownTimer m_cOpenTimer = null;
    /**
     * Five-second timer started by the idle branch of CheckCallState once both slots are free. It
     * is cancelled by StartCloseTimer before a restart and by Destroy.
     */
    private static CountDownTimer m_cCloseTimer = null;
    
    private View m_btnDial;
    private View m_btnCancel;
    private View m_btnHangUp;
    private View m_btnTransfer;
    

    private static boolean m_bEnableSendChecked = false;
    
    /**
     * These are static and indexed by slot (0 or 1), so they outlive this activity instance. Each slot
     * is reset to false once its call id becomes -1.
     *
     * This is shared across instances and indexed by call slot, 0 or 1.
     */
    public static boolean[] bCheckRejectCall = new boolean[2];
    
    // previous screen-off timeout, 0 when not overridden
    int oldtimeout = 0;
    
    // Hashmaps to map a view ID to a keypad display character,
    // a view ID to a dialer field key press, and a character to a DTMF tone
    private static final HashMap<Integer, Character> mDialMap = new HashMap<>();
    /**
     * The three maps are static and are refilled on every initDialScreen call: in onCreate, from
     * the dialer button and on each keypad click. put replaces equal keys, so the maps keep 13, 13
     * and 12 entries.
     */
    private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<>();
    private static final HashMap<Character, Integer> mToneMap = new HashMap<>();
    

    /**
     * Tick counters for the open and close timers, reset to 0 by StartOpenTimer and
     * StartCloseTimer. Only m_iOpenTimer changes behaviour: the open timer acts differently from
     * its second tick and from its fourth tick.
     */
    private int m_iOpenTimer = 0;
    private int m_iCloseTimer = 0;
    
    /**
     * readHeadsetState declares its own local copies of both paths rather than reading these
     * constants.
     */
    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";

    /**
     * Fetched lazily by CheckSpeaker and dispatchKeyEvent on first use, then kept for the life of
     * the screen.
     */
    public AudioManager Audiomanager = null;

    private static final String HEADSET_NAME_PATH = "sys/class/switch/h2w/name";

    /**
     * Stops the local tone generator when a STOP_TONE message arrives. It takes mToneGeneratorLock
     * because onCreate creates mToneGenerator and Destroy releases and nulls it under the same
     * lock. The null check covers a stop that arrives after that release or after creation failed.
     */
    Handler mToneStopper = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: msg=" + msg.what);

            switch (msg.what) {
                case STOP_TONE:
                    synchronized (mToneGeneratorLock) {
                        if (mToneGenerator == null) {
                            Log.w(TAG, "mToneStopper: mToneGenerator == null");
                        } else {
                            mToneGenerator.stopTone();
                        }
                    }
                    break;
            }
        }
    };
    
    /**
     * Destroy removes queued messages with the literal 1, which is this value, before it releases
     * the generator.
     */
    private static final int STOP_TONE = 1;

    private static final int TONE_RELATIVE_VOLUME = 200;

    /**
     * Last RTCP statistics string. Every QoS polling thread writes it, and the runnables they post
     * to the UI thread read it for logging. With two slots polling, a log entry can show the other
     * slot's string.
     */
    public String callstat = new String();

    /**
     * Created in onCreate and released in Destroy. All access is under mToneGeneratorLock because
     * mToneStopper also reaches it from the handler.
     */
    private ToneGenerator mToneGenerator;

    private Object mToneGeneratorLock = new Object();

    /**
     * Tone generator owned by the onResume ticker thread. It is created there when the system
     * DTMF-tone setting is on, released when that thread exits, and also released by Destroy.
     */
    ToneGenerator tg = null;

    /**
     * Last values read by readHeadsetState: the switch state parsed as an integer and the trimmed
     * switch name.
     */
    private int newState = 0;

    private String newName = null;

    /**
     * Per-slot elapsedRealtime stamp that stopTimer records when neither slot is in call.
     * startTimer compares it with the chronometer base to tell a call that was already being timed
     * (a handover) from a new one. stopTimer first resets it to 0.
     */
    private long[] updateTime = new long[2];

    /**
     * The onResume thread loops while running is true. onPause clears it, interrupts the thread
     * and drops th, so the next onResume starts a fresh one.
     */
    boolean running;

    Thread th;

    /**
     * One RTCP polling thread per slot. QoS starts a new one only after the previous thread for
     * that slot has ended.
     */
    private Thread[] m_thQoS = new Thread[2];

    /**
     * Slot 0's call state as last seen by CheckCallState, 0 while a hang-up is counted. Slot 0's
     * status-image menu only offers items when it equals 3.
     */
    private int myCallState;

    /**
     * Runs on the main thread, so view changes requested from callbacks, timers and worker threads
     * are funnelled here. arg1 carries the slot index for the hold and media cases, and otherwise
     * the type passed to setStateEvent. sendHandleMessage drops queued messages with the same code
     * before posting.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int iType = msg.arg1;
            Log.d(TAG, "handleMessage: msg=" + msg.what + ", iType=" + iType);

            switch (msg.what) {
                case MSG_HANDLEHOLD0:
                    // Posted by CheckHold after its delay. It sends the engine whatever m_bHold
                    // holds when the message runs, not what it held when the message was posted.
                    holdCall(0, m_bHold[0]);
                    break;
                case MSG_HANDLEHOLD1:
                    holdCall(1, m_bHold[1]);
                    break;
                case MSG_ANSWER_SPEAKER:
                    // Auto-answer for broadcast calls, only while slot 0 is ringing (state 1).
                    // Unlike answerCall, it answers on the main thread; it then posts MSG_SPEAKER
                    // at once so the answered call uses the loudspeaker.
                    if (Receiver.getInstance().m_iCallState[0] == 1) {
                        Receiver.getInstance().stopRingtone();
                        Receiver.getInstance().engine().answerCall();
                        sendHandleMessage(MSG_SPEAKER, 0, 0);
                    }
                    break;
                case MSG_ANSWER:
                    Log.v(TAG,"acme AnswerCall handleMessage MSG_ANSWER");
                    // 1: incoming call state
                    if (Receiver.getInstance().m_iCallState[0] == 1) { 
                    	Log.i(TAG,"acme AnswerCall  UA_STATE_INCOMING_CALL");                  	
                        answerCall();                    	                    	
                    }                    
                    break;
                case MSG_BACK:
                    Log.v(TAG, "handleMessage(MSG_BACK)");
                    // moveBack runs onStop. When neither slot id is 0, onStop finishes the screen
                    // if both ids are -1 and runs Destroy. Clearing queued MSG_BACK afterwards
                    // stops a second copy from repeating that work.
                    moveBack();
                    PageCallControl.this.mHandler.removeMessages(MSG_BACK);
                    break;
                case MSG_SPEAKER:
                    Log.v(TAG, "MSG_SPEAKER MSG_SPEAKER = " + iType);                    
                    // m_bSpeaker is cleared before CheckSpeaker runs, so CheckSpeaker always
                    // switches the speaker on for this message.
                    m_bSpeaker = false;
                    CheckSpeaker();
                    break;
                case MSG_HOLDCHECK_MEDIAHOLD:
                    // setStateEvent posts MediaHold with arg1 0, so this path re-checks slot 0
                    // only. It passes slot 0's current m_bHold as the requested state.
                    holdCallCheck(iType, m_bHold[iType]);
                    break;
                case MSG_HOLDCHECK_MEDIALOCALHOLD:
                    // A local hold event marks both slots held, whichever slot it came from.
                    // CheckHold with delay 0 sends any request still needed at once and skips
                    // slots whose engine hold already matches. The caller info is refreshed one
                    // second later.
                    m_bHold[0] = true;
                    setHold(0, m_bHold[0]);
                    CheckHold(0, 0);
                    m_bHold[1] = true;
                    setHold(1, m_bHold[1]);
                    CheckHold(1, 0);
                    sendHandleMessage(MSG_UPDATE_CALLERINFO, 1000, 0);
                    break;
                case MSG_HOLDCHECK_MEDIAREMOTEHOLD:
                    // While the far end holds the call, transfer and the keypad button are
                    // disabled. CheckCallState then paints the holding text and disables the hold
                    // button of any slot this side did not hold.
                    m_btnTransfer.setEnabled(false);
                    m_btnDialer.setEnabled(false);
                    Log.i(TAG, "m_btnDialer.setEnabled(false) 4");
                    CheckCallState(false);
                    break;
                case MSG_HOLDCHECK_MEDIAACTIVE:
                    // Media resumed on slot arg1: the slot is shown as not held, transfer is
                    // re-enabled and the keypad panel is closed.
                    m_bHold[iType] = false;
                    setHold(iType, m_bHold[iType]);
                    m_btnTransfer.setEnabled(true);
                    CheckCallState(false);
                    HideDialer();
                    
                    // WiFi is dropped only when all five hold: the call is marked as handed over,
                    // handover is enabled, the mode is not LTE-only, mobile data is allowed, and
                    // Receiver reports the mobile check as passing.
                    if(Receiver.getInstance().m_bHandoverCall && AppSettings.m_bHandover && !AppSettings.m_bLTEOnly && AppSettings.m_bUseMobile && Receiver.getInstance().getMobileCheck())
                    {
                    	Receiver.getInstance().WiFiDisconnet();
                    	Log.i(TAG,"20151111 WiFiDisconnect");
                    }
                    break;
                case MSG_HOLDCHECK_MEDIANONE:
                    // Media ended on slot arg1. If the other slot is in call and still held by
                    // this side (label shows hold1), it is released here with holdCallCheck, so
                    // the remaining call resumes without a click.
                    m_bHold[iType] = false;
                    Log.i(TAG, "jdoe 20131216 iType = " + iType);
                    setHold(iType, m_bHold[iType]);
                    // Release the other call if it is still held (state 3)
                    if (iType == 0) {
                        if (Receiver.getInstance().getStateMode(1) == 3
                                && m_btnHold2[1].getText().equals(getString(R.string.hold1))
                                && m_bHold[1]) {
                            Log.i(TAG, "jdoe 20131216 hold to release [0]");
                            m_bHold[1] = false;
                            m_btnHold[1].setBackgroundResource(R.drawable.btn_hold_xml);
                            m_btnHold2[1].setText(R.string.hold);
                            m_btnHold2[1].setTextColor(Color.parseColor("#FFFFFF"));
                            m_btnHold2[1]
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
                            m_imageCallState[1]
                                    .setImageResource(R.drawable.picture_dialing_connected);
                            holdCallCheck(1, false);
                        }
                    } else if (iType == 1) {
                        if (Receiver.getInstance().getStateMode(0) == 3
                                && m_btnHold2[0].getText().equals(getString(R.string.hold1))
                                && m_bHold[0]) {
                            Log.i(TAG, "jdoe 20131216 hold to release [1]");
                            m_bHold[0] = false;
                            m_btnHold[0].setBackgroundResource(R.drawable.btn_hold_xml);
                            m_btnHold2[0].setText(R.string.hold);
                            m_btnHold2[0].setTextColor(Color.parseColor("#FFFFFF"));
                            m_btnHold2[0]
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
                            m_imageCallState[0]
                                    .setImageResource(R.drawable.picture_dialing_connected);
                            holdCallCheck(0, false);
                        }
                    }
                    CheckCallState(false);
                    break;
                case MSG_UPDATE_CALLERINFO:
                    CheckCallState(false);
                    break;
                case MSG_DISMISS_KEYGUARD:
                        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    m_btnTransfer.setEnabled(true);
                    break;
                case MSG_CALL_STOPPED:
                	Log.v(TAG, "playRingbackTone MSG_CALL_STOPPED = " + iType);
                	Log.i(TAG, "Receiver.getInstance().m_iCallID[1] == "+Receiver.getInstance().m_iCallID[1]);
                	Log.i(TAG, "Receiver.getInstance().m_iCallID[0] == "+Receiver.getInstance().m_iCallID[0]);
                	
                	// A slot stopped while the other still has a call id. After a 500 ms sleep,
                	// which blocks the main thread for that time, the stopped slot's panel is
                	// hidden and the sizes are recomputed for a single panel. If both ids are
                	// already -1, neither branch runs and the idle handling decides what shows.
                	if(iType == 0 && Receiver.getInstance().m_iCallID[1] > -1)
                	{
                		Log.i(TAG, "jdoe 20131220 t1.setVisibility(View.GONE)");
                		try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                		t1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
                		t1.setVisibility(View.GONE);
                		ChangeSlideDownSize();
                	}
                	if(iType == 1 && Receiver.getInstance().m_iCallID[0] > -1)
                	{
                		Log.i(TAG, "jdoe 20131220 t2.setVisibility(View.GONE)");
                		try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                		t2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
                		t2.setVisibility(View.GONE);
                		ChangeSlideDownSize();
                	}
                    break;
                case MSG_MICMUTECHECK:
                	Log.i(TAG, "is come in?");
                    // Toggles mute on every slot that has a call id by flipping m_bMicMute. Unlike
                    // CheckMic, it updates only the flags, the engine and, when unmuting, the
                    // button's selected state. The button text and the per-slot mute images are
                    // left as they were. With no media factory the handler returns and nothing
                    // changes.
                    if (Receiver.m_clsGipsFactory == null) {
                        return;
                    }
                    if (!m_bMicMute)
                    {
                        Log.v(TAG, "Acme_Debug MSG_MICMUTECHECK true");
                        m_bMicMute = true;
                        Receiver.getInstance().m_bMuteMode = true;
                        if (Receiver.getInstance().m_iCallID[0] > -1) {
                            Receiver.m_clsGipsFactory.MuteSend2(0, true);
                        }
                        if (Receiver.getInstance().m_iCallID[1] > -1) {
                            Receiver.m_clsGipsFactory.MuteSend2(1, true);
                        }
                    } else {
                    	
                        Log.v(TAG, "Acme_Debug MSG_MICMUTECHECK false");
                        m_btnMicMute.setSelected(false);
                        m_bMicMute = false;
                        Receiver.getInstance().m_bMuteMode = false;
                        if (Receiver.getInstance().m_iCallID[0] > -1) {
                            Receiver.m_clsGipsFactory.MuteSend2(0, false);
                        }
                        if (Receiver.getInstance().m_iCallID[1] > -1) {
                            Receiver.m_clsGipsFactory.MuteSend2(1, false);
                        }
                    }                    
                    break;
                case MSG_ENABLESENDCHECK:
                    Log.v(TAG, "Acme_Debug MSG_ENABLESENDCHECK");
                    if (Receiver.m_clsGipsFactory == null) {
                        return;
                    }
                    // Restarts sending on each slot that has a call id and whose factory flag
                    // m_bEnableSend is set. Slots with the flag clear are not touched.
                    if (Receiver.getInstance().m_iCallID[0] > -1) {
                        if (Receiver.m_clsGipsFactory.m_bEnableSend[0]) {
                            Receiver.m_clsGipsFactory.StartSend(0);
                        }
                    }
                    if (Receiver.getInstance().m_iCallID[1] > -1) {
                        if (Receiver.m_clsGipsFactory.m_bEnableSend[1]) {
                            Receiver.m_clsGipsFactory.StartSend(1);
                        }
                    }
                    break;
                // These three cases re-enable a button 1 s after its click disabled it, so a
                // double tap cannot fire the action twice.
                case MSG_ENABLETRANSFERBUTTON:
                    m_btnTransfer.setEnabled(true);
                    break;
                case MSG_ENABLEHNAGUPBUTTON:
                    m_btnHangUp.setEnabled(true);
                    break;
                case MSG_ENABLEDIALBUTTON:
                    m_btnDial.setEnabled(true);
                    break;
            }
        }
    };
    

    
    /**
     * Checked by playTone. The onResume thread reads the system DTMF setting into a local variable
     * of the same name, so that setting only decides whether tg is created, and this field keeps
     * its initial true.
     */
    private boolean mDTMFToneEnabled = true;

    /**
     * Layout orientation used by ChangeSlideDownSize. 0 stacks the caller info and buttons
     * vertically and shows the hints; 1 lays them out horizontally, hides the hints and forces the
     * two-column sizes.
     */
    private int mOri = 0;


    /**
     * Builds the screen in a fixed order: register with Receiver, make the window fullscreen,
     * inflate the layout, look up views, set the initial enabled and visible states, and attach
     * listeners. It then sets up the keypad, the screen timeout, the tone generator and the
     * watchdog. Views must exist before any listener or timer touches them; CheckCallState later
     * brings the initial states in line with the real call states.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PageCallControl","onCreate: ");
        
        
        // Registering first means call-state events raised while the screen builds are delivered
        // here. Most of them are only posted to mHandler and run after onCreate returns, when the
        // views exist.
        Receiver.getInstance().defineCallStateEvent(this);
		
		Window win= getWindow();  
		{  
		  win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		}
		
		mDisplayName[0] = Receiver.getInstance().m_strDisplayName[0];
		mCaller[0] = Receiver.getInstance().m_strCaller[0];
		mCallee[0] = Receiver.getInstance().m_strCallee[0];
		
		// Must come before every findViewById below. The window flags after it let the call screen
		// appear over the lock screen and switch the display on.
		setContentView(R.layout.callcontrol); 

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		Log.v("PageCallControl", "call_id=" + Receiver.getInstance().m_iCallID[0]
				+",caller="+ mCaller
				+",callee="+ mCallee);

		m_btnTransfer = findViewById(R.id.btnCallTransfer);
		m_btnDial = findViewById(R.id.btnCallAccept);
		m_btnDial2 = (Button)findViewById(R.id.btnCallAccept2);
		m_btnHangUp = findViewById(R.id.btnCancelHangup);
		m_btnCancel = findViewById(R.id.btnCallCancel);
		// Transfer and cancel start hidden, and dial, transfer and cancel start disabled.
		// CheckCallState enables what the current state allows, and MSG_DISMISS_KEYGUARD enables
		// transfer after 1.5 s.
		m_btnTransfer.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.GONE);
		m_btnDial.setEnabled(false);
		m_btnTransfer.setEnabled(false);
		m_btnCancel.setEnabled(false);

		m_btnDialer = (Button)findViewById(R.id.btnCallDialer);
		m_btnMicMute =  (Button)findViewById(R.id.btnMic);
		m_btnSpeaker =  (Button)findViewById(R.id.btnCallSpeaker);
		m_btnRecord =  (Button)findViewById(R.id.btnCallRecording);
		// Speaker and record stay disabled until the outgoing or in-call branch of CheckCallState
		// enables them.
		m_btnSpeaker.setEnabled(false);
		m_btnRecord.setEnabled(false);
		
		m_btnDelete = (ImageButton)findViewById(R.id.dialdel_button);
		
		m_tvCallState[0] = (TextView)findViewById(R.id.callStatus1);
		m_imageCallState[0] = (ImageView)findViewById(R.id.callStatus_Image1);
		m_tvDuration[0] = (Chronometer)findViewById(R.id.callduration1);
		m_imageQoS[0] = (ImageView)findViewById(R.id.packet_lost_Image1);
		m_tvCallerFirst[0] = (TextView)findViewById(R.id.callerInfoFirst1);
		m_tvCallerSecond[0] = (TextView)findViewById(R.id.callerInfoSecond1);
		m_btnHold2[0] = (Button)findViewById(R.id.btn_hold1);
		m_btnHold[0] = findViewById(R.id.btn_hold1_1);
		m_btnHold[1] = findViewById(R.id.btn_hold2_2);
		m_btnMuteView[0] = (ImageView)findViewById(R.id.pic_mute1);
		m_btnRecordView[0] = (ImageView)findViewById(R.id.pic_recording1);
		
		m_tvCallState[1] = (TextView)findViewById(R.id.callStatus2);
		m_imageCallState[1] = (ImageView)findViewById(R.id.callStatus_Image2);
		m_tvDuration[1] = (Chronometer)findViewById(R.id.callduration2);
		m_imageQoS[1] = (ImageView)findViewById(R.id.packet_lost_Image2);
		m_tvCallerFirst[1] = (TextView)findViewById(R.id.callerInfoFirst2);
		m_tvCallerSecond[1] = (TextView)findViewById(R.id.callerInfoSecond2);
		m_btnHold2[1] = (Button)findViewById(R.id.btn_hold2);
		m_btnMuteView[1] = (ImageView)findViewById(R.id.pic_mute2);
		m_btnRecordView[1] = (ImageView)findViewById(R.id.pic_recording2);
	
		// The mute and record indicator images are display only, so they start disabled and are
		// later shown or hidden by CheckMic, CheckRecord and CheckCallState.
		m_btnMuteView[0].setEnabled(false);
		m_btnMuteView[1].setEnabled(false);
		
		m_btnRecordView[0].setEnabled(false);
		m_btnRecordView[1].setEnabled(false);
		
		t1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
		t2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
		
		// A slot without a call starts with mEstablished 0, so startTimer later picks a new base
		// instead of reusing one left by an ended call.
		if (Receiver.getInstance().m_iCallID[0] == -1) {
			Receiver.getInstance().mEstablished[0]=0;
		}
		
		if (Receiver.getInstance().m_iCallID[1] == -1) {
			Receiver.getInstance().mEstablished[1]=0;
		}
		Log.i("PageCallControl","mEstablished = 0, 0");
		// Long-press menu for slot 0's status image, offered only while myCallState is 3. Item 5
		// ends the call and item 6 toggles hold. Item 6 gets the release text (hold1) when this
		// side or the far end holds the call, and the hold text otherwise.
		m_imageCallState[0].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
		    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		        Log.d("PageCallControl","myCallState = "+ myCallState);
		        if (myCallState == 3) {
		        	if (Build.VERSION.SDK_INT <= 23){
		        		menu.setHeaderTitle(R.string.selectWork);
		        	}
		        	
		        	menu.add(0, 5, 0, R.string.cancel_hangup);
		        	
		        	boolean bIsChecked = m_bHold[0];
		    		Log.d("PageCallControl","m_imageCallState[0]: bIsChecked: "+bIsChecked);
		        	
		    		if (bIsChecked) {
		    			menu.add(0, 6, 0, R.string.hold1);
		    		} else if (Receiver.getInstance().engine().m_bRemoteHold[0]) {
			        	menu.add(0, 6, 0, R.string.hold1);
			        } else {
			        	menu.add(0, 6, 0, R.string.hold);
			        }
		        }
		    }
		});
		
		// Same menu for slot 1, with items 7 (end) and 8 (hold), gated on anotherCallState.
		m_imageCallState[1].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
		    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		        Log.d("PageCallControl","anotherCallState = "+ anotherCallState);
		        if (anotherCallState == 3) {
		        	if (Build.VERSION.SDK_INT <= 23){
		        		menu.setHeaderTitle(R.string.selectWork);
		        	}
		        	menu.add(0, 7, 0, R.string.cancel_hangup);
		        	
		        	boolean bIsChecked = m_bHold[1];
		    		Log.d("PageCallControl","m_imageCallState[1]: bIsChecked: "+bIsChecked);
		    		
		        	if (bIsChecked) {
		    			menu.add(0, 8, 0, R.string.hold1);
		    		} else if (Receiver.getInstance().engine().m_bRemoteHold[1]) {
			        	menu.add(0, 8, 0, R.string.hold1);
			        } else {
			        	menu.add(0, 8, 0, R.string.hold);
			        }
		        }
		    }
		});
		

		// The dial button has two roles. With any slot in call (state 3), it places the typed
		// number for the pending transfer or conference through makeCall. Otherwise it acts on the
		// ringing call: it forwards the call to the typed number, or answers it when nothing is
		// typed.
		m_btnDial.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
				Log.v("PageCallControl", "Acmetel1 onClick forwardCall ");
				
				if ((Receiver.getInstance().m_iCallState[0] ==3) || (Receiver.getInstance().m_iCallState[1] ==3)){
					m_btnDial.setEnabled(false);
			    	// 3019 is MSG_ENABLEDIALBUTTON, so the button comes back 1 s later even if
			    	// nothing was dialled.
			    	sendHandleMessage(3019, 1000, 0);
					// An empty entry or the user's own id is refused with a toast, and no call is
					// made.
					if (mEditTextDigits.getText().toString().length()> 0 && !AppSettings.m_strUserId.equals(mEditTextDigits.getText().toString())) {
						m_btnHangUp.setEnabled(false);
						makeCall();
						
						LinearLayout groupDialer = (LinearLayout) findViewById(R.id.groupDialer);
						groupDialer.setVisibility(View.GONE);
						m_btnDialer.setSelected(false);
						m_bDialer = false;
						// After dialling, the keypad closes, the dial button hides and cancel
						// appears so the new outgoing call can be abandoned. Hang-up stays
						// disabled until the in-call branch of CheckCallState enables it again.
						m_btnDial.setVisibility(View.GONE);
						m_btnCancel.setEnabled(false);
						m_btnCancel.setVisibility(View.VISIBLE);
						m_btnCancel.setEnabled(true);
					}else{
						Receiver.getInstance().displayToast(R.string.notacceptablehere, Toast.LENGTH_LONG);
					}
				}
				else {
					Log.i("PageCallControl","devA mEditTextDigits = "+mEditTextDigits.getText().toString());
					if (mEditTextDigits.getText().toString().length()> 0) {
							// Forwards the ringing call to the typed number; the dial button stays
							// enabled.
							Receiver.getInstance().engine().forwardCall(mEditTextDigits.getText().toString());
					} else {
						// Nothing typed, so the ringing call is answered. Dial and hang-up are
						// disabled first so the answer cannot be sent twice.
						m_btnDial.setEnabled(false);
						m_btnHangUp.setEnabled(false);
						
						answerCall();
					}
				}
			}
		});

		
		// 3017 is MSG_ENABLETRANSFERBUTTON, so the button returns after 1 s. A plain click starts
		// a consult transfer; in conference mode it only shows a toast.
		m_btnTransfer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("PageCallControl","m_btnTransfer: onClick: ");
				m_btnTransfer.setEnabled(false);
					sendHandleMessage(3017, 1000, 0);
					if (!Receiver.getInstance().engine().m_bConferenceMode) {
						callTransfer();
					} else {
						Receiver.getInstance().displayToast(R.string.notacceptablehere, Toast.LENGTH_LONG);
					}
			}
		});
		
	    // A long press opens the menu built in onCreateContextMenu. The long-click listener
	    // returns false, so the press is not consumed and the menu still appears.
	    registerForContextMenu(m_btnTransfer);
		
		m_btnTransfer.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				Log.d("PageCallControl","m_btnTransfer: onLongClick: ");
                return false;
			}
			
		});
		
		// Abandons each slot whose state is not 3, which covers the second call placed from the
		// dial button, then hides itself.
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v("PageCallControl","m_btnCancel: onClick: ");

		        int nStatus = Receiver.getInstance().getStateMode(0);
		    	
		        if (nStatus!=3) {
		        	Receiver.getInstance().stopCancelCall(0);
		        }

		        nStatus = Receiver.getInstance().getStateMode(1);
		        if (nStatus!=3) {
		        	Receiver.getInstance().stopCancelCall(1);
		        }
		        m_btnCancel.setVisibility(View.GONE);
		        m_btnCancel.setEnabled(false);
			}
		});


		// Hang-up is disabled at once and re-enabled 1 s later by 3018 (MSG_ENABLEHNAGUPBUTTON).
		// With the keypad open, it only closes the keypad. Otherwise it flags ringing slots as
		// rejected, refuses while a locally held call would be left on its own, then ends the
		// calls through rejectCall.
		m_btnHangUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Log.d("PageCallControl","m_btnHangUp: onClick: ");
				
				m_btnHangUp.setEnabled(false);
				sendHandleMessage(3018, 1000, 0);
				
				LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
				if (tl.isShown()){
					Log.i("PageCallControl","devA Hide Dialer");
					
					HideDialer();
				}
				else
				{
		            int nCallStates[] = {Receiver.getInstance().getStateMode(0), Receiver.getInstance().getStateMode(1)};
		            
		    		Log.d("PageCallControl","m_btnHangUp: nCallStates[0]="+nCallStates[0]);
		            Log.d("PageCallControl","m_btnHangUp: nCallStates[1]="+nCallStates[1]);
		            
		            // A slot in state 1 is flagged as rejected, so its call-log row becomes type
		            // 4. States 0 and 2 keep the flag as it was, and any other state clears it.
		            switch (nCallStates[0]) {
					case 1:
						bCheckRejectCall[0] = true;
						break;
					case 2:
						break;
					case 0:
						break;
					default:
						bCheckRejectCall[0] = false;
						break;
					}
		            
		            switch (nCallStates[1]) {
					case 1:
						bCheckRejectCall[1] = true;
						break;
					case 2:
						break;
					case 0:
						break;
					default:
						bCheckRejectCall[1] = false;
						break;
					}
		            if (Receiver.getInstance().engine() != null) {
		            	boolean bRecjectFlag;
		            	
			  			 // Hang-up is refused while slot 0 is held by this side and slot 1 is not
			  			 // in call. Example: slot 0 held and slot 1 idle (0) shows Releasetostop
			  			 // and returns; with slot 1 in call (3) the flag is false and the hang-up
			  			 // continues.
			  			 if (Receiver.getInstance().engine().m_bLocalHold[0] && m_bHold[0])
							  {
				  				 int nCallState = Receiver.getInstance().getStateMode(1);
					            
							     Log.d("PageCallControl","m_btnHangUp: nCallState1="+nCallState);
							     
					         	 switch(nCallState){
					         	      case 1:
					         	      case 2:
					         	      case 0:
					         	    	   bRecjectFlag = true;
					         	    	   break;
					         	      default:
					         	    	   bRecjectFlag = false;
					         	    	   break;
					         	   }

					         	 Log.i("PageCallControl","devA 20131014 bRecjectFlag 0 = "+bRecjectFlag);
							    
					         	 if (bRecjectFlag) {
					         		     Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
			                             return;
					         	 }
							   }

					          // Same rule with the slots swapped: a locally held slot 1 blocks
					          // hang-up unless slot 0 is in call.
					          if (Receiver.getInstance().engine().m_bLocalHold[1] && m_bHold[1])
							   {
								  int nCallState = Receiver.getInstance().getStateMode(0);
					              Log.d("PageCallControl","m_btnHangUp: nCallState0="+nCallState);
								  switch(nCallState){
				                        case 1:
				         	            case 2:
				         	            case 0:
				     	                  bRecjectFlag = true;
				     	                   break;
				                        default:
									       bRecjectFlag = false;
									       break;
								    }
								    Log.i("PageCallControl","devA 20131014 bRecjectFlag 1 = "+bRecjectFlag);
								    if (bRecjectFlag) {
									          Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
									          return;
								    }
								 }
		            }
		            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
					// The counter makes CheckCallState treat every slot as idle and lets Destroy
					// run its teardown. onStart and the outgoing and incoming branches of
					// CheckCallState reset it to 0.
					Receiver.getInstance().m_iRejectCall++;
					
					// Recording is stopped and the microphone unmuted first, so their flags are
					// clear before the calls end.
					if (Receiver.getInstance().m_bRecordMode) {
						CheckRecord();
					}	
					if (m_bMicMute) {
						CheckMic(true);
					}	
		            Log.i("PageCallControl","devA rejectCall");
		            // Both status images are switched to the end picture while hidden, then shown
		            // again.
		            m_imageCallState[0].setVisibility(View.INVISIBLE);
		            m_imageCallState[1].setVisibility(View.INVISIBLE);
		            m_imageCallState[0].setBackgroundResource(R.drawable.picture_dialing_end);
		            m_imageCallState[1].setBackgroundResource(R.drawable.picture_dialing_end);
		            m_imageCallState[1].setVisibility(View.VISIBLE);
		            m_imageCallState[0].setVisibility(View.VISIBLE);
		            
		            Log.i("PageCallControl","rejectCall 1");
		            
					rejectCall();
				}
				
			}
		});
		
		// Opening the keypad this way sets m_iTransferType to -1, so key presses send DTMF to the
		// call. The transfer and conference menu entries set their own types instead.
		m_btnDialer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnDialer: onClick: ");
				
                m_iTransferType = -1; 
				LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
				if (tl.isShown()){
					HideDialer();
				}
				else
				{
					initDialScreen();
					ShowDialer();
				}
			}
		});
		
		m_btnMicMute.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnMicMute: onClick: ");

				// Passing the current flag makes this a toggle: CheckMic(false) mutes and
				// CheckMic(true) unmutes.
				CheckMic(m_bMicMute);
				
			}
		});
		
		m_btnSpeaker.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnSpeaker: onClick: ");
				// While muted the speaker cannot be switched; a toast asks the user to unmute
				// first.
				if (!Receiver.getInstance().m_bMuteMode) {
				    CheckSpeaker();
				}else {
					Receiver.getInstance().displayToast(R.string.first_unmute, Toast.LENGTH_LONG);
				}
			}
		});
		
		m_btnRecord.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnRecord: onClick: ");
				// Recording writes to external storage, so it is attempted only while that storage
				// is mounted.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {			
					CheckRecord();
				} else {
					Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
				}
				
			}
		});
		
		
		// A long press on delete clears the whole number. A short press goes through onClick and
		// removes one character.
		m_btnDelete.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				Log.d("PageCallControl","m_btnDelete: onLongClick: ");
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
				mEditTextDigits.setText(null);
				return true;
			}
		});
				
		// Hold toggle for slot 0, ignored while slot 1 is dialling out (state 2). If slot 0 is
		// held and slot 1 is in call and not held, the click holds slot 1 and leaves slot 0 held;
		// otherwise a held slot 0 is released. If slot 0 is not held, it is put on hold and the
		// keypad button is disabled. The engine request follows 2 s later through CheckHold.
		m_btnHold[0].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i("PageCallControl","m_btnHold 0 Click(" + m_bHold[0] + ")");
				if (Receiver.getInstance().engine() != null ) {
					// Any hold change from this button leaves conference mode.
					Receiver.getInstance().engine().m_bConferenceMode = false;
				}
				// The label text and m_bHold must agree; when they do not, the click does nothing.
				if (m_btnHold2[0].getText().equals(getString(R.string.hold1)) && m_bHold[0] )
				{
				    if (Receiver.getInstance().getStateMode(1) != 2) {
				    	if (Receiver.getInstance().getStateMode(1) == 3 && m_btnHold2[1].getText().equals(getString(R.string.hold)) && !m_bHold[1]) {
							   m_bHold[1] = true;
							   m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
							   m_btnHold2[1].setText(R.string.hold1);
							   m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
							   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
										null, null, null, null);
						       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						       Log.i("btn2","btn_hold_xml  "+m_btnHold2[1].getText());
						       // With the 2 s delay the visuals change at once and the request is
						       // sent later. CheckHold also disables the hold button until a
						       // CheckCallState refresh enables it.
						       CheckHold(1,2000);
					    }else{
			            	   m_bHold[0] = false;
							   m_btnHold[0].setBackgroundResource(R.drawable.btn_hold_xml);
							   m_btnHold2[0].setText(R.string.hold);
							   m_btnHold2[0].setTextColor(Color.parseColor("#FFFFFF"));
							   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_hold, 0, 0, 0);
						       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_connected);
						       Log.i("btn2","btn_release_xml  "+m_btnHold2[0].getText());
				        	   CheckHold(0,2000);
					    }
				    }
				}
				else if (m_btnHold2[0].getText().equals(getString(R.string.hold)) && !m_bHold[0] )
				{
		            if (Receiver.getInstance().getStateMode(1) != 2) {
		    		   m_bHold[0] = true;
					   m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
					   m_btnHold2[0].setText(R.string.hold1);
					   m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
					   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
				       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
				       Log.i("btn2","btn_hold_xml  "+m_btnHold2[0].getText());
		               CheckHold(0,2000);
		               Log.i("PageCallControl","m_btnDialer.setEnabled(false) 1"); 
		               m_btnDialer.setEnabled(false);
		            }
		        }
			}
		});
		
        // Same hold toggle for slot 1, with the slot indexes swapped.
        m_btnHold[1].setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					Log.i("PageCallControl","m_btnHold 1 Click(" + m_bHold[1] + ")");
				    
				if (Receiver.getInstance().engine() != null ) {
					Receiver.getInstance().engine().m_bConferenceMode = false;
				}
				if (m_btnHold2[1].getText().equals(getString(R.string.hold1)) && m_bHold[1] )
				{
				    if (Receiver.getInstance().getStateMode(0) != 2) {
				    	if (Receiver.getInstance().getStateMode(0) == 3 && m_btnHold2[0].getText().equals(getString(R.string.hold)) && !m_bHold[0]) {
				    	   m_bHold[0] = true;
				    	   m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						   m_btnHold2[0].setText(R.string.hold1);
						   m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
									null, null, null, null);
					       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
					       Log.i("btn2","btn_hold_xml  "+m_btnHold2[0].getText());
					       CheckHold(0,2000);
				    	} else {
			    	   m_bHold[1] = false;
					   m_btnHold[1].setBackgroundResource(R.drawable.btn_hold_xml);
					   m_btnHold2[1].setText(R.string.hold);
					   m_btnHold2[1].setTextColor(Color.parseColor("#FFFFFF"));
					   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_hold, 0, 0, 0);
				       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_connected);
				       Log.i("btn2","btn_release_xml  "+m_btnHold2[1].getText());
		        	   CheckHold(1,2000);
				    	}
				    }
				
				}
				else if (m_btnHold2[1].getText().equals(getString(R.string.hold)) && !m_bHold[1] )
				{
		            if ( Receiver.getInstance().getStateMode(0) != 2) {
		    		   m_bHold[1] = true;
					   m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
					   m_btnHold2[1].setText(R.string.hold1);
					   m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
					   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
				       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
				       Log.i("btn2","btn_hold_xml  "+m_btnHold2[1].getText());
		               CheckHold(1,2000);
		               Log.i("PageCallControl","m_btnDialer.setEnabled(false) 2"); 
		               m_btnDialer.setEnabled(false);
		            }
		        }
			}
		
		});
        
		// Keypad maps and listeners must exist before the first key press. screenOff(true) then
		// lowers the system screen timeout to 12000 ms for the call.
		initDialScreen();
		screenOff(true);
		// getContext hands this instance to CheckSpeaker and CheckRecord.
		mContext = this;
		synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // If the tone generator cannot be created, the field stays null; mToneStopper
                    // and Destroy both check for null.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 200);
                } catch (RuntimeException e) {
                    Log.w("PageCallControl", "Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
		
		Receiver.getInstance().InitCallControl();
		
		m_bTobeClose = false;
		// 3014 is MSG_DISMISS_KEYGUARD: 1.5 s later the keyguard is dismissed and transfer
		// enabled.
		sendHandleMessage(3014, 1500, 0);
		
		// Starts the watchdog that ends the screen when no call appears.
		StartOpenTimer();
		
	}

	/**
	 * Teardown that runs only when no slot has a call id or a hang-up was counted; otherwise it
	 * changes nothing, so a live call keeps its audio and timers. It rejects any remaining engine
	 * call, turns the loudspeaker off, stops the busy, ring and ringback tones, releases both tone
	 * generators, saves the speaker volume as ear gain, cancels both timers and then unregisters
	 * from Receiver.
	 */
	public void Destroy() 
	{	
		Log.v("PageCallControl", "Receiver.getInstance().m_iCallID[0] == " + Receiver.getInstance().m_iCallID[0] + ", Receiver.getInstance().m_iCallID[1] == " + Receiver.getInstance().m_iCallID[1] + ", Receiver.getInstance().m_iRejectCall = " + Receiver.getInstance().m_iRejectCall);
			
		if((Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1) || Receiver.getInstance().m_iRejectCall != 0)
		{		
			if(Receiver.getInstance().engine() != null)
			{
				Log.i("PageCallControl", "rejectCall 0");
				Receiver.getInstance().engine().rejectCall();
			}
			
			if(Receiver.m_clsGipsFactory != null)
			{
				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(false);
			}
			
			Receiver.getInstance().stopBusyTone();
			
			Receiver.getInstance().stopRingtone();
			
			Receiver.getInstance().stopRingbackTone();
			
			
			synchronized (mToneGeneratorLock) 
			{
                if (mToneGenerator != null)
                {
                	// 1 is STOP_TONE. A queued stop is dropped before the generator is released
                	// and nulled.
                	mToneStopper.removeMessages(1);
                    mToneGenerator.release();
                    mToneGenerator = null;
                }
            }
			
			// release the ToneGenerator if we're done playing it.
	        if (tg != null) {
	            tg.release();
	            tg = null;
	        }
			
			if(Receiver.m_clsGipsFactory != null)
			{
				// The current speaker volume is saved through AppSettings.setEarGain.
				AppSettings.setEarGain(Receiver.m_clsGipsFactory.GIPSVE_GetSpeakerVolume());
			}
			
			if(m_cOpenTimer!=null)
			{
				m_cOpenTimer.cancel();
				m_cOpenTimer=null;
			}
			
			if(m_cCloseTimer!=null)
			{
				m_cCloseTimer.cancel();
				m_cCloseTimer=null;
			}
			
			// Unregistering last keeps events coming to this screen until the rest of the teardown
			// is done.
			Receiver.getInstance().defineCallStateEvent(null);
			
			Log.i("LEGE","LTERECONNECTED Receiver.getInstance().m_bHandoverCall = " + Receiver.getInstance().m_bHandoverCall);
			Log.i("LEGE","LTERECONNECTED Receiver.getInstance().m_bLTEHandoverMode = " + Receiver.getInstance().m_bLTEHandoverMode);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PageCallControl", "onDestroy: ");
		
		// Destroy is called only when neither slot id is 0. Example: ids -1 and -1 reach Destroy,
		// whose own check then tears down; an id of 0 in either slot skips it and only logs.
		if(Receiver.getInstance().m_iCallID[0] != 0 && Receiver.getInstance().m_iCallID[1] != 0)
		{
			Log.v("PageCallControl", "onDestory()");

			Destroy();
		}
		else
		{
			Log.i("PageCallControl", "onDestory INCALL return");
		}
	}
	
	/**
	 * Watchdog for the call screen, 300000 ms long and ticking every 3000 ms. From the second tick
	 * it requests a caller-info refresh. From the fourth, once the SIP stack exists and both slots
	 * are idle (state 0), it rejects through the engine and stops itself. If it runs the full
	 * time, onFinish calls rejectCall. CheckCallState cancels it when a slot reaches state 3.
	 */
	private void StartOpenTimer()
	{
		Log.d("PageCallControl", "StartOpenTimer: ");
		
		if(m_cOpenTimer!=null)
		{
			m_cOpenTimer.cancel();
			m_cOpenTimer = null;
		}
		m_iOpenTimer=0;

		m_cOpenTimer = new CountDownTimer(300000, 3000) 
		{
			public void onTick(long millisUntilFinished) 
			{
				Log.v("PageCallControl", "onTick() OpenTimer millisUntilFinished="+millisUntilFinished);
				
				m_iOpenTimer++;

				if (m_iOpenTimer > 1) 
				{
					// 3013 is MSG_UPDATE_CALLERINFO; sendHandleMessage replaces any refresh still
					// queued.
					sendHandleMessage(3013, 0 , 0);
				}
				
				if(m_iOpenTimer>3 && Receiver.mSipStack != null)
				{
					if(Receiver.getInstance().m_iCallState[0] == 0
					 && Receiver.getInstance().m_iCallState[1] == 0)
					{
						Log.i("PageCallControl", "rejectCall 3"); 
						
						if(Receiver.getInstance() == null)
						{
							Log.i("PageCallControl", "born Receiver.getInstance() == null");
							// Without a Receiver, the screen leaves through MSG_BACK (3003) after
							// 2 s.
							mHandler.sendEmptyMessageDelayed(3003, 2000);
						}
						else
						{
							if(Receiver.getInstance().engine() != null)
							{
								// The timer cancels itself only when an engine exists; without one
								// it keeps ticking and tries again every 3 s.
								Receiver.getInstance().engine().rejectCall();
							    cancel();
							}
						}
					}	
				}
			}

			public void onFinish() {
				Log.i("PageCallControl", "rejectCall 2"); 
				rejectCall();
				cancel();
			}
		};

		m_cOpenTimer.start();

	}
	
	/**
	 * Started by the idle branch of CheckCallState. For up to 5 s it checks once a second and, as
	 * soon as both slots are in state 0, calls closeCall to deny leftover dialogs and stops.
	 * onFinish does nothing, so if a slot is still busy after 5 s the timer just ends.
	 */
	private void StartCloseTimer()
	{
		Log.d("PageCallControl", "StartCloseTimer: ");
		
		if(m_cCloseTimer!=null)
		{
			m_cCloseTimer.cancel();
			m_cCloseTimer = null;
		}
		m_iCloseTimer=0;

		m_cCloseTimer = new CountDownTimer(5000, 1000) {
			
			public void onTick(long millisUntilFinished) {
				Log.v("PageCallControl", "onTick() m_iCloseTimer millisUntilFinished="+millisUntilFinished);
				
				m_iCloseTimer++;
				
				if((Receiver.getInstance().m_iCallState[0] == 0
				  &&Receiver.getInstance().m_iCallState[1] == 0))
				{
					closeCall();
					cancel();
				}
			}

			public void onFinish() {
				
			}
		}.start();

	}
    
	/**
	 * Only changes the look of a slot's hold controls. Held shows the release label (hold1) in
	 * orange with no icon and the hold picture; not held shows the hold label in white with the
	 * hold icon and the connected picture. m_bHold and the engine are left to the caller.
	 */
	public void setHold(int iCallid, boolean bHold)
	{
		Log.i("PageCallControl", "born 20131216 iCallid == " + iCallid + ", bHold == " + bHold);
		if(bHold == true)
		{
			Log.i("PageCallControl", "m_btnHold to Release");
			m_btnHold[iCallid].setBackgroundResource(R.drawable.btn_release_xml);
			m_btnHold2[iCallid].setText(R.string.hold1);
			m_btnHold2[iCallid].setTextColor(Color.parseColor("#F89521"));
			
			m_imageCallState[iCallid].setImageResource(R.drawable.picture_dialing_hold);
			
			m_btnHold2[iCallid].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); 
		}
		else if(bHold == false)
		{
			Log.i("PageCallControl", "Release to Hold");
			m_btnHold[iCallid].setBackgroundResource(R.drawable.btn_hold_xml);
			m_btnHold2[iCallid].setText(R.string.hold);
			m_btnHold2[iCallid].setTextColor(Color.parseColor("#FFFFFF"));

			m_imageCallState[iCallid].setImageResource(R.drawable.picture_dialing_connected);
			
			m_btnHold2[iCallid].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0); 
		}
	}

	/**
	 * Schedules the engine hold request for a slot. Nothing happens while the slot's hold button
	 * is disabled, or when m_bHold already matches the engine's local hold. Otherwise it stops any
	 * recording, vibrates, disables the hold button and posts MSG_HANDLEHOLD0 or MSG_HANDLEHOLD1
	 * after iDelay ms, replacing one still queued.
	 */
	private void CheckHold(int iCallid, int iDelay)
	{
		Log.d("PageCallControl", "CheckHold: iCallid=" + iCallid + ", iDelay=" + iDelay);
		if(!m_btnHold[iCallid].isEnabled())		
		{
			System.out.println("callConference m_btnHold[iCallid].isEnabled() == false");
		}
		else
		{
			if(m_bRecord == true)
			{
				Log.i("PageCallControl", "born to stop Record inHold ");
				CheckRecord();
			}
			boolean bIsChecked = m_bHold[iCallid];
			
			// only act when the requested state differs from the engine's local hold state
			if(Receiver.getInstance().engine() != null
					&& Receiver.getInstance().engine().m_bLocalHold[iCallid] != bIsChecked)
			{
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20);

				m_btnHold[iCallid].setEnabled(false); 
				
				int iMsg = 3011;
				if(iCallid == 1)
				{
					System.out.println("callConference == MSG_HANDLEHOLD1");
					iMsg = 3012;
				} 
				mHandler.removeMessages(iMsg);
				
				// sendEmptyMessageDelayed returns false when the message cannot be queued. The
				// requested hold is then reversed in m_bHold and the visuals.
				if(!mHandler.sendEmptyMessageDelayed(iMsg, iDelay))
				{
					m_bHold[iCallid] = !bIsChecked;
					setHold(iCallid, m_bHold[iCallid]);
				}
			}
			else
			{
				System.out.println("callConference bIsChecked == return");
			}
		}
	}

	/**
	 * Returns the most recently created screen, or null before the first onCreate.
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Applies a mute change. bState is the current mute flag: false mutes, true unmutes. Which
	 * slots get MuteSend2 depends on which have call ids (slot 0 only, both, slot 1 only, or
	 * neither). The indicator shown is slot 0's, except when only slot 1 has a call in conference
	 * mode. With no media factory nothing changes, not even the flags.
	 */
	private void CheckMic(boolean bState)
	{
		Log.d("PageCallControl", "CheckMic: " + bState);
		if (Receiver.m_clsGipsFactory != null)
		{
			Log.v("PageCallControl", "m_btnMic=" + m_btnMicMute.getText().toString() + ", m_bMicMute = " + m_bMicMute); 
			
			if(bState == false)
			{
				m_btnMicMute.setText(R.string.UnMute);
				m_btnMicMute.setSelected(true);
				m_bMicMute = true;
				Receiver.getInstance().m_bMuteMode = true;
			
				
				if(Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] < 0)
				{
					Log.i("PageCallControl", "born 20140204 false m_iCallID[0] = " + Receiver.getInstance().m_iCallID[0]);
					Receiver.m_clsGipsFactory.MuteSend2(0, true);
					
					m_btnMuteView[0].setVisibility(View.VISIBLE);
					m_btnMuteView[0].setEnabled(false);
				}
				else if(Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] > -1)
				{
					Log.i("PageCallControl", "born 20140204 false m_iCallID[0,1] = " + Receiver.getInstance().m_iCallID[0]);
					Receiver.m_clsGipsFactory.MuteSend2(0, true);
					Receiver.m_clsGipsFactory.MuteSend2(1, true);

					m_btnMuteView[0].setVisibility(View.VISIBLE);
					m_btnMuteView[0].setEnabled(false);
				}
				else if(Receiver.getInstance().m_iCallID[1] > -1 && Receiver.getInstance().m_iCallID[0] < 0)
				{
					// Only slot 1 has a call: in conference mode its own indicator is used,
					// otherwise slot 0's.
					if(Receiver.getInstance().engine().m_bConferenceMode)
					{ 
						Log.i("PageCallControl", "born 20140204 false m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
						Receiver.m_clsGipsFactory.MuteSend2(1, true);

						m_btnMuteView[1].setVisibility(View.VISIBLE);
						m_btnMuteView[1].setEnabled(false);
					}
					else
					{ 
						Log.i("PageCallControl", "born 20140204  false m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
						Receiver.m_clsGipsFactory.MuteSend2(1, true);

						m_btnMuteView[0].setVisibility(View.VISIBLE);
						m_btnMuteView[0].setEnabled(false);
					}
				}
				else 
				{
					// Neither slot has an id. Muting touches slot 0 only, while the matching
					// unmute branch below clears both slots and both images.
					Receiver.m_clsGipsFactory.MuteSend2(0, true);

					m_btnMuteView[0].setVisibility(View.VISIBLE);
					m_btnMuteView[0].setEnabled(true);
					
				}
			}
			else
			{
				
				m_btnMicMute.setText(R.string.Mute);
				m_btnMicMute.setSelected(false);
				m_bMicMute = false;
				Receiver.getInstance().m_bMuteMode = false;
			
				
				
				if(Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] < 0)
				{
					Log.i("PageCallControl", "born 20140204 true m_iCallID[0] = " + Receiver.getInstance().m_iCallID[0]);
					
					Receiver.m_clsGipsFactory.MuteSend2(0, false);
					
					m_btnMuteView[0].setVisibility(View.INVISIBLE);
					m_btnMuteView[0].setEnabled(false);
				}
				else
				if(Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] > -1)
				{
					Log.i("PageCallControl", "born 20140204 true m_iCallID[0] = " + Receiver.getInstance().m_iCallID[0]);
				
					Receiver.m_clsGipsFactory.MuteSend2(0, false);
					Receiver.m_clsGipsFactory.MuteSend2(1, false);
				
					m_btnMuteView[0].setVisibility(View.INVISIBLE);
					m_btnMuteView[0].setEnabled(false);
				}
				else
				if(Receiver.getInstance().m_iCallID[1] > -1 && Receiver.getInstance().m_iCallID[0] < 0)
				{
					if(Receiver.getInstance().engine().m_bConferenceMode)
					{ 
						Log.i("PageCallControl", "born 20140204 true m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
					
						Receiver.m_clsGipsFactory.MuteSend2(1, false);
						
						m_btnMuteView[1].setVisibility(View.INVISIBLE);
						m_btnMuteView[1].setEnabled(false);
					}
					else
					{ 
						Log.i("PageCallControl", "born 20140204 true m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
					
						Receiver.m_clsGipsFactory.MuteSend2(1, false);
					
						m_btnMuteView[0].setVisibility(View.INVISIBLE);
						m_btnMuteView[0].setEnabled(false);
					}
				}
				else 
				{
					Receiver.m_clsGipsFactory.MuteSend2(0, false);
					
					m_btnMuteView[0].setVisibility(View.INVISIBLE);
					m_btnMuteView[0].setEnabled(false);
					
					Receiver.m_clsGipsFactory.MuteSend2(1, false);
						
					m_btnMuteView[1].setVisibility(View.INVISIBLE);
					m_btnMuteView[1].setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Toggles the loudspeaker based on m_bSpeaker; with the speaker setting off it only shows a
	 * toast. Turning on enables echo cancellation with the stored modes, applies the AECM mode,
	 * switches the speakerphone on and sets the factory's loudspeaker status. Turning off disables
	 * echo cancellation, applies AECM and clears the loudspeaker status. Engine errors are only
	 * logged; both paths update the button, m_bSpeaker and Receiver.m_bSpeakerMode.
	 */
	private void CheckSpeaker()
	{
		Log.d("PageCallControl", "CheckSpeaker: ");
		if (Receiver.m_clsGipsFactory != null)
		{
			if (!AppSettings.m_bUseSpeakerPhoneOnOff)
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_speaker_onoff), Toast.LENGTH_LONG);
			else if (m_bSpeaker == false)
			{
				Log.v("PageCallControl", "GIPSVE_SetChannelOutputVolumeScaling EC 1 = " + AppSettings.m_bEcEnable);

				
				if (Receiver.m_clsGipsFactory.GIPSVE_SetECStatus(true, AppSettings.m_iEcMode, AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn) < 0) {
					Log.e("PageCallControl", "CheckSpeaker On GIPSVE_SetECStatus Error");
				}
			
				if(Receiver.m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode, AppSettings.m_bCNGEnable) == -1)
				{
					Log.e("PageCallControl", "CheckSpeaker On GIPSVE_SetAECMMode Error");
				}
				 
				if(Audiomanager == null)
		        {  
		        	Audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		        }
				
				// Slot 0's send is muted while the audio route switches and unmuted right after.
				Receiver.m_clsGipsFactory.MuteSend2(0, true);
				
				 
				Audiomanager.setSpeakerphoneOn(true);
				
				Receiver.m_clsGipsFactory.MuteSend2(0, false);
				
				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(true);

			
				
				m_btnSpeaker.setSelected(true);
				m_bSpeaker = true;
				Receiver.getInstance().m_bSpeakerMode = true;
				
				
			} else {
				Log.v("PageCallControl", "GIPSVE_SetChannelOutputVolumeScaling  EC 2 = " + AppSettings.m_bEcEnable);

				
				Receiver.m_clsGipsFactory.GIPSVE_SetECStatus(false, AppSettings.m_iEcMode, AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn);
				
				
				if(Receiver.m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode, AppSettings.m_bCNGEnable) == -1)
				{
					Log.e("PageCallControl", "CheckSpeaker Off GIPSVE_SetAECMMode Error");
				}
				
				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(false);
				
				m_btnSpeaker.setSelected(false);
				m_bSpeaker = false;
				Receiver.getInstance().m_bSpeakerMode = false;
				
				
			}
		}
	}
	
	/**
	 * Toggles recording. Starting is refused while either slot is held, and while getStateMode
	 * reports neither slot in call (3); the refusal for a ringing call still leaves
	 * m_bSetRecordMark set. Starting records slot 0 if it has an id and slot 1 if it has one, and
	 * shows slot 1's indicator in place of slot 0's when slot 1 records. Stopping ends slot 0's
	 * recording if it has an id, otherwise slot 1's.
	 */
	public void CheckRecord()
	{
		Log.d("PageCallControl", "CheckRecord: ");
		if (Receiver.m_clsGipsFactory != null)
		{
			if((!m_bRecord && m_bHold[0] == true) || (!m_bRecord && m_bHold[1] == true))
			{
				Receiver.getInstance().displayToast(mContext.getString(R.string.noservice_record), Toast.LENGTH_LONG);
			}
			else if(m_bRecord == false)
			{
				Receiver.getInstance().m_bSetRecordMark = true;
			
				if(Receiver.getInstance().getStateMode(0)==3 || Receiver.getInstance().getStateMode(1)==3)
				{
					Log.i("PageCallControl", "born 20131012 ====" + Receiver.getInstance().getStateMode(0) + ", " + Receiver.getInstance().getStateMode(1));
					
					m_btnRecord.setText(R.string.Recording_Sotp);
					m_btnRecord.setSelected(true);

					
				}
				else
				{
					Receiver.getInstance().displayToast(mContext.getString(R.string.noservice_record_ringing), Toast.LENGTH_LONG);		
					return;
				}

			
				Log.v("PageCallControl", "Start Record .... ");
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_on), Toast.LENGTH_LONG);

				if(Receiver.getInstance().m_iCallID[0] > -1)
				{ 
					Receiver.instance.RecordToFile(true, 0);
					
					m_btnRecordView[0].setVisibility(View.VISIBLE);
					m_btnRecordView[0].setEnabled(false);
				}
				// These two tests differ only in slot 0's state, so together they record slot 1
				// whenever it has a call id.
				if(Receiver.getInstance().m_iCallID[1] > -1 && Receiver.getInstance().getStateMode(0)!=3)
				{ 
					Receiver.instance.RecordToFile(true, 1);
					
					m_btnRecordView[1].setVisibility(View.VISIBLE);
					m_btnRecordView[1].setEnabled(false); 
					
					m_btnRecordView[0].setVisibility(View.INVISIBLE);
				}
				if(Receiver.getInstance().m_iCallID[1] > -1 && Receiver.getInstance().getStateMode(0)==3)
				{ 
					Receiver.instance.RecordToFile(true, 1);
					
					m_btnRecordView[1].setVisibility(View.VISIBLE);
					m_btnRecordView[1].setEnabled(false); 
					
					m_btnRecordView[0].setVisibility(View.INVISIBLE);
				}
				
				m_btnRecord.setSelected(true);
				m_bRecord = true;
				Receiver.getInstance().m_bRecordMode = true;
				
			}
			else
			{
				m_btnRecord.setText(R.string.Recording);
				
				Log.v("PageCallControl", "Stop Record .... ");
				m_btnRecord.setSelected(false);
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_off), Toast.LENGTH_LONG);
				if(Receiver.getInstance().m_iCallID[0] >= 0)
				{
					Receiver.instance.RecordToFile(false, 0);
					
					m_btnRecordView[0].setVisibility(View.INVISIBLE);
					m_btnRecordView[1].setVisibility(View.INVISIBLE);
					m_btnRecordView[0].setEnabled(false);
				}
				else if(Receiver.getInstance().m_iCallID[1] >=0)
				{
					Receiver.instance.RecordToFile(false, 1);
					
					m_btnRecordView[0].setVisibility(View.INVISIBLE);
					m_btnRecordView[1].setVisibility(View.INVISIBLE);
					m_btnRecordView[1].setEnabled(false);
				}
				else
				{
					Receiver.instance.RecordToFile(false, 1);
					
					m_btnRecordView[0].setVisibility(View.INVISIBLE);
					m_btnRecordView[1].setVisibility(View.INVISIBLE);
					m_btnRecordView[1].setEnabled(false);
				}
				
				m_btnRecord.setSelected(false);
				m_bRecord = false;
				Receiver.getInstance().m_bRecordMode = false;
				
			}
			

		}
	}
	
	/**
	 * Handles the CheckRecord event: it stops recording on the given slot and clears both
	 * recording flags. The next CheckCallState refresh resyncs the record button from
	 * m_bRecordMode.
	 */
	private void CheckRecord(int nCallId)
	{
		Log.d("PageCallControl", "CheckRecord: nCallId=" + nCallId);
		if (Receiver.m_clsGipsFactory != null)
		{
			if(m_bRecord)
			{
				Log.v("PageCallControl", "Stop Record .... ");
				Receiver.instance.RecordToFile(false, nCallId);
				m_bRecord = false;
				Receiver.getInstance().m_bRecordMode = false;
			
			}
		}
	}

    /**
     * With true, it saves the current system screen-off timeout (60000 when unset) once, while
     * oldtimeout is 0, and writes 12000 ms. With false, it writes the saved value back and clears
     * oldtimeout. If nothing was saved but the system value is exactly 12000, it takes that value
     * as set here and restores 60000.
     */
    void screenOff(boolean booff){
        Log.d("PageCallControl", "screenOff: "+booff);

        ContentResolver cr = getContentResolver();
        if(booff){
            if(oldtimeout==0){
                oldtimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 12000);
            }
        }else{

            if(oldtimeout==0){
                int toif60sec = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                if(toif60sec==12000) oldtimeout = 60000;
            }

            if(oldtimeout!=0){
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, oldtimeout);
                oldtimeout = 0;
            }
        }
    }

    /**
     * Shows and starts a slot's duration chronometer from Receiver.mEstablished. A nonzero value
     * is kept, so repeated refreshes do not restart the count. A zero value gets a base: the
     * chronometer's old base when the call looks carried over (handover, or LTE-only incoming,
     * with a saved local call tag), otherwise now. Example: updateTime 50000 and old base 20000
     * give 30 s, so the count resumes at 30 s; a gap under 1000 ms divides to 0 and a fresh base
     * is taken.
     */
    public void startTimer(int iCallID) {
        Log.d("PageCallControl", "startTimer: iCallID="+iCallID);
        Log.i("PageCallControl", "1 born 20140528 Receiver.getInstance().mEstablished["+iCallID+"] == " + Receiver.getInstance().mEstablished[iCallID]);

        if(Receiver.getInstance().mEstablished[iCallID] != 0) {
            Log.i("PageCallControl", "startTimer return");
        }
        else {
            if(Receiver.getInstance().mEstablished[iCallID] == 0) {
                Log.i("PageCallControl", "20141002 StartTimer 1 UpdateTime = " + (long)(updateTime[iCallID] - m_tvDuration[iCallID].getBase())/1000);
                Log.i("PageCallControl", "20141002 StartTimer 2 UpdateTime = " + (long)(updateTime[iCallID] - m_tvDuration[iCallID].getBase()));
                Log.i("PageCallControl", "20151106 iCallState == " + Receiver.getInstance().m_iCallState[iCallID]);
                Log.i("PageCallControl", "20151106 getState == " + Receiver.getInstance().getState(iCallID));
                Log.i("PageCallControl", "20151106 inoutcalltype == " + m_iInOutType[iCallID]);
                // A call that was already running (handover or LTE-only incoming call) keeps its previous base time
                if((long)(updateTime[iCallID] - m_tvDuration[iCallID].getBase())/1000 > 0
                        && Receiver.getInstance().m_bHandoverCall
                        && !Receiver.getInstance().m_bStartMobileCall
                        && ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                        || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0))) {
                    Log.i("PageCallControl", "20141002 StartTimer updateTime 1");
                    Receiver.getInstance().mEstablished[iCallID] = m_tvDuration[iCallID].getBase();
                } else if((long)(updateTime[iCallID] - m_tvDuration[iCallID].getBase())/1000 > 0
                        && Receiver.getInstance().m_bStartMobileCall
                        && AppSettings.m_bLTEOnly
                        && m_iInOutType[iCallID] == 3
                        && ((AppSettings.m_strLocalCallTag[0] != null && !AppSettings.m_strLocalCallTag[0].equals("") && AppSettings.m_strLocalCallTag[0].length() > 0)
                        || (AppSettings.m_strLocalCallTag[1] != null && !AppSettings.m_strLocalCallTag[1].equals("") && AppSettings.m_strLocalCallTag[1].length() > 0))) {
                    Log.i("PageCallControl", "20151104 StartTimer updateTime 1-1 receive call lte only");
                    Receiver.getInstance().mEstablished[iCallID] = m_tvDuration[iCallID].getBase();
                }else {
                    Log.i("PageCallControl", "20141002 StartTimer updateTime 2");
                    Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
                }
            }
        }

        // Stopped before the new base is set, so the count restarts from mEstablished.
        m_tvDuration[iCallID].stop();
        Log.v("PageCallControl", "startTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID] + ",base=" + m_tvDuration[iCallID].getBase());

        m_tvDuration[iCallID].setVisibility(View.VISIBLE);

        m_tvDuration[iCallID].setBase(Receiver.getInstance().mEstablished[iCallID]);
        m_tvDuration[iCallID].start();
    }

    /**
     * Stops a slot's chronometer, clears its mEstablished and updateTime, and returns the
     * milliseconds since the chronometer base. When neither slot is in call (state 3), it stamps
     * updateTime with the current time for startTimer's carry-over test. Callers divide by 1000:
     * base 100000 and now 160500 return 60500, logged as 60 s.
     */
    public long stopTimer(int iCallID) {
        Log.v("PageCallControl", "updateCalls stopTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID]);

        updateTime[iCallID] = 0;
        m_tvDuration[iCallID].stop();
        Receiver.getInstance().mEstablished[iCallID] = 0;
        Log.i("PageCallControl", "mEstablished = 0, 1");

        long UpdateTime;
        if ((Receiver.getInstance().m_iCallState[0] != 3) && (Receiver.getInstance().m_iCallState[1] != 3)){
            Log.v("PageCallControl", "20141002 Incoming & outgoing ...");
            Log.i("PageCallControl", "20141002 Incoming & outgoing  2 = " + (long)(SystemClock.elapsedRealtime() - m_tvDuration[iCallID].getBase()/1000));
            Receiver.getInstance().mEstablished[iCallID] = 0;
            Log.i("PageCallControl", "mEstablished = 0, 2");
            updateTime[iCallID] = SystemClock.elapsedRealtime();
            UpdateTime = (updateTime[iCallID] - m_tvDuration[iCallID].getBase());
        } else {
            Log.v("PageCallControl", "20141002 incall ...");
            UpdateTime = (SystemClock.elapsedRealtime() - m_tvDuration[iCallID].getBase());
        }

        return UpdateTime;
    }

    // Polls the RTCP statistics every 10 seconds while a call is active and shows the call quality
    public void QoS(int iCallID){
        // The thread keeps polling while either slot is not idle and the factory returns
        // statistics. It stops when the factory is missing, a statistics string is null, or both
        // slots are idle. It asks the factory twice per poll, once to test for null and once for
        // the value. Rainy quality while on WiFi can also start a handover to mobile data.
        Log.d("PageCallControl", "QoS: iCallID="+iCallID);

        final int iCallid = iCallID;

        // One polling thread per slot; a refresh while it still runs starts no other.
        if (m_thQoS[iCallID] != null && m_thQoS[iCallID].isAlive()) {
            return;
        }
        // One parameter object per thread, overwritten on each poll.
        final Qos_parameter QoS = new Qos_parameter();
        m_thQoS[iCallID] = new Thread() {
            @Override
            public void run() {
                int Oldlost = 0;
                int Newlost = 0;
                int Oldpacket = 0;
                int Newpacket = 0;
                float LostPacket = 0;
                while(true){
                    if((Receiver.getInstance().m_iCallState[0] != 0)
                            || (Receiver.getInstance().m_iCallState[1] != 0)) {
                        if(Receiver.getInstance().m_clsGipsFactory == null || Receiver.getInstance().m_clsGipsFactory.GIPSVE_GetRTCPStatistics(iCallid) == null) {

                            Log.e("PageCallControl", "RTCPTimer error or Close GIPSVE_GetRTCPStatistics");
                            break;
                        }

                        callstat = Receiver.getInstance().m_clsGipsFactory.GIPSVE_GetRTCPStatistics(iCallid);
                        String[] call_stat = new String[10];

                        if (callstat != null) {
                            // Tokens are split on commas and spaces; token 0 is skipped and tokens
                            // 1 to 9 fill the fields in order. A non-numeric token makes
                            // Integer.valueOf throw, which nothing here catches, so the thread
                            // ends.
                            StringTokenizer st = new StringTokenizer(callstat, ", ");

                            Log.v("PageCallControl", "SMS3 ArrTo Data Count = " + st.countTokens());
                            int i = 0;
                            while (st.hasMoreTokens()) {
                                call_stat[i] = st.nextToken();
                                i++;
                            }

                            QoS.fractionLost = Integer.valueOf(call_stat[1]);
                            QoS.cumulativeLost = Integer.valueOf(call_stat[2]);
                            QoS.extendedMax = Integer.valueOf(call_stat[3]);
                            QoS.jitterSamples = Integer.valueOf(call_stat[4]);
                            QoS.rttMs = Integer.valueOf(call_stat[5]);
                            QoS.bytesSent = Integer.valueOf(call_stat[6]);
                            QoS.packetsSent = Integer.valueOf(call_stat[7]);
                            QoS.bytesReceived = Integer.valueOf(call_stat[8]);
                            QoS.packetsReceived = Integer.valueOf(call_stat[9]);

                            // lost packets since the previous poll
                            Newpacket = QoS.packetsReceived + QoS.cumulativeLost;
                            Newlost = QoS.cumulativeLost;
                            // The loss delta is taken as a whole percentage of the packets expected
                            // (received plus lost) since the previous poll; with none it is 0.
                            // Example: expected 500 to 1000 and lost 0 to 20 gives 4 (cloudy).
                            LostPacket = (Newpacket > Oldpacket) ? ((Newlost - Oldlost) * 100 / (Newpacket - Oldpacket)) : 0;
                            Oldpacket = Newpacket;
                            Oldlost = Newlost;

                            // The thresholds are 3 or less for sunny, 4 to 7 for cloudy, and
                            // anything else for rain. The value is always whole, so no value
                            // falls between 3 and 4.
                            if (LostPacket <= 3) { //Sunny
                                // View changes are posted to the UI thread because this code runs
                                // on the polling thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("PageCallControl", "RTCP get parameter = " + callstat);
                                        m_imageQoS[iCallid].setImageResource(R.drawable.qos_sunny);
                                        m_imageQoS[iCallid].setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (LostPacket >= 4 && LostPacket <= 7) { //Cloudy
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.e("PageCallControl", "RTCP get parameter = " + callstat);
                                        m_imageQoS[iCallid].setImageResource(R.drawable.qos_cloudy);
                                        m_imageQoS[iCallid].setVisibility(View.VISIBLE);
                                    }
                                });
                            } else { //Rain
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.e("PageCallControl", "RTCP get parameter = " + callstat);
                                        m_imageQoS[iCallid].setImageResource(R.drawable.qos_rain);
                                        m_imageQoS[iCallid].setVisibility(View.VISIBLE);
                                    }
                                });

                                // bad quality on WiFi: hand the call over to the mobile network
                                if (AppSettings.m_bHandover &&  Receiver.getInstance().connectivity != null) {
                                    // Handover runs only with handover enabled, WiFi connected and
                                    // a mobile network that reports extra info. WiFi is
                                    // disconnected and mobile routing is forced. On success, the
                                    // SIP setup switches its local IP to the mobile address (or
                                    // the local address when that is null), drops its cached
                                    // message, sets the handover flags and re-registers. If
                                    // forcing fails, WiFi is reconnected.
                                    NetworkInfo wifiNetworkInfo = Receiver.getInstance().connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    NetworkInfo mobileNetworkInfo = Receiver.getInstance().connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    if (wifiNetworkInfo.isConnected() && mobileNetworkInfo != null && mobileNetworkInfo.getExtraInfo() != null) {
                                        Log.i("PageCallControl", "HANDOVER --->");

                                        if (Receiver.getInstance().wm != null) {
                                            Receiver.getInstance().wm.disconnect();
                                            Log.i("PageCallControl", "wm.disconnect() 0");
                                        }

                                        Log.i("PageCallControl", "20151111 start forceMobileConnectionForAddress 4");
                                        boolean bForce = Receiver.getInstance().forceMobileConnectionForAddress(PageCallControl.this, "", "start");
                                        if (bForce) {
                                            String strIP = null;
                                            strIP = Receiver.getInstance().mSipStack.getMobileIPAddress();

                                            if(strIP != null) {
                                                Log.i("PageCallControl", "strMobileIP = " + strIP);
                                            } else {
                                                strIP = Receiver.getInstance().mSipStack.getLocalIpAddress();
                                            }

                                            Receiver.getInstance().mSipStack.m_clsSetup.m_clsMessage = null;
                                            Receiver.getInstance().mSipStack.m_clsSetup.m_strLocalIp = strIP;

                                            Receiver.getInstance().m_bHandoverCall = true;
                                            Receiver.getInstance().mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
                                            Receiver.getInstance().m_bHandovering = true;
                                            Log.i("PageCallControl", "20151112 m_bHandovering = true 0");
                                            Log.i("PageCallControl", "20150629 ExecuteReRegister 0");

                                        } else {
                                            if (Receiver.getInstance().wm != null) {
                                                Receiver.getInstance().wm.reconnect();
                                                Log.i("PageCallControl", "20141002 wm.reconnect() 02");
                                            }
                                        }
                                    }
                                }
                            }

                            try {
                                // An interrupt only cuts the wait short; the loop then polls
                                // again.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.e("PageCallControl", "RTCP Exctption = " + e.toString());
                            }
                        } else {
                            // A null statistics string here ends polling.
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        };
        m_thQoS[iCallID].start();
    }

    /**
     * Ends every call. The view changes run on the calling thread, so it must be called on the
     * main thread; the engine reject runs on a worker. A nonzero result (-1000 when there is no
     * engine) resets both slots to idle, clears the saved call tags and SRTP send key, passes them
     * to SetSetting and leaves the screen after 2 s. A result of -1 also reports WiFi disabled and
     * stops the receiver. A zero result changes nothing further here.
     */
    public void rejectCall(){
        Log.d("PageCallControl", "rejectCall: ");

        if(Receiver.getInstance() == null){
            Log.i("PageCallControl", "born Receiver.getInstance() == null");
            mHandler.sendEmptyMessageDelayed(3003, 2000);
        } else {
            Receiver.getInstance().bWifi_Scan = false;
            Log.i("PageCallControl", "bWifi_Scan = false; 10");
            Receiver.getInstance().stopRingtone();
            Receiver.getInstance().deinitSensor();

            m_imageCallState[0].setBackgroundResource(R.drawable.picture_dialing_end);
            m_imageCallState[1].setBackgroundResource(R.drawable.picture_dialing_end);

            m_imageCallState[0].setVisibility(View.INVISIBLE);
            m_imageCallState[1].setVisibility(View.INVISIBLE);

            m_imageCallState[0].setVisibility(View.VISIBLE);
            m_imageCallState[1].setVisibility(View.VISIBLE);

            new Thread() {
                @Override
                public void run() {
                    int iResult = -1000;

                    if (Receiver.getInstance().engine() != null) {
                        iResult = Receiver.getInstance().engine().rejectCall();
                    }
                    Log.i("PageCallControl", "rejectcall iResult == " + iResult);
                    if (iResult != 0) {
                        Receiver.getInstance().m_iCallState[0] = 0;
                        Receiver.getInstance().m_iCallState[1] = 0;
                        Receiver.getInstance().m_iCallID[0] = -1;
                        Receiver.getInstance().m_iCallID[1] = -1;
                        Receiver.getInstance().m_bStartCall = false;

                        Receiver.getInstance().m_bStartMobileCall = false;

                        // A new AppSettings instance is used only to call SetSetting after the
                        // static fields below are cleared.
                        AppSettings mAppSettings = new AppSettings(PageCallControl.this);

                        AppSettings.m_strLocalCallTag[0] = "";
                        AppSettings.m_strLocalCallTag[1] = "";
                        AppSettings.m_strRemoteCallTag = "";
                        AppSettings.m_iLocalSeq = 0;
                        AppSettings.m_strSrtpSendKey = "";

                        Log.i("PageCallControl", "20140312 IDLE12121212 tag= " + AppSettings.m_strLocalCallTag);
                        mAppSettings.SetSetting();

                        mHandler.sendEmptyMessageDelayed(3003, 2000);
                        Log.v("PageCallControl", "m_btnHangUp \tmHandler.sendEmptyMessageDelayed(MSG_BACK, 2000); End");

                        if (iResult == -1) {
                            Receiver.getInstance().broadcastCallStateChanged("WiFi", "WiFi Disable");
                            Receiver.getInstance().stopReceiver1(null);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Closes both slots on a worker thread by denying their dialogs with SIP 488. Only slot 0's
     * result is checked. If it fails, or there is no engine or SIP stack, both slots are reset to
     * idle and Receiver's status text is set with the TLS or plain presence icon, depending on the
     * transport. The screen then leaves after 2 s.
     */
    public void closeCall(){
        Log.d("PageCallControl", "closeCall: ");

        if(Receiver.getInstance() == null){
            mHandler.sendEmptyMessageDelayed(3003, 2000);
        } else {
            m_imageCallState[0].setVisibility(View.INVISIBLE);
            m_imageCallState[1].setVisibility(View.INVISIBLE);

            m_imageCallState[0].setBackgroundResource(R.drawable.picture_dialing_end);
            m_imageCallState[1].setBackgroundResource(R.drawable.picture_dialing_end);

            m_imageCallState[1].setVisibility(View.VISIBLE);
            m_imageCallState[0].setVisibility(View.VISIBLE);

            Receiver.getInstance().stopRingtone();
            Receiver.getInstance().deinitSensor();

            new Thread() {
                @Override
                public void run() {
                    int iResult = -1000;
                    if(Receiver.getInstance().engine() != null && Receiver.getInstance().mSipStack.m_clsSipStack != null){
                        Receiver.getInstance().mSipStack.m_clsSipStack.GetDialogManager().DenyCall(1, 488);
                        iResult = Receiver.getInstance().mSipStack.m_clsSipStack.GetDialogManager().DenyCall(0, 488);
                    }

                    if(iResult != 0) {
                        Log.v("PageCallControl", "failed to close call. iResult=" + iResult);
                        Receiver.getInstance().m_iCallState[0] = 0;
                        Receiver.getInstance().m_iCallState[1] = 0;
                        Receiver.getInstance().m_iCallID[0] = -1;
                        Receiver.getInstance().m_iCallID[1] = -1;

                        if (AppSettings.m_strTransport != null && AppSettings.m_strTransport.equals("TLS"))
                            Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available_tls, 0);
                        else
                            Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available, 0);

                        mHandler.sendEmptyMessageDelayed(3003, 2000);
                    }
                }
            }.start();
        }
    }

    /**
     * Without a media factory, it asks Receiver to start the register service instead of
     * answering. Otherwise a worker marks the first ringing slot (slot 0 before slot 1) as state
     * 9, stops the ringtone, waits 500 ms (another 500 ms if the ringtone still plays) and answers
     * through the engine. Example: with both slots ringing, only slot 0 is marked.
     */
    public void answerCall(){
        Log.d("PageCallControl", "answerCall: ");

        if(Receiver.getInstance().m_clsGipsFactory == null){
            Receiver.getInstance().StateEvent(0, "startRegisterService");
        } else if(Receiver.getInstance() == null){
            mHandler.sendEmptyMessageDelayed(3003, 2000);
        } else {
            new Thread(){
                @Override
                public void run() {
                    // ringing -> connecting
                    if(Receiver.getInstance().m_iCallState[0] == 1){
                        Receiver.getInstance().m_iCallState[0] = 9;
                        Log.i("PageCallControl", "UA_STATE_CONNECTING 0");
                    }else if(Receiver.getInstance().m_iCallState[1] == 1){
                        Receiver.getInstance().m_iCallState[1] = 9;
                        Log.i("PageCallControl", "UA_STATE_CONNECTING 1");
                    }
                    try {
                        Receiver.getInstance().stopRingtone();

                        sleep(500);

                        Log.v("PageCallControl", "isPlaying == 1");
                        if (Receiver.getInstance().m_Ringtone != null && Receiver.getInstance().m_Ringtone.isPlaying()) {
                            Log.v("PageCallControl", "isPlaying == true");
                            sleep(500);
                            Receiver.getInstance().engine().answerCall();
                        } else {
                            Log.v("PageCallControl", "isPlaying == false");
                            Receiver.getInstance().engine().answerCall();
                        }
                    } catch (InterruptedException ignored) {}
                }
            }.start();
        }
    }

    //hold & resume
    public void holdCall(int iCallID, boolean bHold){
        // Sends a hold or resume for a slot; reached from MSG_HANDLEHOLD0 and MSG_HANDLEHOLD1 and
        // from the idle branch. A slot whose id is -1 is skipped. The loudspeaker status is set
        // again from Receiver.m_bSpeakerMode after the request. m_bHold takes bHold only when the
        // engine returns 0.
        Log.i("PageCallControl", "born holdCall m_iCallID == " + Receiver.getInstance().m_iCallID[iCallID]);

        Log.i("PageCallControl", "born 20131211 iCallID = " + iCallID + ", bHold == " + bHold);
        if(Receiver.getInstance().m_iCallID[iCallID] != -1){
            Receiver.getInstance().stopRingtone();
            int iResult = -1000;

            Log.i("PageCallControl", "born holdCall engine == " + Receiver.getInstance().engine());
            if(Receiver.getInstance().engine() != null){
                iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
                Log.i("PageCallControl", "born 20131128 Receiver.getInstance().engine().m_iStatusCode = " + Receiver.getInstance().engine().m_iStatusCode);
            }

            if (Receiver.getInstance().m_bSpeakerMode) {
                Receiver.getInstance().m_clsGipsFactory.SetLoudspeakerStatus(true);
            } else {
                Receiver.getInstance().m_clsGipsFactory.SetLoudspeakerStatus(false);
            }

            if(iResult != 0) {
                Log.v("PageCallControl", "failed to holdcall. iResult=" + iResult);
            } else {
                Log.i("PageCallControl", "born 20131128 iResult = " + iResult);

                m_bHold[iCallID] = bHold;
            }
        }
    }

	/**
	 * Immediate form of CheckHold: it makes the same enabled-button and recording checks but calls
	 * the engine directly instead of posting a message. The two tests on m_bLocalHold and
	 * bIsChecked together pass only when they differ. Example: local hold true with m_bHold false
	 * passes; both true fails. The engine receives bHold, not m_bHold, and m_bHold takes it on
	 * success.
	 */
	public void holdCallCheck(int iCallID, boolean bHold) {
		Log.d("PageCallControl", "holdCallCheck: iCallID=" + iCallID + ", bHold=" + bHold);
		if (!m_btnHold[iCallID].isEnabled()) {
			System.out.println("callConference m_btnHold[iCallid].isEnabled() == false");
		}
		else {
			if (m_bRecord) {
				Log.i("PageCallControl", "born to stop Record inHold ");
				CheckRecord();
			}
			boolean bIsChecked = m_bHold[iCallID];
			// only act when the requested hold state differs from the engine's local hold state
			if (Receiver.getInstance().engine() != null
					&& (!Receiver.getInstance().engine().m_bLocalHold[iCallID] || !bIsChecked)
					&& (Receiver.getInstance().engine().m_bLocalHold[iCallID] || bIsChecked)) {
				Vibrator vibrate = (Vibrator) getSystemService("vibrator");
				vibrate.vibrate(20L);
				m_btnHold[iCallID].setEnabled(false);
				if (Receiver.getInstance().m_iCallID[iCallID] != -1) {
					int iResult = -1000;
					if (Receiver.getInstance().engine() != null)
						iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
					if (iResult != 0)
						Log.v("PageCallControl", "failed to holdcall. iResult=" + iResult);
					else
						m_bHold[iCallID] = bHold;
				}
			}
			else {
				System.out.println("callConference bIsChecked == return");
			}
		}
	}

	/**
	 * Acts on the typed number on a worker thread. It picks the slot for a new call and then uses
	 * m_iTransferType: 2 starts a non-conference call, 3 transfers the current call to the number,
	 * 4 starts a conference call. -1 and any other value do nothing.
	 */
	public void makeCall() {
		Log.d("PageCallControl", "makeCall: ");
		new Thread() {
			@Override public void run() {
				int iNewCall = 1;
				// Slot choice: if slot 0 is in call the new call uses slot 1; if only slot 1 is in
				// call it uses slot 0; with neither in call the default 1 stays.
				if (Receiver.getInstance().m_iCallState[0] == 3)
					iNewCall = 1;
				else if (Receiver.getInstance().m_iCallState[1] == 3)
					iNewCall = 0;

				Log.d("PageCallControl", "makeCall: m_iTransferType=" + m_iTransferType);
				switch (m_iTransferType) {
				case 2:
					Log.v("PageCallControl", "born m_btnDial MENU_TRANSFER_ID " + mEditTextDigits.getText().toString());
					Receiver.getInstance().engine().m_bConferenceMode = false;
					if (Receiver.getInstance().engine() != null)
						Receiver.getInstance().engine().StartCall(iNewCall, mEditTextDigits.getText().toString(), Receiver.getInstance().engine().m_bConferenceMode);
					break;
				case 3:
					Log.v("PageCallControl", "m_btnDial MENU_TRANSFERIMMEDIATE_ID");
					Receiver.getInstance().engine().m_bConferenceMode = false;
					if (Receiver.getInstance().engine() != null)
						Receiver.getInstance().engine().transferCall(mEditTextDigits.getText().toString());
					break;
				case 4:
					Log.v("PageCallControl", "m_btnDial makeCall MENU_CONFERENCECALL_ID");
					if (Receiver.getInstance().engine() != null)
						Receiver.getInstance().engine().StartCall(iNewCall, mEditTextDigits.getText().toString(), true);
					Log.v("PageCallControl", "PageCallControl m_bConferenceMode = " + Receiver.getInstance().engine().m_bConferenceMode);
					break;
				default:
					break;
				}
			}
		}.start();
	}
	
	/**
	 * Gated like onDestroy, running only when neither slot id is 0. It then finishes the screen if
	 * both ids are -1 and runs Destroy. moveBack calls it directly, which is how MSG_BACK closes
	 * the screen after a call.
	 */
	@Override
	public void onStop(){
		super.onStop();
		Log.d("PageCallControl", "onStop: ");
		if (Receiver.getInstance().m_iCallID[0] != 0 && Receiver.getInstance().m_iCallID[1] != 0)	{
			Log.v("PageCallControl", "onStop() Receiver.getInstance().m_iCallID[0]="+Receiver.getInstance().m_iCallID[0]+", Receiver.getInstance().m_iCallID[1]="+Receiver.getInstance().m_iCallID[1]+", m_iRejectCall="+Receiver.getInstance().m_iRejectCall);
			reenableKeyguard();
			if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1)
			{
				Log.v("PageCallControl", "LEGLE finish()");
				finish();
			}
			
			Destroy();
		}
		else	Log.i("PageCallControl", "onStop INCALL return");
	}

	/**
	 * Resets Receiver's reject counter and m_bPreventLockScreen, so refreshes use the real call
	 * states. If both slots are idle the screen leaves after 2 s; if either is in call the sensor
	 * is started. It then asks for an immediate caller-info refresh.
	 */
	@Override
	public void onStart(){
		super.onStart();
		Log.i("PageCallControl", "20151211 onStasrt");
		Log.v("PageCallControl", "onStart()");
		Receiver.getInstance().m_iRejectCall		= 0;
		Receiver.getInstance().m_bPreventLockScreen = false;
		
		// on SDK 5 to 7 the keyguard is disabled in onResume instead
		if (Integer.parseInt(Build.VERSION.SDK) < 5 || Integer.parseInt(Build.VERSION.SDK) > 7)
			disableKeyguard();
			
		if (Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0)
			mHandler.sendEmptyMessageDelayed(3003, 2000L);
		if (Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3)
			Receiver.getInstance().initSensor();
		sendHandleMessage(3013, 0L, 0);
	}

	/**
	 * Lowers the screen timeout again and starts a ticker thread if none is running. The thread
	 * creates tg at volume m_iHeadsetGain * 200 when the system DTMF-tone setting is 1 (the
	 * default). It posts 3004 (MSG_TICK) every second until onPause stops it, then releases tg.
	 */
	@Override
	public void onResume() {      
		super.onResume();       
		Log.d("PageCallControl", "onResume: ");
		
		if (Integer.parseInt(Build.VERSION.SDK) >= 5 && Integer.parseInt(Build.VERSION.SDK) <= 7)
			disableKeyguard();
		screenOff(true);
		
		if(th==null){
			running = true;
			th = new Thread(){
				@Override public void run(){
					
		          tg = null;
			       boolean mDTMFToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

			        if (mDTMFToneEnabled) {
			            try {
			                tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, AppSettings.m_iHeadsetGain*200);
			            } catch (RuntimeException e) {
			                Log.w("PageCallControl", "Exception caught while creating local tone generator: " + e);
			                tg = null;
			            }
			        }
	
					while(running){
						mHandler.sendEmptyMessage(3004);
						try{
							sleep(1000L);
						}catch(InterruptedException e){
							break;
						}
					}
					if (tg != null) {
			            tg.release();
			            tg = null;
			        }
					
					}
				};
			th.start();
		}
	}
	
	/**
	 * Stops the ticker thread by clearing running and interrupting its sleep, then restores the
	 * screen timeout saved by screenOff(true).
	 */
	@Override
	public void onPause(){      
		super.onPause();      
		Log.d("PageCallControl", "onPause: ");
		
		reenableKeyguard();
		if(th!=null){
			running = false;
			th.interrupt();  // 쓰레드 일시정지
			th = null;
		}

		screenOff(false);
	}

	/**
	 * Refreshes both slots, slot 0 first, then resizes the panels and copies the speaker and
	 * record flags from Receiver into the buttons and local flags. Where both slot refreshes set a
	 * shared button, slot 1's setting is the one that remains. It is synchronized on the screen,
	 * so refreshes from different threads do not interleave.
	 */
	synchronized void  CheckCallState(boolean bMoveTop){
		Log.v("PageCallControl", "-->CheckCallState("+bMoveTop+")");
		
		//PageCallControlの状態を更新
		CheckCallState(0, bMoveTop);
		CheckCallState(1, bMoveTop);
		ChangeSlideDownSize();
		
		if (m_iTransferType == 4) {
			Log.v("PageCallControl", "m_btnDial aaa MENU_CONFERENCECALL_ID");
		}

  		if (Receiver.getInstance().m_bSpeakerMode == true){
			m_btnSpeaker.setSelected(true);
			m_bSpeaker 	= true;
		}
		else{
			m_btnSpeaker.setSelected(false);
			m_bSpeaker 	= false;
		}
		
  		if (Receiver.getInstance().m_bRecordMode == true){
			m_btnRecord.setSelected(true);
			m_bRecord  	= true;
		}
		else{
			m_btnRecord.setSelected(false);
			m_bRecord  	= false;
		}
  		
		if (Receiver.m_clsGipsFactory != null) {
			if (!Receiver.m_clsGipsFactory.m_bEnableSRTPSend[0]
			|| !Receiver.m_clsGipsFactory.m_bEnableSRTPSend[1]) {
		  	}
		}
		Log.v("PageCallControl", "<--CheckCallState("+bMoveTop+", "+Receiver.getInstance().m_bSpeakerMode+", "+Receiver.getInstance().m_bMuteMode+")");
	}
	
	/**
	 * Reads the wired-headset switch state and name from sysfs into newState and newName. A
	 * missing file is logged as no headset support. An empty file makes read return -1, which the
	 * String constructor rejects; the general catch logs that exception.
	 */
	private final synchronized void readHeadsetState(){
		Log.d("PageCallControl", "readHeadsetState: ");
		final String uEventInfoPath = "/sys/class/switch/h2w/state";
		final String uEventInfoPath2 = "sys/class/switch/h2w/name";

		char[] buffer = new char[1024];
		try {
			int len = (new FileReader(uEventInfoPath)).read(buffer, 0, 1024);
			newState = Integer.valueOf((new String(buffer, 0, len)).trim());

			len = (new FileReader(uEventInfoPath2)).read(buffer, 0, 1024);
			newName = (new String(buffer, 0, len)).trim();

			Log.v("PageCallControl", "HeadsetObserver newState=" + newState + ", newName=" + newName);
		} catch (FileNotFoundException e) {
			Log.v("PageCallControl", "HeadsetObserver This kernel does not have wired headset support");

		} catch (Exception e) {
			Log.e("PageCallControl", "HeadsetObserver exception" + e.toString());
		}
	}

/*
 * Refreshes the call-control screen for the given call slot according to its call state
 * (0: idle, 1: incoming, 2: outgoing, 3: in call, 9: connecting).
 */
private void CheckCallState(int iCallID, boolean bMoveTop)
{
    Log.v("PageCallControl", "CheckCallState iCallID=" + iCallID + ", state(0)=" + Receiver.getInstance().m_iCallState[0] + ",state(1)=" + Receiver.getInstance().m_iCallState[1] + ",m_iCallID[" + iCallID + "]="
            + Receiver.getInstance().m_iCallID[iCallID] + ",m_iCallType[" + iCallID + "]" + Receiver.getInstance().m_iCallType[iCallID]);

    long lDuration = 0;

    Log.i("PageCallControl", "dev UpdateSlideDown = " + iCallID);
    // UpdateSlideDown runs first so that the panel, caller text, m_iInOutType and the call-log row
    // exist before the state-specific changes below.
    UpdateSlideDown(iCallID);

    // Any counted hang-up forces the idle path for this slot, whatever its real state. Example:
    // slot 0 in state 3 right after the hang-up press is handled as 0, so the ended text and
    // controls show at once.
    int state = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[iCallID];

    Log.v("PageCallControl", "CheckCallState state = (" + state + ")");

    // The same rule feeds the two status-image menus.
    myCallState = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[0];

    Log.v("PageCallControl", "myCallStatee = (" + myCallState + ")");

    anotherCallState = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[1];

    Log.v("PageCallControl", "anotherCallState = (" + anotherCallState + ")");

    // Used for SetSetting in the in-call and idle branches.
    AppSettings mAppSettings = new AppSettings(this);

    switch (state) {
    case 2:
    {
        Log.i("PageCallControl","dev 20131223 UA_STATE_OUTGOING_CALL iCallID = "+iCallID);

        // Outgoing call. In handover mode, a handover in progress leaves the screen untouched; in
        // LTE-only mode the LTE delay is reset to 0.
        if (AppSettings.m_bLTEOnly)
        {
            Receiver.getInstance().m_iLTEOnly_delay = 0;

        } else if (AppSettings.m_bHandover)
        {
            if (Receiver.getInstance().m_bHandovering)
            {
                Log.i("PageCallControl", "20150714 UA_STATE_OUTGOING_CALL m_bHandovering return");
                break;
            }

        }

        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_outgoing);

        m_imageCallState[iCallID].setVisibility(View.VISIBLE);
        m_btnHold2[iCallID].setVisibility(View.INVISIBLE);
        m_btnHold[iCallID].setVisibility(View.INVISIBLE);
        m_btnHangUp.setVisibility(View.VISIBLE);

        // A unicast call (type 0) gets the connecting text and enabled dialer, mute, speaker and
        // record buttons.
        if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
            m_tvCallState[iCallID].setText(getString(R.string.callcontrol_connecting));
            m_btnDialer.setVisibility(View.VISIBLE);
            m_btnDialer.setEnabled(true);
            Log.i("PageCallControl", "m_btnDialer.setEnabled(true) 3");
            m_btnMicMute.setVisibility(View.VISIBLE);
            m_btnMicMute.setEnabled(true);
            m_btnSpeaker.setVisibility(View.VISIBLE);
            m_btnSpeaker.setEnabled(true);
            m_btnRecord.setVisibility(View.VISIBLE);
            m_btnRecord.setEnabled(true);
        }

        m_tvDuration[iCallID].setVisibility(View.GONE);
        Log.i("PageCallControl", "m_tvDuration View.GONE 2");
        
        Log.v("PageCallControl", "stopTimer 2 = "+ iCallID);
        // Stopping the timer clears mEstablished, so the in-call branch starts timing afresh once
        // the call is answered.
        stopTimer(iCallID);

        Receiver.getInstance().m_iRejectCall = 0;

        Receiver.getInstance().initSensor();

        int[] callstate = new int[2];
        callstate[0] = Receiver.getInstance().getStateMode(0);
        callstate[1] = Receiver.getInstance().getStateMode(1);

        // With both slots busy, Receiver's Stop_newThrd is called.
        if (callstate[0] != 0 && callstate[1] != 0) {
            Receiver.getInstance().Stop_newThrd();
        }
        break;
    }
    case 1:
    {
        Log.i("PageCallControl","UA_STATE_INCOMING_CALL");

        // Incoming call: LTE-only mode sets a 5000 ms LTE delay.
        if (AppSettings.m_bLTEOnly) {
            Receiver.getInstance().m_iLTEOnly_delay = 5000;
        }

        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_incomming);

        m_imageCallState[iCallID].setVisibility(View.VISIBLE);

        Log.v("PageCallControl", "HandFreeCallType 1= " + Receiver.getInstance().m_iCallType[iCallID]);

        try {
            // While Receiver's mPhoneState reports the telephony state as ringing or off-hook, the
            // app's ringtone is stopped rather than started.
            if (Receiver.getInstance().mPhoneState == TelephonyManager.CALL_STATE_RINGING
                    || Receiver.getInstance().mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.i("PageCallControl","dev checkcallstate ringing || offhook");
                Receiver.getInstance().stopRingtone();
            } else {
                Log.v("PageCallControl", "HandFree Call Type = " + Receiver.getInstance().m_iCallType[iCallID]);

                // broadcast calls answered automatically play no ringtone
                if (Receiver.getInstance().m_iOldCallType[iCallID] == 1) {
                    if (AppSettings.m_bUseAutoOnBroadcasting) {
                        Log.i("PageCallControl","dev Calltpe == 3");
                    } else {
                        // The ringtone starts only if it is not already playing, so repeated
                        // refreshes do not restart it.
                        if (Receiver.getInstance().m_Ringtone == null || Receiver.getInstance().m_Ringtone.isPlaying() == false)
                            Receiver.getInstance().ProcessRingtone();
                    }
                } else {
                    if (Receiver.getInstance().m_Ringtone == null || Receiver.getInstance().m_Ringtone.isPlaying() == false)
                        Receiver.getInstance().ProcessRingtone();
                }
            }

            m_tvDuration[iCallID].setVisibility(View.GONE);
            Log.i("PageCallControl", "m_tvDuration View.GONE 1");
            Log.v("PageCallControl", "stopTimer 1 = "+ iCallID);
            stopTimer(iCallID);

            Receiver.getInstance().m_iRejectCall = 0;

            // The dial button becomes the answer button. For a unicast call, mute, speaker and
            // record are disabled until the call is answered.
            m_btnDial.setVisibility(View.VISIBLE);
            m_btnDial2.setText(R.string.call_answer);

            Log.v("PageCallControl", "HandFreeCallType 2= " + Receiver.getInstance().m_iCallType[iCallID]);

            if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                m_btnDialer.setVisibility(View.VISIBLE);
                m_btnMicMute.setVisibility(View.VISIBLE);
                m_btnMicMute.setEnabled(false);
                m_btnSpeaker.setVisibility(View.VISIBLE);
                m_btnSpeaker.setEnabled(false);
                m_btnRecord.setVisibility(View.VISIBLE);
                m_btnRecord.setEnabled(false);
            }

            m_btnTransfer.setVisibility(View.GONE);
            m_btnCancel.setVisibility(View.GONE);

            if (bMoveTop) {
                Log.e("PageCallControl", "m_bUseAutoOnBroadcasting CheckCallState moveTop(0)");
                Receiver.getInstance().moveTop(0);
            }

            Log.v("PageCallControl", "HandFreeCallType 3= " + Receiver.getInstance().m_iCallType[iCallID]);

            // A broadcast call (type 1) is answered on the speaker at once when auto-answer is
            // enabled.
            if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
                Log.e("PageCallControl", "m_bUseAutoOnBroadcasting CheckCallState MSG_ANSWER_SPEAKER");
                if (AppSettings.m_bUseAutoOnBroadcasting) {
                    Log.e("PageCallControl", "m_bUseAutoOnBroadcasting CheckCallState MSG_ANSWER_SPEAKER OK");
                    mHandler.sendEmptyMessageDelayed(3002, 0);
                }
            }
        } catch (Exception e) {
            Log.e("PageCallControl", "Exception CheckCallState() UA_STATE_INCOMING_CALL()");
        }

        Log.e("PageCallControl", "m_btnDial ---------------- ");

        m_btnHangUp.setVisibility(View.VISIBLE);
        m_btnDial.setEnabled(true);
        break;
    }
    case 3:
    {
        Log.i("PageCallControl","UA_STATE_INCALL("+iCallID+")");

        // In handover or LTE-only mode, the dialog's tags, call id, sequence (local plus info
        // sequence), SRTP send key, register sequence and challenge are copied into AppSettings
        // and saved. startTimer and the idle branch later test the saved local tag to treat a call
        // as carried over a handover.
        if (AppSettings.m_bHandover || AppSettings.m_bLTEOnly)
        {
            if (Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG != null && !Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG.equals(""))
            {
                AppSettings.m_strLocalCallTag[iCallID] = Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG;
                AppSettings.m_strRemoteCallTag = Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG;
                AppSettings.m_strCall_Id = Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id;
                AppSettings.m_iLocalSeq = (Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq + Receiver.getInstance().engine().m_clsSipStack.m_iInfoSeq);
                Log.i("PageCallControl","m_iLocalSeq = "+AppSettings.m_iLocalSeq);
                AppSettings.m_strSrtpSendKey = Receiver.getInstance().engine().m_clsSipStack.m_strSrtpSendKey;
                AppSettings.m_iRegiSeq = Receiver.getInstance().engine().m_clsSipStack.m_iRegiSeq;
                AppSettings.m_strChallenge = Receiver.getInstance().engine().m_clsSetup.m_clsChallenge.toString();

                mAppSettings.SetSetting();
                Log.i("PageCallControl", "20140312 m_strCall_Id tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id);
                Log.i("PageCallControl", "20140312 m_strLocalTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG);
                Log.i("PageCallControl", "20140312 m_strRemoteTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG);
                Log.i("PageCallControl", "20140312 m_iLocalSeq tag= " + Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq);
                Log.i("PageCallControl", "20140312 m_strSrtpSendKey stored");
            }
        }

        Log.i("PageCallControl","20141017 m_btnRecord.isSelected() "+ m_btnRecord.isSelected());

        // Restores the recording look from Receiver.m_bRecordMode, so a recreated screen shows a
        // recording that is still running. Slot 1's indicator replaces slot 0's when slot 1 has an
        // id.
        if (Receiver.getInstance().m_bRecordMode )
        {
            Log.i("PageCallControl","20141017 m_btnRecord.isSelected() == true");
            m_btnRecord.setText(R.string.Recording_Sotp);
            m_btnRecord.setSelected(true);
            m_bRecord = true;
            Receiver.getInstance().m_bRecordMode = true;

            if (Receiver.getInstance().m_iCallID[0] > -1){
                m_btnRecordView[0].setVisibility(View.VISIBLE);
                m_btnRecordView[0].setEnabled(false);
            }
            if (Receiver.getInstance().m_iCallID[1] > -1){
                m_btnRecordView[1].setVisibility(View.VISIBLE);
                m_btnRecordView[1].setEnabled(false);
                m_btnRecordView[0].setVisibility(View.INVISIBLE);
            }
        }
        m_imageCallState[iCallID].setVisibility(View.INVISIBLE);

        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);

        m_imageCallState[iCallID].setVisibility(View.VISIBLE);
        m_btnHold2[iCallID].setVisibility(View.VISIBLE);
        m_btnHold[iCallID].setVisibility(View.VISIBLE);
        
        // The dial button now invites a second call.
        m_btnDial2.setText(R.string.call_invite);

        m_btnHangUp.setEnabled(true);
        m_btnMicMute.setEnabled(true);

        Log.i("PageCallControl","20141017 m_bMicMute"+ m_bMicMute);

        // A mute kept in Receiver is sent to the engine again and shown: both slots, or the only
        // active one, are muted, with one indicator visible.
        if (Receiver.getInstance().m_bMuteMode)
        {
            Log.i("PageCallControl","20141017 m_bMicMute == true");
            m_btnMicMute.setText(R.string.UnMute);
            m_btnMicMute.setSelected(true);
            m_bMicMute = true;
            Receiver.getInstance().m_bMuteMode = true;

            if (Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] > -1)
            {
                Log.i("PageCallControl","dev 20140204 m_iCallID[0] > -1 && m_iCallID[1] > -1");
                Receiver.m_clsGipsFactory.MuteSend2(0, true);
                Receiver.m_clsGipsFactory.MuteSend2(1, true);
                m_btnMuteView[0].setVisibility(View.VISIBLE);
                m_btnMuteView[0].setEnabled(true);
                m_btnMuteView[1].setVisibility(View.INVISIBLE);
                m_btnMuteView[1].setEnabled(false);
            } else if (Receiver.getInstance().m_iCallID[0] > -1)
            {
                Log.i("PageCallControl","dev 20140204 m_iCallID[0] > -1");
                Receiver.m_clsGipsFactory.MuteSend2(0, true);
                m_btnMuteView[0].setVisibility(View.VISIBLE);
                m_btnMuteView[0].setEnabled(true);
                m_btnMuteView[1].setVisibility(View.INVISIBLE);
                m_btnMuteView[1].setEnabled(false);
            } else if (Receiver.getInstance().m_iCallID[1] > -1)
            {
                Log.i("PageCallControl","dev 20140204 m_iCallID[1] > -1");
                Receiver.m_clsGipsFactory.MuteSend2(1, true);
                m_btnMuteView[1].setVisibility(View.VISIBLE);
                m_btnMuteView[1].setEnabled(true);
                m_btnMuteView[0].setVisibility(View.INVISIBLE);
                m_btnMuteView[0].setEnabled(false);
            }
        }

        if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 486)
            Log.v("PageCallControl", "_486_BUSY_HERE == _486_BUSY_HERE");

        m_btnSpeaker.setEnabled(true);
        m_btnRecord.setEnabled(true);

        // A slot with a call id ends the watchdog. With the keypad open, dial shows only while the
        // other slot is free, and transfer hides. With the keypad closed, transfer shows for a
        // single unicast call; for slot 0 its status code must also not be 486.
        if (Receiver.getInstance().m_iCallID[0] > -1) {
            if (m_cOpenTimer != null) {
                m_cOpenTimer.cancel();
                m_cOpenTimer = null;
            }

            if (((LinearLayout) findViewById(R.id.groupDialer)).isShown()) {
                m_bDialer = true;
                if (Receiver.getInstance().m_iCallID[1] == -1) {
                    m_btnDial.setVisibility(View.VISIBLE);
                }

                m_btnTransfer.setVisibility(View.GONE);
            } else {
                m_bDialer = false;
                m_btnDial.setVisibility(View.GONE);
                if (Receiver.getInstance().m_iCallID[1] == -1) {

                    if (Receiver.getInstance().m_iCallType[iCallID] == 0
                            && Receiver.getInstance().m_iSipStatusCode[iCallID] != 486) {
                        m_btnTransfer.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                m_btnDialer.setVisibility(View.VISIBLE);
                m_btnHold2[0].setVisibility(View.VISIBLE);
                m_btnHold[0].setVisibility(View.VISIBLE);
                m_btnHold[0].setEnabled(true);
            } else {
                m_btnDialer.setVisibility(View.GONE);
            }
        }

        if (Receiver.getInstance().m_iCallID[1] > -1) {

            if (m_cOpenTimer != null) {
                m_cOpenTimer.cancel();
                m_cOpenTimer = null;
            }

            if (((LinearLayout) findViewById(R.id.groupDialer)).isShown()) {
                m_bDialer = true;
                if (Receiver.getInstance().m_iCallID[0] == -1) {
                    m_btnDial.setVisibility(View.VISIBLE);
                }
                m_btnTransfer.setVisibility(View.GONE);

            } else {
                m_bDialer = false;
                m_btnDial.setVisibility(View.GONE);

                if (Receiver.getInstance().m_iCallID[0] == -1) {
                    if (Receiver.getInstance().m_iCallType[iCallID] == 0) {

                        m_btnTransfer.setVisibility(View.VISIBLE);

                        Log.i("PageCallControl","20140617 m_btnTransfer.setVisibility(View.VISIBLE); 111 INCALL");
                    }
                }
            }

            Log.v("PageCallControl", "AcmeTransfer == m_iCallType = " + Receiver.getInstance().m_iCallType[iCallID]);

            if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                m_btnDialer.setVisibility(View.VISIBLE);
                m_btnHold2[1].setVisibility(View.VISIBLE);
                m_btnHold[1].setVisibility(View.VISIBLE);
                m_btnHold[1].setEnabled(true);
            } else {
                m_btnDialer.setVisibility(View.GONE);
            }
        }

        // For a slot with a call id, the log row is updated as established, the chronometer is
        // started and RTCP polling begins. A missed or rejected type becomes incoming (1) once a
        // caller is known, so an answered call is logged as received.
        if (Receiver.getInstance().m_iCallID[iCallID] > -1)
        {
            m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);

            // an answered missed (3) or rejected (4) call is logged as incoming (1)
            if ((m_iInOutType[iCallID] == 3 || m_iInOutType[iCallID] == 4 )&& Receiver.getInstance().m_strCaller[iCallID] != null && Receiver.getInstance().m_strCaller[iCallID].length() > 0)
            {
                Log.i("PageCallControl","(00000)inoutcalltype updateCalls before "+ m_iInOutType[iCallID]);
                m_iInOutType[iCallID] = 1;
            }

            Log.i("PageCallControl","20141121 (8) updateCalls");
            DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null,
                    Receiver.getInstance().m_strDisplayName[iCallID], 0, m_iInOutType[iCallID], 1, Receiver.getInstance().GetCallStrKey(iCallID));

            Log.v("PageCallControl", "20141002 INCALL mEstablished Init Value = " + Receiver.getInstance().mEstablished[iCallID]);

            Log.i("PageCallControl","(11111)inoutcalltype updateCalls before "+ m_iInOutType[iCallID]);
            startTimer(iCallID);
            Log.i("PageCallControl","(22222)inoutcalltype updateCalls after "+ m_iInOutType[iCallID]);

            Log.v("PageCallControl", "20141002 INCALL mEstablished Start Value = " + Receiver.getInstance().mEstablished[iCallID]);

            QoS(iCallID);
        }

        // Shared controls stay visible while any slot has a call id; mute is shown only when slot
        // 0's call is unicast.
        if (Receiver.getInstance().m_iCallID[0] > -1 || Receiver.getInstance().m_iCallID[1] > -1)
        {
            if (Receiver.getInstance().m_iCallType[0] == 0) {
                m_btnMicMute.setVisibility(View.VISIBLE);
            }

            m_btnSpeaker.setVisibility(View.VISIBLE);
            m_btnRecord.setVisibility(View.VISIBLE);
        }

        if (Receiver.getInstance().m_iCallState[0] == 3
                && Receiver.getInstance().m_iCallState[1] == 3)
        {
            m_btnCancel.setVisibility(View.GONE);
            m_btnCancel.setEnabled(false);
        }

        // A local hold reported by the engine is always shown as held here, even if m_bHold said
        // otherwise.
        if (Receiver.getInstance().engine().m_bLocalHold[iCallID]) {
            m_bHold[iCallID] = true;
            setHold(iCallID, m_bHold[iCallID]);

        }

        if (Receiver.getInstance().m_iCallType[iCallID] == 0)
        {
            // When either side holds the call, the state text turns red, and a slot held only by
            // the far end (m_bHold false) gets its hold button disabled. Otherwise Receiver's
            // state text is shown in black and the hold button is enabled.
            if (Receiver.getInstance().engine() != null
                    && (Receiver.getInstance().engine().m_bLocalHold[iCallID] || Receiver.getInstance().engine().m_bRemoteHold[iCallID]))
            {
                if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                    m_tvCallState[iCallID].setText(getResources().getString(R.string.callcontrol_callholding));

                }
                m_tvCallState[iCallID].setTextColor(Color.RED);
                if (m_bHold[iCallID] == false)
                    m_btnHold[iCallID].setEnabled(false);
            } else
            {
                Log.i("PageCallControl","getState ======= "+ Receiver.getInstance().getState(iCallID));

                m_tvCallState[iCallID].setText(Receiver.getInstance().getState(iCallID));
                m_tvCallState[iCallID].setTextColor(Color.BLACK);
                m_btnHold[iCallID].setEnabled(true);
            }
        } else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
            // Broadcast (type 1) and wakeup (type 2) calls hide speaker and record.
            m_tvCallState[iCallID].setText(R.string.callcontrol_broadcastingestablished);
            m_tvCallState[iCallID].setTextColor(Color.RED);
            m_btnSpeaker.setVisibility(View.INVISIBLE);
            m_btnRecord.setVisibility(View.INVISIBLE);
        } else if (Receiver.getInstance().m_iCallType[iCallID] == 2) {
            Log.v("PageCallControl", "wakeup call -------------------");
            m_btnSpeaker.setVisibility(View.INVISIBLE);
            m_btnRecord.setVisibility(View.INVISIBLE);
        }

        EnableCheckDialerButton();

        Receiver.getInstance().initSensor();
        break;
    }
    case 0: {
        Log.i("PageCallControl","20151106 updatecall : "+ m_iInOutType[iCallID]);

        // Ended text for a slot whose id is now -1, chosen from the SIP status code. For example,
        // 486 adds busy; 408 adds timeout, or termination during handover in LTE handover mode;
        // 603 and 600 add declined; 487 and 200 show the plain text. Unlisted codes show the
        // handover text only when a local call tag is saved, and otherwise leave the text as it
        // was.
        if (Receiver.getInstance().m_iCallID[iCallID] == -1 && m_bTobeClose == false)
        {
            if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                String strRcsInfo = getString(R.string.callcontrol_callended);
                String strRcsInfoCAS = getString(R.string.callcontrol_callended2);

                if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 486) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_busy) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 302) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_callforward) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 408) {

                    Log.i("PageCallControl","20150528 m_bLTEHandoverMode <- m_bHandoverCall 0" + Receiver.getInstance().m_bLTEHandoverMode);

                    if (Receiver.getInstance().m_bLTEHandoverMode)
                    {
                        Log.i("PageCallControl","20150528 m_bLTEHandoverMode <- m_bHandoverCall 1" + Receiver.getInstance().m_bLTEHandoverMode);

                        m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.call_termination_during_handover) + ")");

                    } else
                    {
                        Log.i("PageCallControl","20150528 m_bLTEHandoverMode <- m_bHandoverCall 2" + Receiver.getInstance().m_bLTEHandoverMode);

                        m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_timeout) + ")");
                    }

                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 403) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_forbidden) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 404) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_notfound) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 500) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_internalservererror) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 491) {
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.callcontrol_forbidden) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 603
                        || Receiver.getInstance().m_iSipStatusCode[iCallID] == 600) {
                    Log.i("PageCallControl", "dev 20131220 _603_DECLINE");
                    m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getResources().getString(R.string.callcontrol_declined) + ")");
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 487
                        || Receiver.getInstance().m_iSipStatusCode[iCallID] == 200) {
                    m_tvCallState[iCallID].setText(strRcsInfo);
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 700) {
                    // call completed elsewhere (200)
                    m_tvCallState[iCallID].setText(strRcsInfoCAS + "\n(" + getResources().getString(R.string.callcontrol_200callcompletedelsewhere) + ")");

                    Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();

                    // For 700 the call-log row is deleted. Both 700 and 701 stamp mEstablished
                    // with the current time.
                    DatabaseManager.engine(null).deleteCalls(Receiver.getInstance().m_lRowId[iCallID]);
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 701) {
                    // call completed elsewhere (400)
                    m_tvCallState[iCallID].setText(strRcsInfoCAS + "\n(" + getResources().getString(R.string.callcontrol_400callcompletedelsewhere) + ")");

                    Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
                } else
                {
                    Log.i("PageCallControl","20150629 Change m_tvCallstate");
                    if ((AppSettings.m_strLocalCallTag[0] != null && AppSettings.m_strLocalCallTag[0].length() > 0 && !AppSettings.m_strLocalCallTag[0].equals(""))
                            || (AppSettings.m_strLocalCallTag[1] != null && AppSettings.m_strLocalCallTag[1].length() > 0 && !AppSettings.m_strLocalCallTag[1].equals("")))
                    {
                        m_tvCallState[iCallID].setText(strRcsInfo + "\n(" + getString(R.string.call_termination_during_handover) + ")");
                    }
                }
            } else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
                m_tvCallState[iCallID].setText(R.string.callcontrol_broadcastingended);
            }

            if (Receiver.getInstance().m_iCallID[0] == -1) {
                Log.i("PageCallControl","dev 20131220 Receiver.getInstance().m_iCallID[0] == -1 iCallID = "+ iCallID);
                m_btnTransfer.setVisibility(View.GONE);
            }

            // If the other slot is still in call, transfer stays available.
            if (Receiver.getInstance().m_iCallState[1] == 3) {
                Log.i("PageCallControl","dev 20131220 Receiver.getInstance().m_iCallState[1]  == SipUserAgent.UA_STATE_INCALL iCallID = "+ iCallID);
                m_btnTransfer.setVisibility(View.VISIBLE);
                Log.i("PageCallControl","20140617 m_btnTransfer.setVisibility(View.VISIBLE); 3333 INCALL");
            }

            // With no call in either slot, all call controls are hidden.
            if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1) {
                m_btnDialer.setVisibility(View.GONE);
                m_btnMicMute.setVisibility(View.GONE);
                m_btnSpeaker.setVisibility(View.GONE);
                m_btnRecord.setVisibility(View.GONE);

                m_btnTransfer.setVisibility(View.GONE);
                m_btnCancel.setVisibility(View.GONE);
                m_btnHangUp.setVisibility(View.GONE);

                Log.i("PageCallControl", "20140617 m_btnHangUp.setVisibility(View.GONE) 1 IDLE;");
                m_btnDialer.setVisibility(View.GONE);
            }
        }

        // With both slots free, mute mode is forced on so CheckMic(true) takes its unmute path and
        // clears every slot and indicator. Otherwise only the cancel button is hidden.
        if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1) {
            Receiver.getInstance().m_bMuteMode = true;

            Log.v("PageCallControl", "Hangup & m_bMicMute Stop... CallId = " + iCallID);

            CheckMic(true);
        } else {
            Log.v("PageCallControl", "CANCEL .............. GONE");
            Log.v("PageCallControl", "dev 20131220 CANCEL .............. GONE");
            m_btnCancel.setVisibility(View.GONE);
            m_btnCancel.setEnabled(false);
        }

        // Resumes this slot in the engine while any call remains; holdCall does nothing if this
        // slot's own id is already -1.
        if (Receiver.getInstance().m_iCallID[0] != -1 || Receiver.getInstance().m_iCallID[1] != -1)
            holdCall(iCallID, false);

        // The slot's hold controls are reset to not held and hidden, and its status image shows
        // the end picture.
        m_bHold[iCallID] = false;
        setHold(iCallID, m_bHold[iCallID]);
        
        m_btnHold2[iCallID].setVisibility(View.INVISIBLE);
        m_btnHold[iCallID].setVisibility(View.INVISIBLE);

        Log.i("PageCallControl","dev 20131220 UA_STATE_IDLE iCallID = "+iCallID);
        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_end);

        Receiver.getInstance().m_bLockScreen = false;

        if (Receiver.getInstance().m_clsHandler == null)
            Receiver.getInstance().prepareHandle();

        // Removing before sending keeps only one 2011 message queued on Receiver's handler, due
        // 200 ms later.
        Receiver.getInstance().m_clsHandler.removeMessages(2011);
        Receiver.getInstance().m_clsHandler.sendEmptyMessageDelayed(2011, 200);

        Receiver.getInstance().releaseWakeLock();

        Log.v("PageCallControl", "[ShowLockScreen] Opened");

        Log.v("PageCallControl", "PageCall mEstablished[" + iCallID + "]=" + Receiver.getInstance().mEstablished[iCallID]);
        Log.v("PageCallControl", "PageCall m_lRowId[" + iCallID + "]=" + Receiver.getInstance().m_lRowId[iCallID]);

        if (iCallID == 1 && Receiver.getInstance().m_lRowId[iCallID] > 0)
        {

        }

        if (Receiver.getInstance().m_lRowId[iCallID] > 0) {
            Log.v("PageCallControl", "dev 20131220 Receiver.getInstance().m_lRowId[iCallID] > 0");

            String strCallee = "";
            if (Receiver.getInstance().m_strCaller[iCallID] != null && Receiver.getInstance().m_strCaller[iCallID].length() > 0)
                strCallee = Receiver.getInstance().m_strCallee[iCallID];
            else if (Receiver.getInstance().m_strCallee[iCallID] != null && Receiver.getInstance().m_strCallee[iCallID].length() > 0)
                strCallee = Receiver.getInstance().m_strCallee[iCallID];

            if (strCallee == null || strCallee.length() == 0)
                if (Receiver.getInstance().m_strCaller2[iCallID] != null)
                    strCallee = Receiver.getInstance().m_strCaller2[iCallID];

            // call log types: 1 incoming, 2 outgoing, 3 missed, 4 rejected
            if (bCheckRejectCall[iCallID])
            {
                // A reject flagged by the hang-up button overrides the stored type.
                m_iInOutType[iCallID] = 4;
            }

            // Rejected: the timer is stopped, the row is written as type 4 with duration 0, and a
            // reject notice is raised with slot 0's caller text. Status 700 is excluded because
            // that row was already deleted.
            if (m_iInOutType[iCallID] == 4 && bCheckRejectCall[iCallID] == true && Receiver.getInstance().m_iSipStatusCode[iCallID] != 700)
            {
                Log.v("PageCallControl", "updateCalls 1 - 1 = " + lDuration);

                Log.v("PageCallControl", "devuser Receiver.getInstance().m_lRowId[iCallID] = " + Receiver.getInstance().m_lRowId[iCallID]);
                Log.v("PageCallControl", "devuser Receiver.getInstance().GetCallStrKey(iCallID) = " + Receiver.getInstance().GetCallStrKey(iCallID));

                stopTimer(iCallID);

                lDuration = 0;

                Log.i("PageCallControl","20141121 (2) updateCalls");

                boolean bresult = DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null, Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        4, 1, Receiver.getInstance().GetCallStrKey(iCallID));

                Log.v("PageCallControl", "devuser bresult = "+bresult);

                Receiver.getInstance().notifyRejectCall(m_tvCallerFirst[0].getText().toString());

            } else if (m_iInOutType[iCallID] == 3 && bCheckRejectCall[iCallID] == false && Receiver.getInstance().m_iSipStatusCode[iCallID] != 700)
            {
                // Missed: duration 0, and the answered flag is 0 when a hang-up was counted. A
                // handover call that did not time out (408) is notified as rejected; any other is
                // notified as missed.
                Log.i("PageCallControl","bCheckRejectCall[iCallID] = "+bCheckRejectCall[iCallID]);

                Log.v("PageCallControl", "updateCalls 1 = " + lDuration);

                Log.v("PageCallControl", "stopTimer 3");

                stopTimer(iCallID);

                lDuration = 0;

                Log.i("PageCallControl","20141121 (3) updateCalls");

                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null, Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));

                Log.i("PageCallControl","201500529 m_bHandoverCall = "+ Receiver.getInstance().m_bHandoverCall);

                if (Receiver.getInstance().m_bHandoverCall && Receiver.getInstance().m_iSipStatusCode[iCallID] != 408)
                {
                    Receiver.getInstance().notifyRejectCall(m_tvCallerFirst[0].getText().toString());
                } else
                {
                    Receiver.getInstance().notifyMissedCall(m_tvCallerFirst[0].getText().toString());
                }

            } else if (m_iInOutType[iCallID] == 1 && bCheckRejectCall[iCallID] == false) {
                // Answered incoming: stopTimer's milliseconds become whole seconds, so 60500 ms is
                // logged as 60.
                Log.v("PageCallControl", "stopTimer 4 iCallID"+iCallID);
                lDuration = stopTimer(iCallID) / 1000;
                Log.v("PageCallControl", "updateCalls INCOMING_TYPE = " + lDuration);

                Log.i("PageCallControl","20141121 (4) updateCalls");

                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));
            } else if (m_iInOutType[iCallID] == 2) {
                Log.i("PageCallControl","dev 20131220 m_iInOutType[iCallID] == CallLog.Calls.OUTGOING_TYPE");
                // Outgoing: the same seconds rule applies, and the number logged is m_strCallOrg.
                lDuration = stopTimer(iCallID) / 1000;
                Log.v("PageCallControl", "updateCalls OUTGOING_TYPE = " + lDuration + ", " + Receiver.getInstance().m_strCallOrg[iCallID]);

                Log.i("PageCallControl","20141121 (5) updateCalls");

                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));
            } else {
                // Any other type: a pickup is logged as incoming with flag 0, a flagged reject
                // writes nothing, and otherwise the row gets type -1.
                Log.v("PageCallControl", "acmecorp updateCalls Default Call  = " + Receiver.getInstance().m_strDisplayName[iCallID] + ")");
                Log.i("PageCallControl", "dev 20131220 updateCalls Default Call  = " + Receiver.getInstance().m_strDisplayName[iCallID] + ")");
                lDuration = stopTimer(iCallID) / 1000;
                if (Receiver.getInstance().bPickup) {
                    Log.v("PageCallControl", "updateCalls 3 = " + lDuration);

                    Log.i("PageCallControl","20141121 (6) updateCalls");

                    DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID],
                            lDuration, 1, 0, Receiver.getInstance().GetCallStrKey(iCallID));
                } else if (bCheckRejectCall[iCallID]) {
                    Log.v("PageCallControl", "updateCalls 4 -1 = ");
                } else {
                    Log.v("PageCallControl", "updateCalls 4 = " + lDuration);

                    Log.i("PageCallControl","20141121 (7) updateCalls");

                    DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID],
                            lDuration, -1, 0, Receiver.getInstance().GetCallStrKey(iCallID));
                }
            }
        }
        // Clearing the row id lets UpdateSlideDown insert a new row for the next call in this
        // slot.
        Receiver.getInstance().m_lRowId[iCallID] = 0;

        // Both slots free and idle: saved call tags are cleared and stored, and the keypad and
        // dial button are reset. The screen leaves after 2 s, or 5 s when slot 0's end reason is
        // not -1. mEstablished is zeroed, orientation and sensor listening stop, and the close
        // timer starts.
        if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1
                && Receiver.getInstance().m_iCallState[0] == 0
                && Receiver.getInstance().m_iCallState[1] == 0)
        {
            AppSettings.m_strLocalCallTag[0] = "";
            AppSettings.m_strLocalCallTag[1] = "";
            AppSettings.m_strRemoteCallTag = "";
            AppSettings.m_iLocalSeq = 0;

            Log.i("PageCallControl", "20140312 IDLE12121212 tag= " + AppSettings.m_strLocalCallTag);

            mAppSettings.SetSetting();

            Log.i("PageCallControl","dev 20131220 idle / idle");

            HideDialer();

            m_btnDial.setVisibility(View.GONE);
            m_btnDial.setEnabled(true);

            Log.i("PageCallControl","20140617 m_btnHangUp.setVisibility(View.GONE) 2222 IDLE;");

            mHandler.sendEmptyMessageDelayed(3003, Receiver.getInstance().m_iCallEndReason[0] == -1 ? 2000 : 5000);

            Log.v("PageCallControl", "UpdateCalls mEstablished =0 0");
            Receiver.getInstance().mEstablished[0] = 0;
            Receiver.getInstance().mEstablished[1] = 0;

            Log.i("PageCallControl","mEstablished = 0, 3");

            if (OrientationManager.isListening()) {
                OrientationManager.stopListening();
            }

            Receiver.getInstance().deinitSensor();

            StartCloseTimer();
        }

        // A slot with no call id is wiped for reuse: reject flag, caller and callee names, call
        // type back to unicast (0), and its local call tag, which is saved.
        if (Receiver.getInstance().m_iCallID[iCallID] == -1){
            bCheckRejectCall[iCallID] = false;
            Log.i("PageCallControl","dev 20131220 Receiver.getInstance().m_iCallID[iCallID] == -1");
            Receiver.getInstance().m_strCaller[iCallID] = "";
            Receiver.getInstance().m_strCaller2[iCallID] = "";
            Receiver.getInstance().m_strCallee[iCallID] = "";
            Receiver.getInstance().m_iCallType[iCallID] = 0;
            AppSettings.m_strLocalCallTag[iCallID] = "";
            mAppSettings.SetSetting();
        }
        break;
    }
    // State 9 is set by answerCall while the answer is in progress; only the text changes.
    case 9:
        Log.i("PageCallControl","dev UA_STATE_CONNECTING");
        m_tvCallState[iCallID].setText(getString(R.string.callcontrol_connecting));
        break;
    default:
        break;
    }
}

	/**
	 * Called for MSG_BACK; onStop decides whether the screen finishes.
	 */
	void moveBack() {
		Log.v("PageCallControl", "moveBack()");
		onStop();
		return;
	}
	
	void disableKeyguard() {
		Log.d("PageCallControl", "disableKeyguard: ");
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion >= 5) {
			Integer.parseInt(Build.VERSION.SDK);
		}
		return;
	}
	
	void reenableKeyguard() {
		Log.d("PageCallControl", "reenableKeyguard: ");
		return;
	}
	
	/**
	 * Closes the keypad and clears the digits. The dial button stays while either slot rings,
	 * because it then answers. Transfer and hang-up come back for a single unicast call once it is
	 * in call. The dialer button's enabled state is then recomputed.
	 */
	private void HideDialer() {
		Log.d("PageCallControl", "HideDialer: ");
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.GONE);
		m_btnDialer.setSelected(false);
		m_bDialer = false;
		if( Receiver.getInstance().m_iCallState[0]!=1 && Receiver.getInstance().m_iCallState[1]!=1) {
			m_btnDial.setVisibility(View.GONE);
		}

		//transfer mode caller phone
		if ( Receiver.getInstance().m_iCallID[0]> -1  && Receiver.getInstance().m_iCallID[1] == -1 && Receiver.getInstance().m_iCallType[0]==0 ) {
			if	( Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3 ){
				m_btnTransfer.setVisibility(View.VISIBLE);
				Log.i("PageCallControl","20140617 m_btnTransfer.setVisibility(View.VISIBLE); 2222 HiderDialer");
				m_btnHangUp.setVisibility(View.VISIBLE);
			}
		}
		mEditTextDigits.setText(null);
		EnableCheckDialerButton();

	}

	/**
	 * Opens the keypad, hides transfer and shows the dial button while a slot rings, then clears
	 * the digits and recomputes the dialer button.
	 */
	private void ShowDialer() {
		Log.d("PageCallControl", "ShowDialer: ");
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);

		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnTransfer.setVisibility(View.GONE);
		if( Receiver.getInstance().m_iCallState[0]==1 || Receiver.getInstance().m_iCallState[1]==1) {
			m_btnDial.setVisibility(View.VISIBLE);
		}
		
		mEditTextDigits.setText(null);
		EnableCheckDialerButton();
	}

	/**
	 * The dialer button is enabled when some slot has a unicast call held by neither side, or a
	 * broadcast call, or when the keypad is already open or the button reports a selection. It is
	 * always disabled while both slots have ids. Example: only slot 0 active, unicast and held
	 * locally, with the keypad closed and no selection, leaves it disabled.
	 */
	private void EnableCheckDialerButton(){
		Log.d("PageCallControl", "EnableCheckDialerButton: ");
		boolean bEnable = false;
		for (int iCallID = 0; iCallID < 2; iCallID++) {

			if ( Receiver.getInstance().m_iCallID[iCallID] != -1) {

				if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
					// unicast-call
					if ((Receiver.getInstance().engine() != null)
							&& (Receiver.getInstance().engine().m_bLocalHold[iCallID] == false)
							&& (Receiver.getInstance().engine().m_bRemoteHold[iCallID] == false)) {
						bEnable = true;
					}
				} else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
					// group-call
					bEnable = true;
				}
			}

		}

		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		if ( tl.getVisibility()==View.VISIBLE || m_btnDialer.hasSelection()) {
			bEnable = true;
		}
		
		if( Receiver.getInstance().m_iCallID[0]!= -1 && Receiver.getInstance().m_iCallID[1]!= -1){
			Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 5");
			m_btnDialer.setEnabled(false);
		}else{
			Log.i("PageCallControl", "m_btnDialer.setEnabled(" + bEnable + ") 5");
			m_btnDialer.setEnabled(bEnable);
		}
		
	}

	/**
	 * Back is ignored while slot 0 rings, and while slot 0 is in call with no engine or held by
	 * this side (held shows a toast). An open keypad is closed. Otherwise a confirmation dialog
	 * asks whether to end the call: OK runs rejectCall and the default back action, and No only
	 * closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		Log.d("PageCallControl", "onBackPressed: ");
		if (Receiver.getInstance().m_iCallState[0] == 1) {
			return;
		} else if (Receiver.getInstance().m_iCallState[0] == 3) {
			Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL. ");

			if(Receiver.getInstance().engine() == null) {
				Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL : Receiver.getInstance().engine() is null");
				return;
			}else if((Receiver.getInstance().engine().m_bLocalHold[0] == true) && m_bHold[0] == true) {
				Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL : m_bLocalHold[0] == true && m_bHold[0] == true ");
				Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
				return;
			}            
		}
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		if (tl.isShown()==true) {
			HideDialer();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_confirmrejectcall)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Log.i("PageCallControl", "rejectCall 4");
									rejectCall();

									PageCallControl.super.onBackPressed();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setTitle(android.R.string.dialog_alert_title);

			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	
	/**
	 * Shows a slot's panel and fills its caller text, classifying the call and inserting its
	 * call-log row the first time. Slot 0's panel is shown when it has a call, or when slot 1 has
	 * none and panel 2 is hidden. Slot 1's is shown only with a call, while not closing and with
	 * no hang-up counted; the rest of the method uses those same three conditions.
	 */
	private void UpdateSlideDown(int iCallID) {
		Log.d("PageCallControl", "UpdateSlideDown: iCallID=" + iCallID);
		String strNumber = null;
		Date dtDate = new Date();

		if(iCallID == 0) {
			if (Receiver.getInstance().m_iCallID[0] > -1 || (Receiver.getInstance().m_iCallID[1] == -1 && t2.isShown() == false)) {
				Log.i("PageCallControl", "devA iCallID = 0" );
				t1.setVisibility(View.VISIBLE);
			}
		}else if(iCallID == 1) {
			if (Receiver.getInstance().m_iCallID[iCallID] > -1
					&& m_bTobeClose == false
					&& Receiver.getInstance().m_iRejectCall == 0) {
				Log.i("PageCallControl", "devA iCallID = 1" );
				t2.setVisibility(View.VISIBLE);
			}
		}

		
		Log.v("PageCallControl", "corpdev UpdateSlideDown m_iCallID["
				+ iCallID + "]" + Receiver.getInstance().m_iCallID[iCallID] + ",m_bTobeClose="
				+ m_bTobeClose + ",m_iRejectCall="
				+ Receiver.getInstance().m_iRejectCall + ",m_strCaller["+ iCallID + "]"
				+ Receiver.getInstance().m_strCaller[iCallID] );

		if ((Receiver.getInstance().m_iCallID[iCallID] > -1)
				&& m_bTobeClose == false
				&& Receiver.getInstance().m_iRejectCall == 0) {

			// The hold button stays disabled until the in-call branch of CheckCallState enables
			// it.
			m_btnHold[iCallID].setEnabled(false);

			// A callee equal to vcc is replaced by PhoneanDbAdapter.m_strOldNumber before use.
			if ((Receiver.getInstance().m_strCallee[iCallID] != null)
					&& (Receiver.getInstance().m_strCallee[iCallID].equals("vcc")) == true) {
				Receiver.getInstance().m_strCallee[iCallID] = PhoneanDbAdapter.m_strOldNumber;
			}

			// A known callee means an outgoing call (type 2, number from the callee). Otherwise
			// the call is incoming: the number comes from the caller, and an unset type becomes 4
			// when already flagged rejected, else 3. A type set earlier is kept.
			if ((Receiver.getInstance().m_strCallee[iCallID] != null)
					&& (Receiver.getInstance().m_strCallee[iCallID].length() > 0)) {
				m_tvCallState[iCallID].setText(R.string.callcontrol_dialing);
				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);
				strNumber = Receiver.getInstance().m_strCallee[iCallID];
				Receiver.getInstance().m_strCallOrg[iCallID] = Receiver.getInstance().m_strCallee[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber out = "
						+ strNumber);
				m_btnDial.setVisibility(View.GONE);
				m_iInOutType[iCallID] = 2;
			} else {
				Log.i("PageCallControl", "m_iInOutType[iCallID] == " + m_iInOutType[iCallID]);
				if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
					// unicast-call
					m_tvCallState[iCallID]
												.setText(R.string.callcontrol_incomingcall);
				} else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
					// group-call
					m_tvCallState[iCallID]
												.setText(R.string.callcontrol_incomingbroadcasting);
				}

				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);

				Log.v("PageCallControl", "corpdevCall 31 111strNumber incom= "
						+ strNumber);
				strNumber = Receiver.getInstance().m_strCaller[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber incom= "
						+ strNumber);

				if(m_iInOutType[iCallID]==-1){
					Log.i("PageCallControl", "bCheckRejectCall[iCallID] = " + bCheckRejectCall[iCallID]);
					if (bCheckRejectCall[iCallID] == true) {
						m_iInOutType[iCallID] = 4;
						Log.i("PageCallControl", "m_iInOutType[iCallID] = " + m_iInOutType[iCallID]);
					}else{
						// incoming-call(not-answer)
						m_iInOutType[iCallID] = 3;
					}
				}
			}

			// An empty number falls back to the caller, and m_strCallOrg is kept equal to the
			// number shown.
			if ((strNumber == null) || (strNumber.length() == 0)) {
				strNumber = Receiver.getInstance().m_strCaller[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber null= "
						+ strNumber);
			}
			if ((Receiver.getInstance().m_strCallOrg[iCallID] == null)
					|| (Receiver.getInstance().m_strCallOrg[iCallID].length() == 0)
					|| (Receiver.getInstance().m_strCallOrg[iCallID].equals(strNumber) == false)) {
				Receiver.getInstance().m_strCallOrg[iCallID] = strNumber;
				Log.v("PageCallControl",
						"corpdevCall 31 strNumber  m_strCallOrg null= " + strNumber);
			}

			Log.v("PageCallControl", "corpdevCall 31 displayname = " + Receiver.getInstance().m_strDisplayName[iCallID]);
			Log.v("PageCallControl", "corpdevCall 31-1 displayname = " + strNumber);

			
			Log.i("PageCallControl", "20141121 Receiver.getInstance().m_lRowId[iCallID] = "
					+ Receiver.getInstance().m_lRowId[iCallID]+ ", Receiver.getInstance().m_iCallType[iCallID] = "+ Receiver.getInstance().m_iCallType[iCallID] + ", Receiver.getInstance().m_iCallState[iCallID] = "+ Receiver.getInstance().m_iCallState[iCallID] );


			// One row per call: a row is inserted only while the row id is 0, for calls that are
			// not wakeup (type 2) and not idle. A failed insert is printed and leaves the id at 0,
			// so the next refresh tries again.
			if ((Receiver.getInstance().m_lRowId[iCallID] == 0)
					&& (Receiver.getInstance().m_iCallType[iCallID] != 2)
					&& (Receiver.getInstance().m_iCallState[iCallID] != 0)  )
			{
				Log.v("PageCallControl", "20141211 devC insertCalls RowI[iCallID] = "+ Receiver.getInstance().m_lRowId[iCallID]  +
						", iCallType = "+ Receiver.getInstance().m_iCallType[iCallID] +
						", iCallState =" +Receiver.getInstance().m_iCallState[iCallID]);

				try {	
					Log.i("PageCallControl", "20141121 (1) insertcalls" );

					Receiver.getInstance().m_lRowId[iCallID] = DatabaseManager.engine(null).insertCalls(strNumber, Receiver.getInstance().m_strDisplayName[iCallID], dtDate, 0, m_iInOutType[iCallID], 0, "", 0, "", Receiver.getInstance().GetCallStrKey(iCallID));
					Log.v("PageCallControl", "devB 2 Receiver.getInstance().m_lRowId[iCallID] = "+ Receiver.getInstance().m_lRowId[iCallID]);
					Log.v("PageCallControl", "devB 2 Receiver.getInstance().GetCallStrKey(iCallID) = "+ Receiver.getInstance().GetCallStrKey(iCallID));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			m_tvCallerSecond[iCallID].setText("");

			// Caller text comes from the contacts first, then from the app's address book for this
			// row. With a match on a unicast call, the first text is the contact name, the
			// localized anonymous or wakeup text, or the number when the name is empty. The second
			// text is the phone type label followed by the number.
			PhoneType clsPhoneType = new PhoneType();
			clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType( strNumber );

			Log.i("PageCallControl", "devA 0719 clsPhoneType1 = " + clsPhoneType+
					", strNumber = " + strNumber+
					", displayname = " + Receiver.getInstance().SelectDisplayName(strNumber)+", "+m_tvCallerFirst[iCallID].getText().toString());

			if( clsPhoneType==null ){
				Log.i("PageCallControl", "devA clsPhoneType1 == null");
				clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType( strNumber, Receiver.getInstance().m_lRowId[iCallID] );
				Log.i("PageCallControl", "devA clsPhoneType1 name = " + clsPhoneType);
			}

			Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 0");
			if (clsPhoneType != null && Receiver.getInstance().m_iCallType[iCallID] == 0) {
				if (clsPhoneType.getName().equalsIgnoreCase("anonymous")){
					m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
				}else if (clsPhoneType.getName().equalsIgnoreCase("wakeup")){
					m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
				}else if (clsPhoneType.getName().length() > 0){
					m_tvCallerFirst[iCallID].setText(clsPhoneType.getName().toString());
				}else{
					m_tvCallerFirst[iCallID].setText(strNumber);
				}
				m_tvCallerSecond[iCallID].setText(new StringBuilder(ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getResources(), clsPhoneType.getType(), getString(R.string.undefinedTypeLabel)).toString())
						.append(" ").append(strNumber).toString());
			}else{

				Log.i("PageCallControl", "devA clsPhoneType1 0719 strNumber = " + strNumber+ ", callid = " + iCallID);
				Log.i("PageCallControl", "devA clsPhoneType1 0719 m_strDisplayName = " + Receiver.getInstance().m_strDisplayName[iCallID]+ ", callid = " + iCallID);
		
				// No contact match: the number (or the anonymous or wakeup text) is shown. It is
				// replaced by Receiver's display name when one is set, or else by an alias from
				// SelectDisplayName, which is also stored back in Receiver.
				if( strNumber!=null ) {

					Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 1");
					
					if(strNumber.equalsIgnoreCase("anonymous")){
						m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
					}else if(strNumber.equalsIgnoreCase("wakeup")){
						m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
					}else{
						m_tvCallerFirst[iCallID].setText(strNumber);
					}

					if( (Receiver.getInstance().m_strDisplayName[iCallID]!=null) && (Receiver.getInstance().m_strDisplayName[iCallID].length()>0) ) {

						Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 2");
						
						m_tvCallerFirst[iCallID].setText(Receiver.getInstance().m_strDisplayName[iCallID]);
						m_tvCallerSecond[iCallID].setText(strNumber);
					}else {

						String strRemote = strNumber;
						String strRemoteDisplayName;

						// look up an alias in the DB
						strRemoteDisplayName = Receiver.getInstance().SelectDisplayName(strRemote);
						Log.v("PageCallControl", "strRemote = "+strRemote+", strRemoteDisplayName = "+strRemoteDisplayName );

						if (strRemoteDisplayName != null) {
							Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 3");
							Receiver.getInstance().m_strDisplayName[iCallID] = strRemoteDisplayName;
							m_tvCallerFirst[iCallID].setText(strRemoteDisplayName);
							m_tvCallerSecond[iCallID].setText(strNumber);
						}
					}
				}
			}
		}
		Log.i("PageCallControl", "devA clsPhoneType1 caller " + Receiver.getInstance().m_strCaller[iCallID]+", callee "+Receiver.getInstance().m_strCallee[iCallID]+", ori= "+  Receiver.getInstance().m_strCallOrg[iCallID]);
	}
	
	/**
	 * Sizes the caller text for one or two columns. Two columns (18 sp, half the screen width
	 * each) apply when both panels show, both slots have ids, or mOri is 1; otherwise the sizes
	 * are 25 sp and 20 sp at full width. Example: a 1080-pixel-wide display gives 540 pixels per
	 * column. A status text longer than 22 by HangulUtils.StringLength drops to 20 sp.
	 */
	private void ChangeSlideDownSize() {
		Log.d("PageCallControl", "ChangeSlideDownSize: ");
		TextView tvHint1 = (TextView) findViewById(R.id.slideDownHint1);
		TextView tvHint2 = (TextView) findViewById(R.id.slideDownHint2);
		LinearLayout llBtnGroup = (LinearLayout) findViewById(R.id.callBtnGroup);

		Drawable dIncomingCallxpmi = getResources().getDrawable(R.drawable.sym_incoming_call_answer_options);
		dIncomingCallxpmi.setBounds(0, 0, dIncomingCallxpmi.getIntrinsicWidth(), dIncomingCallxpmi.getIntrinsicHeight());
		Drawable dIncomingCallanswer = getResources().getDrawable(R.drawable.incoming_call_answer);
		dIncomingCallanswer.setBounds(0, 0, dIncomingCallanswer.getIntrinsicWidth(), dIncomingCallanswer.getIntrinsicHeight());
		Drawable dIncomingCalldontanswer = getResources().getDrawable(R.drawable.incoming_call_dont_answer);
		dIncomingCalldontanswer.setBounds(0, 0, dIncomingCalldontanswer.getIntrinsicWidth(), dIncomingCalldontanswer.getIntrinsicHeight());

		LinearLayout llcallerInfoFirst1_Sub = (LinearLayout) findViewById( R.id.callerInfoFirst1_Sub );
		LinearLayout llcallerInfoFirst2_Sub = (LinearLayout) findViewById( R.id.callerInfoFirst2_Sub );

		if (mOri == 0) {
			tvHint1.setVisibility(View.VISIBLE);
			tvHint2.setVisibility(View.VISIBLE);
			llBtnGroup.setOrientation(LinearLayout.VERTICAL);

			llcallerInfoFirst1_Sub.setOrientation(LinearLayout.VERTICAL);
			llcallerInfoFirst2_Sub.setOrientation(LinearLayout.VERTICAL);

		} else if (mOri == 1) {
			tvHint1.setVisibility(View.GONE);
			tvHint2.setVisibility(View.GONE);
			llBtnGroup.setOrientation(LinearLayout.HORIZONTAL);

			llcallerInfoFirst1_Sub.setOrientation(LinearLayout.HORIZONTAL);
			llcallerInfoFirst2_Sub.setOrientation(LinearLayout.HORIZONTAL);

		}
		int i;
		
		t1 = (LinearLayout) findViewById( R.id.slideDown_Sub1 );
		t2 = (LinearLayout) findViewById( R.id.slideDown_Sub2 );
	    
		DisplayMetrics disp = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		
		if( ( (t1.isShown() == true) && (t2.isShown() == true) ) 
				|| ( (Receiver.getInstance().m_iCallID[0]>-1) && (Receiver.getInstance().m_iCallID[1]>-1) ) 
				|| (mOri == 1)){
			
			Log.i("PageCallControl", "devA 20131220 t1.isShown() && t2.isShown() true");
						
			for( i=0 ; i<2 ; i++ ){
				
				m_tvCallerFirst[i].setTextSize(18);
				m_tvCallerFirst[i].setWidth( disp.widthPixels / 2 );

				m_tvCallerSecond[i].setTextSize(18);
				m_tvCallerSecond[i].setWidth( disp.widthPixels / 2 );
				
			}
			
			
		}else {

			Log.i("PageCallControl", "devA 20131220 t1.isShown() && t2.isShown() false");

			for( i=0 ; i<2 ; i++ ){
				
				m_tvCallerFirst[i].setTextSize(25);
				m_tvCallerFirst[i].setWidth( disp.widthPixels);

				m_tvCallerSecond[i].setTextSize(20);
				m_tvCallerSecond[i].setWidth( disp.widthPixels );
				
			}			
		}

		for( i=0 ; i<2 ; i++ ){
			if( HangulUtils.StringLength( m_tvCallState[i].getText().toString() ) > 22 ){
				m_tvCallState[i].setTextSize(20);
			}
				
		}
		
	}

	/**
	 * Binds the keypad: fills the three static maps, makes this activity the click listener of
	 * every key including delete, and sets FLAG_IGNORE_CHEEK_PRESSES on the window. Calling it
	 * again only reassigns the same entries and listeners.
	 */
	private void initDialScreen() {
		Log.d("PageCallControl", "initDialScreen: " );
		mEditTextDigits = (EditText) findViewById(R.id.dial_edittext);

		// Map buttons to keypad characters
		mDialMap.put(R.id.dial1_button, '1');
		mDialMap.put(R.id.dial2_button, '2');
		mDialMap.put(R.id.dial3_button, '3');
		mDialMap.put(R.id.dial4_button, '4');
		mDialMap.put(R.id.dial5_button, '5');
		mDialMap.put(R.id.dial6_button, '6');
		mDialMap.put(R.id.dial7_button, '7');
		mDialMap.put(R.id.dial8_button, '8');
		mDialMap.put(R.id.dial9_button, '9');
		mDialMap.put(R.id.dial0_button, '0');
		mDialMap.put(R.id.dialpound_button, '#');
		mDialMap.put(R.id.dialstar_button, '*');
		mDialMap.put(R.id.dialdel_button, '<');		// Delete

		// Map buttons to KeyEvents for EditText view
		mKeyCodeMap.put(R.id.dial1_button, KeyEvent.KEYCODE_1);
		mKeyCodeMap.put(R.id.dial2_button, KeyEvent.KEYCODE_2);
		mKeyCodeMap.put(R.id.dial3_button, KeyEvent.KEYCODE_3);
		mKeyCodeMap.put(R.id.dial4_button, KeyEvent.KEYCODE_4);
		mKeyCodeMap.put(R.id.dial5_button, KeyEvent.KEYCODE_5);
		mKeyCodeMap.put(R.id.dial6_button, KeyEvent.KEYCODE_6);
		mKeyCodeMap.put(R.id.dial7_button, KeyEvent.KEYCODE_7);
		mKeyCodeMap.put(R.id.dial8_button, KeyEvent.KEYCODE_8);
		mKeyCodeMap.put(R.id.dial9_button, KeyEvent.KEYCODE_9);
		mKeyCodeMap.put(R.id.dial0_button, KeyEvent.KEYCODE_0);
		mKeyCodeMap.put(R.id.dialpound_button, KeyEvent.KEYCODE_POUND);
		mKeyCodeMap.put(R.id.dialstar_button, KeyEvent.KEYCODE_STAR);
		mKeyCodeMap.put(R.id.dialdel_button, KeyEvent.KEYCODE_DEL);		/* Delete a single char */

		// Map chars to DTMF tones
		mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
		mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
		mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
		mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
		mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
		mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
		mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
		mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
		mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
		mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
		mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
		mToneMap.put('*', ToneGenerator.TONE_DTMF_S);

		// Every key in mDialMap, delete included, routes its clicks to onClick below.
		for( int viewId : mDialMap.keySet() ) {
			button = findViewById( viewId );
			button.setOnClickListener(this);
		}

		getWindow().addFlags( WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES );
	}	// initDialScreen

	// Called for all button clicks on the keypad.
	@Override
	public void onClick(View v) {
		// Each key press first runs initDialScreen again, then sends its character to playTone and
		// its key code to the text field. The delete key maps to '<', which playTone ignores, and
		// to KEYCODE_DEL, which removes one character.
		Log.d("PageCallControl", "onClick: " );
		initDialScreen();

		int viewId = v.getId();

		// Convert the view ID to a keypad character to send as DTMF
		playTone( mDialMap.get( viewId ) );
		// Send to the EditText view to display it
		keyPressed( mKeyCodeMap.get( viewId ) );
	}	// onClick

	/* Generate a key down event for the dial edittext component (which displays the digits,
	 * but is not a button) */

	private void keyPressed(int keyCode){
		// A synthetic key-down makes the text field insert or delete at its cursor, as if the key
		// had been typed.
		Log.d("PageCallControl", "keyPressed: " + keyCode );
		KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, keyCode);
		mEditTextDigits.onKeyDown( keyCode, event);
	}	// keyPressed

	/**
	 * Appends at the end of the text regardless of the cursor, unlike keyPressed.
	 */
	void appendDigit( char cDigit ){
		Log.d("PageCallControl", "appendDigit: " + cDigit );
		Editable editable = mEditTextDigits.getText();
		editable.append(cDigit);
	}	// appendDigit

	/**
	 * Send a DTMF tone corresponding to the specified character
	 *
	 * @param chTone character code of the dialer button to send ( 0 - 9, #, *, <)
	 */
	void playTone( char chTone )
	{
		// Sends the digit to the engine as DTMF; no local tone is played here. Example: with the
		// keypad opened by the dialer button (type -1) during a call, pressing 5 sends 5; after
		// choosing transfer (type 2), the key is only typed.
		Log.d("PageCallControl", "playTone: " + chTone );

		// No DTMF while either line is in call state 1
		if (Receiver.getInstance().m_iCallState[0] == 1 ||
				Receiver.getInstance().m_iCallState[1] == 1) {
			;
		} else {
			// Ignore the delete button, and do not send while dialing for a transfer or conference
			if (chTone != '<' && mDTMFToneEnabled && m_iTransferType == -1) {
				// Send the tone if the engine is available; the result is not checked
				if (Receiver.getInstance().engine() != null) {
					Receiver.getInstance().engine().SendDtmf(String.valueOf(chTone));
				}
			}
		}
	}	// playTone

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d("PageCallControl", "onCreateContextMenu: " );

		// The transfer button's long-press menu offers consult transfer (2), immediate transfer
		// (3) and conference (4).
		if (v == m_btnTransfer) {
		
			menu.setHeaderIcon(null);
			if(Build.VERSION.SDK_INT <=23){
				menu.setHeaderTitle(R.string.selectWork);
			}
			
			menu.add(0, 2, 0, R.string.menu_transfer);
			menu.add(0, 3, 0, R.string.menu_transfer_immediate);
			menu.add(0, 4, 0, R.string.menu_conference_call);

		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Log.d("PageCallControl", "onContextItemSelected: " + item.getItemId() );
		// applyContextMenuChoice returns true except for a transfer refused in conference mode;
		// only then does the framework's own handling run.
		return applyContextMenuChoice( item ) || super.onContextItemSelected(item);
	}

	// Process the context menu once selected
	private boolean applyContextMenuChoice( MenuItem item )
	{
		Log.d("PageCallControl", "applyContextMenuChoice: " + item.getItemId() );

		// Items 2 and 3 are refused in conference mode; 4 turns conference mode on before opening
		// the keypad. Item 5 ends slot 0 unless this side holds it, 6 and 8 repeat the hold-button
		// logic for slots 0 and 1, and 7 ends slot 1.
		switch( item.getItemId() ){
			case 2:
				if( Receiver.getInstance().engine().m_bConferenceMode == true ){
					Receiver.getInstance().displayToast( R.string.notacceptablehere, Toast.LENGTH_LONG );
					return false;
				}
				Receiver.getInstance().engine().m_bConferenceMode = false;
				callTransfer();
				return true;

			case 3:
				if( Receiver.getInstance().engine().m_bConferenceMode == true ){
					Receiver.getInstance().displayToast( R.string.notacceptablehere, Toast.LENGTH_LONG );
					return false;
				}
				Receiver.getInstance().engine().m_bConferenceMode = false;
				callTransferImmediate();
				return true;
			case 4:
				Receiver.getInstance().engine().m_bConferenceMode = true;
				callConference();
				return true;

			case 5:
				// End the call on line 0 unless it is held locally
				if ((Receiver.getInstance().engine().m_bLocalHold[0] == true) && (m_bHold[0] == true)) {
					Log.d("PageCallControl", "applyContextMenuChoice: UA_STATE_INCALL : m_bLocalHold[0] == true && m_bHold[0] == true " );
					Receiver.getInstance().displayToast( R.string.Releasetostop, Toast.LENGTH_LONG );
					return true;
				}

				Receiver.getInstance().stopCall( 0 );
				return true;

			case 6:
				if (Receiver.getInstance().engine() != null)
					Receiver.getInstance().engine().m_bConferenceMode = false;
				if (m_btnHold2[0].getText().equals(getString(R.string.hold1))
						&& m_bHold[0]) {
					if (Receiver.getInstance().getStateMode(1) == 3
							&& m_btnHold2[1].getText().equals(getString(R.string.hold))
							&& !m_bHold[1]) {
						m_bHold[1] = true;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[1].setText(R.string.hold1);
						m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[1].getText());
						CheckHold(1,2000);
					} else {
						m_bHold[0] = false;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_hold_xml);
						m_btnHold2[0].setText(R.string.hold);
						m_btnHold2[0].setTextColor(Color.parseColor("#FFFFFF"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_connected);
						Log.i("btn2", "btn_release_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
					}
				} else {
					if (m_btnHold2[0].getText().equals(getString(R.string.hold))
							&& !m_bHold[0]) {
						m_bHold[0] = true;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[0].setText(R.string.hold1);
						m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
						Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 1");
						m_btnDialer.setEnabled(false);
					}
				}
				return true;

			// Slot 1 is ended without the local-hold check that item 5 makes for slot 0.
			case 7:
				Receiver.getInstance().stopCall(1);
				return true;

			case 8:
				if (Receiver.getInstance().engine() != null)
					Receiver.getInstance().engine().m_bConferenceMode = false;
				if (m_btnHold2[1].getText().equals(getString(R.string.hold1))
						&& m_bHold[1]) {
					if (Receiver.getInstance().getStateMode(0) == 3
							&& m_btnHold2[0].getText().equals(getString(R.string.hold))
							&& !m_bHold[0]) {
						m_bHold[0] = true;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[0].setText(R.string.hold1);
						m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
					} else {
						m_bHold[1] = false;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_hold_xml);
						m_btnHold2[1].setText(R.string.hold);
						m_btnHold2[1].setTextColor(Color.parseColor("#FFFFFF"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_connected);
						Log.i("btn2", "btn_release_xml  "+m_btnHold2[1].getText());
						CheckHold(1,2000);
					}
				} else {
					if (m_btnHold2[1].getText().equals(getString(R.string.hold))
							&& !m_bHold[1]) {
						m_bHold[1] = true;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[1].setText(R.string.hold1);
						m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  " + m_btnHold2[1].getText());
						CheckHold(1, 2000);
						Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 2");
						m_btnDialer.setEnabled(false);
					}
				}
				return true;
		}
		// Unknown ids are also reported as handled.
		return true;
	}	// applyContextMenuChoice

	/**
	 * Prepares a consult transfer: sets type 2, opens the keypad with the dial button ready, and
	 * holds the current call at once through CheckHold with no delay (slot 0 if it has an id, else
	 * slot 1). The dial button later places the call to the target through makeCall.
	 */
	private void callTransfer() {
		Log.d("PageCallControl", "callTransfer: " );
		m_iTransferType = 2;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);

		Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] = " + Receiver.getInstance().m_iCallID[0]);
		Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] > ");
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] < ");
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}

		EnableCheckDialerButton();
	}	// callTransfer

	/**
	 * Same preparation with type 3, so the dial button transfers the held call straight to the
	 * typed number.
	 */
	private void callTransferImmediate() {
		Log.d("PageCallControl", "callTransferImmediate: " );
		m_iTransferType = 3;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}

		EnableCheckDialerButton();
	}	// callTransferImmediate

	/**
	 * Same preparation with type 4; the menu has already set conference mode, so makeCall starts
	 * the second call as a conference.
	 */
	private void callConference() {
		Log.d("PageCallControl", "callConference: " );
		m_iTransferType = 4;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			System.out.println("callConference iCallId == 0");
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			System.out.println("callConference iCallId == 1");
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}
		EnableCheckDialerButton();
	}	// callConference

	// Event handler responsible for updating the call screen state
	@Override
	public void setStateEvent(int type, String state) {
		// Maps Receiver's event names to handler messages so the work runs on the main thread, and
		// sendHandleMessage replaces a queued copy of the same code. MediaActive, MediaLocalHold,
		// MediaRemoteHold and UpdateCallerInfo first drop a pending caller-info refresh.
		// CheckRecord runs directly on the caller's thread, unknown names are ignored, and a null
		// name throws.
		Log.v("PageCallControl", "setStateEvent(" + type + "," + state + ")");
		if (state.equals("MediaActive")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3006, 0L, type);
		} else if (state.equals("MediaLocalHold")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3007, 0L, 0);
		} else if (state.equals("MediaRemoteHold")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3008, 0L, 0);
		} else if (state.equals("MediaNone")) {
			sendHandleMessage(3009, 0L, type);
		} else if (state.equals("MediaHold")) {
			sendHandleMessage(3021, 0L, 0);
		} else if (state.equals("CallStopped")) {
			Log.i("PageCallControl", "20151211 CallStopped");
			sendHandleMessage(3010, 0L, type);
		} else if (state.equals("UpdateCallerInfo")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3013, 0L, type);
		} else if (state.equals("UpdateCallerInfo_Delay")) {
			sendHandleMessage(3013, 2000L, type);
			Log.v("PageCallControl", "Lege UpdateCallerInfo_Delay");
		} else if (state.equals("CheckRecord")) {
			CheckRecord(type);
		}else if (state.equals("MSG_BACK")) {
			sendHandleMessage(3003, 0L, 0);
			Log.i("PageCallControl", "setStateEvent MSG_BACK");
		}
	} // SetStateEvent

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		int action, keycode;
		action = event.getAction();
		keycode = event.getKeyCode();

		Log.d("PageCallControl", "dispatchKeyEvent: action=" + action + ", keycode=" + keycode );

		// Volume keys adjust the ring stream while either slot rings, and the voice-call stream
		// otherwise. Both key-down and key-up are consumed and the change happens on key-up, so
		// each press moves one step.
		int streamType = AudioManager.STREAM_VOICE_CALL;

		if (Receiver.getInstance().m_iCallState[0] == 1
				|| Receiver.getInstance().m_iCallState[1] == 1) {
			streamType = AudioManager.STREAM_RING;
		}

		switch (keycode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Adjust the volume when the key is released
				if (action == KeyEvent.ACTION_UP) {
					if (Audiomanager == null)
						Audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
					Audiomanager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				}
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Adjust the volume when the key is released
				if (action == KeyEvent.ACTION_UP) {
					if (Audiomanager == null)
						Audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
					Audiomanager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				}
				return true;

			default:
				return super.dispatchKeyEvent(event);
		}	// switch

	}	// dispatchKeyEvent

	/**
	 * Posts a message with the code and arg1 after delay ms, first removing queued messages with
	 * the same code so only the newest survives. Example: UpdateCallerInfo_Delay queues a refresh
	 * for 2 s, and an UpdateCallerInfo that arrives before then replaces it with one that runs at
	 * once.
	 */
	public void sendHandleMessage( int what, long delay, int iData  ) {
		Log.d("PageCallControl", "sendHandleMessage: what=" + what + ", delay=" + delay + ", iData=" + iData );

		if( mHandler != null ) {
			Message m = mHandler.obtainMessage();
			m.what   = what;
			m.arg1   = iData;

			// Remove any messages of this type that are queued up
			mHandler.removeMessages( what );
			mHandler.sendMessageDelayed( m, delay );
		}	// if
	}	// sendHandleMessage

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// One item, with id MENU_SETTING_ID (92).
		menu.add( 0, MENU_SETTING_ID, 0, R.string.settings_a_options ).setIcon( R.drawable.ic_menu_preferences );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		Log.d("PageCallControl", "onOptionsItemSelected: " + item.getItemId() );
		// applyMenuChoice always returns true, so the fallback after || is not reached.
		return applyMenuChoice( item ) || super.onContextItemSelected(item);
	}

	// Process options menu selections
	private boolean applyMenuChoice( MenuItem item )
	{
		Log.d("PageCallControl", "applyMenuChoice: " + item.getItemId() );

		switch( item.getItemId() ){
			// Opens the audio settings page with request code 92.
			case 92:
				// Show a page with audio settings
				Intent mPreferenceIntent = new Intent(this, PageAudioSettings.class);
				Log.v("PageCallControl", "startActivityForResult(PageAudioSettings.class)");
				startActivityForResult( mPreferenceIntent, 92 );
				break;
		}	// switch

		// Indicate the selection has been handled
		return true;
	} // applyMenuChoice
}	// PageCallControl
