package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import java.util.HashMap;

/**
 * Call control screen. Its message handler drives call hold, mute, speaker and
 * related call-screen updates.
 */
public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent
{
    private static Context mContext;
    private final String TAG = "PageCallControl";

    private static final int MENU_TRANSFER_ID = 2;
    private static final int MENU_TRANSFERIMMEDIATE_ID = 3;
    private static final int MENU_CONFERENCECALL_ID = 4;
    private static final int MENU_CLOSE_ID0 = 5;
    private static final int MENU_HOLD_ID0 = 6;
    private static final int MENU_CLOSE_ID1 = 7;
    private static final int MENU_HOLD_ID1 = 8;

    public final int MENU_SETTING_ID = Menu.FIRST + 91;

    /**
     * Message codes for mHandler. Each must be unique because the switch dispatches on msg.what.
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

    final int SCREEN_OFF_TIMEOUT = 12000;

    private boolean m_bTobeClose = false;    
    private boolean m_bDialer = false;
    private boolean m_bMicMute = false;
    private boolean m_bSpeaker = false;
    private boolean m_bRecord = false;
    private int anotherCallState;
    private EditText mEditTextDigits;
    private ImageButton m_btnDelete;
    private View button;

    boolean enabled;
    long enabletime;
    
    /**
     * These two-element arrays are indexed by call line, 0 or 1, the same index used for the hold
     * and call-state arrays.
     */
    private String[] mDisplayName = { "", "" };
    private String[] mCaller = { "", "" };
    private String[] mCallee = { "", "" };  
    private TextView[] m_tvCallState = new TextView[2];
    public ImageView[] m_imageCallState = new ImageView[2];
    private Chronometer[] m_tvDuration = new Chronometer[2];
    private TextView[] m_tvCallerFirst = new TextView[2];
    private TextView[] m_tvCallerSecond = new TextView[2];
    public ImageView[] m_imageQoS = new ImageView[2];
    
    public static Button m_btnDialer;
    public static Button m_btnDial2;
    public static Button m_btnMicMute;
    public static Button m_btnSpeaker;
    public static Button m_btnRecord;
    public static LinearLayout t1;
    public static LinearLayout t2;
    public boolean[] m_bHold = new boolean[2];
    public View[] m_btnHold = new View[2];
    public Button[] m_btnHold2 = new Button[2];
    public ImageView[] m_btnMuteView = new ImageView[2];
    public ImageView[] m_btnRecordView = new ImageView[2];

    private int[] m_iInOutType = { -1, -1 };
    private int m_iTransferType = 2;
    public static CountDownTimer m_cOpenTimer = null;
    private static CountDownTimer m_cCloseTimer = null;
    
    private View m_btnDial;
    private View m_btnCancel;
    private View m_btnHangUp;
    private View m_btnTransfer;
    

    private static boolean m_bEnableSendChecked = false;
    
    public static boolean[] bCheckRejectCall = new boolean[2];
    
    int oldtimeout = 0;
    
    private static final HashMap<Integer, Character> mDialMap = new HashMap<>();
    private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<>();
    private static final HashMap<Character, Integer> mToneMap = new HashMap<>();
    

    private int m_iOpenTimer = 0;
    private int m_iCloseTimer = 0;
    
    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";

    public AudioManager Audiomanager = null;

    private static final String HEADSET_NAME_PATH = "sys/class/switch/h2w/name";

    Handler mToneStopper = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: msg=" + msg.what);

            switch (msg.what) {
                case STOP_TONE:
                    // The generator is read under its lock and may be null when the stop request
                    // arrives, so null is logged instead of stopped.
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
     * mToneStopper above uses this value. As a compile-time constant it can be used there even
     * though it is declared later.
     */
    private static final int STOP_TONE = 1;

    private static final int TONE_RELATIVE_VOLUME = 200;

    public String callstat = new String();

    private ToneGenerator mToneGenerator;

    private Object mToneGeneratorLock = new Object();

    ToneGenerator tg = null;

    private int newState = 0;

    private String newName = null;

    private long[] updateTime = new long[2];

    boolean running;

    Thread th;

    private int myCallState;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the call line index, 0 or 1. MSG_HOLDCHECK_MEDIAHOLD, MEDIAACTIVE and
            // MEDIANONE index m_bHold with it, so any other value throws.
            int iType = msg.arg1;
            Log.d(TAG, "handleMessage: msg=" + msg.what + ", iType=" + iType);

            switch (msg.what) {
                case MSG_HANDLEHOLD0:
                    holdCall(0, m_bHold[0]);
                    break;
                case MSG_HANDLEHOLD1:
                    holdCall(1, m_bHold[1]);
                    break;
                case MSG_ANSWER_SPEAKER:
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
                    moveBack();
                    // Drops any further queued MSG_BACK, so a burst of back requests moves back
                    // once.
                    PageCallControl.this.mHandler.removeMessages(MSG_BACK);
                    break;
                case MSG_SPEAKER:
                    Log.v(TAG, "MSG_SPEAKER MSG_SPEAKER = " + iType);                    
                    CheckSpeaker();
                    // m_bSpeaker is cleared only after CheckSpeaker runs, so CheckSpeaker still
                    // sees the value it had before this message.
                    m_bSpeaker = false;
                    break;
                case MSG_HOLDCHECK_MEDIAHOLD:
                    holdCallCheck(iType, m_bHold[iType]);
                    break;
                case MSG_HOLDCHECK_MEDIALOCALHOLD:
                    // Local hold marks both lines held whatever arg1 holds, then requests a
                    // caller-info refresh.
                    m_bHold[0] = true;
                    setHold(0, m_bHold[0]);
                    CheckHold(0, 0);
                    m_bHold[1] = true;
                    setHold(1, m_bHold[1]);
                    CheckHold(1, 0);
                    sendHandleMessage(MSG_UPDATE_CALLERINFO, 1000, 0);
                    break;
                case MSG_HOLDCHECK_MEDIAREMOTEHOLD:
                    // While the far end holds the call, transfer and dialer are disabled; a later
                    // message has to enable them again.
                    m_btnTransfer.setEnabled(false);
                    m_btnDialer.setEnabled(false);
                    Log.i(TAG, "m_btnDialer.setEnabled(false) 4");
                    CheckCallState(false);
                    break;
                case MSG_HOLDCHECK_MEDIAACTIVE:
                    m_bHold[iType] = false;
                    setHold(iType, m_bHold[iType]);
                    m_btnTransfer.setEnabled(true);
                    CheckCallState(false);
                    HideDialer();
                    
                    // WiFi is disconnected only for a handover call, and only when handover and
                    // mobile use are enabled, LTE-only is off and the mobile check passes.
                    if(Receiver.getInstance().m_bHandoverCall && AppSettings.m_bHandover && !AppSettings.m_bLTEOnly && AppSettings.m_bUseMobile && Receiver.getInstance().getMobileCheck())
                    {
                    	Receiver.getInstance().WiFiDisconnet();
                    	Log.i(TAG,"20151111 WiFiDisconnect");
                    }
                    break;
                case MSG_HOLDCHECK_MEDIANONE:
                    m_bHold[iType] = false;
                    Log.i(TAG, "jdoe 20131216 iType = " + iType);
                    setHold(iType, m_bHold[iType]);
                    // Release the other call if it is still held (state 3)
                    if (iType == 0) {
                        // All three checks must agree: the other line's state mode is 3, its hold
                        // button shows hold1, and its hold flag is set. If any differs, the other
                        // line is left as it is.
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
                	
                	// The stopped line's panel is hidden only when the other line still has a call
                	// ID above -1. With no remaining call, this case leaves the layout unchanged.
                	if(iType == 0 && Receiver.getInstance().m_iCallID[1] > -1)
                	{
                		Log.i(TAG, "jdoe 20131220 t1.setVisibility(View.GONE)");
                		// This sleep blocks the thread running this handler for half a second
                		// before the panel is hidden. An interrupt is only logged, and the panel
                		// is hidden anyway.
                		try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                		// t1 is re-read from this activity's layout before use, so whatever the
                		// static field held before is replaced.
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
                    // With no media factory the message is dropped before m_bMicMute flips, so
                    // this mute toggle has no effect and is not retried.
                    if (Receiver.m_clsGipsFactory == null) {
                        // This return leaves handleMessage. Nothing follows the switch, so it has
                        // the same effect as break.
                        return;
                    }
                    // Toggles mute. Each branch records the new state and applies it only to lines
                    // whose call ID is above -1.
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
                    // Sending restarts only on lines that have a call ID above -1 and whose
                    // m_bEnableSend flag is set.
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
    

    
    private boolean mDTMFToneEnabled = true;

    private int mOri = 0;

}
