package com.pelrolix.callmanager;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.database.DatabaseManager;

/**
 * This is the call screen for two call slots, indexed 0 and 1. Every slot array here and in
 * Receiver is read with that index.
 */
public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent
{

private int myCallState;
private int anotherCallState;
private boolean m_bMicMute;

private TextView[] m_tvCallerFirst;
private TextView[] m_tvCallState;
private Chronometer[] m_tvDuration;
public ImageView[] m_imageCallState;
public Button[] m_btnHold2;
public View[] m_btnHold;
private View m_btnTransfer;
private View m_btnHangUp;
private View m_btnDial;
private View m_btnCancel;
public static Button m_btnSpeaker;
public ImageView[] m_btnMuteView;
public ImageView[] m_btnRecordView;
public static Button m_btnMicMute;
public static Button m_btnRecord;
public static Button m_btnDialer;
public static Button m_btnDial2;

private boolean m_bRecord;

public boolean m_bHold[];
private boolean m_bDialer;
private boolean m_bTobeClose;

private int[] m_iInOutType;

/**
 * These are static and indexed by slot (0 or 1), so they outlive this activity instance. Each slot
 * is reset to false once its call id becomes -1.
 */
public static boolean bCheckRejectCall[] = new boolean[2];

/**
 * This is static, so any instance can cancel it. It is cancelled and cleared when a call is
 * established.
 */
public static CountDownTimer m_cOpenTimer = null;

Handler mHandler;

/*
 * Refreshes the call-control screen for the given call slot according to its call state
 * (0: idle, 1: incoming, 2: outgoing, 3: in call, 9: connecting).
 */
private void CheckCallState(int iCallID, boolean bMoveTop)
{
    // iCallID must be 0 or 1. bMoveTop is used only for incoming calls.
    Log.v("PageCallControl", "CheckCallState iCallID=" + iCallID + ", state(0)=" + Receiver.getInstance().m_iCallState[0] + ",state(1)=" + Receiver.getInstance().m_iCallState[1] + ",m_iCallID[" + iCallID + "]="
            + Receiver.getInstance().m_iCallID[iCallID] + ",m_iCallType[" + iCallID + "]" + Receiver.getInstance().m_iCallType[iCallID]);

    long lDuration = 0;

    Log.i("PageCallControl", "dev UpdateSlideDown = " + iCallID);
    UpdateSlideDown(iCallID);

    // A pending reject (m_iRejectCall > 0) forces this refresh down the idle branch, whatever
    // state the slot reports. myCallState and anotherCallState below are zeroed the same way.
    int state = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[iCallID];

    Log.v("PageCallControl", "CheckCallState state = (" + state + ")");

    myCallState = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[0];

    Log.v("PageCallControl", "myCallStatee = (" + myCallState + ")");

    anotherCallState = Receiver.getInstance().m_iRejectCall > 0 ? 0 : Receiver.getInstance().m_iCallState[1];

    Log.v("PageCallControl", "anotherCallState = (" + anotherCallState + ")");

    // This instance is used only to persist the AppSettings static fields through SetSetting.
    AppSettings mAppSettings = new AppSettings(this);

    switch (state) {
    case 2:
    {
        Log.i("PageCallControl","dev 20131223 UA_STATE_OUTGOING_CALL iCallID = "+iCallID);

        if (AppSettings.m_bLTEOnly)
        {
            // LTE-only mode uses no delay for outgoing calls, but 5000 for incoming ones.
            Receiver.getInstance().m_iLTEOnly_delay = 0;

        } else if (AppSettings.m_bHandover)
        {
            if (Receiver.getInstance().m_bHandovering)
            {
                Log.i("PageCallControl", "20150714 UA_STATE_OUTGOING_CALL m_bHandovering return");
                // During a handover an outgoing refresh stops here. The dialing image, the
                // buttons, the timer stop and the m_iRejectCall reset below are all skipped. This
                // only applies when LTE-only mode is off.
                break;
            }

        }

        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_outgoing);

        m_imageCallState[iCallID].setVisibility(View.VISIBLE);
        m_btnHold2[iCallID].setVisibility(View.INVISIBLE);
        m_btnHold[iCallID].setVisibility(View.INVISIBLE);
        m_btnHangUp.setVisibility(View.VISIBLE);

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

        // The duration stays hidden and the timer stopped until the call reaches in-call, where
        // startTimer runs.
        m_tvDuration[iCallID].setVisibility(View.GONE);
        Log.i("PageCallControl", "m_tvDuration View.GONE 2");
        
        Log.v("PageCallControl", "stopTimer 2 = "+ iCallID);
        stopTimer(iCallID);

        // Clearing the reject flag lets later refreshes read the real slot state again instead of
        // being forced idle.
        Receiver.getInstance().m_iRejectCall = 0;

        Receiver.getInstance().initSensor();

        int[] callstate = new int[2];
        callstate[0] = Receiver.getInstance().getStateMode(0);
        callstate[1] = Receiver.getInstance().getStateMode(1);

        // The thread is stopped only when both slots report a non-zero state mode.
        if (callstate[0] != 0 && callstate[1] != 0) {
            Receiver.getInstance().Stop_newThrd();
        }
        break;
    }
    case 1:
    {
        Log.i("PageCallControl","UA_STATE_INCOMING_CALL");

        if (AppSettings.m_bLTEOnly) {
            // LTE-only incoming calls use a 5000 delay.
            Receiver.getInstance().m_iLTEOnly_delay = 5000;
        }

        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_incomming);

        m_imageCallState[iCallID].setVisibility(View.VISIBLE);

        Log.v("PageCallControl", "HandFreeCallType 1= " + Receiver.getInstance().m_iCallType[iCallID]);

        // Only the ringtone and incoming-call button steps are inside the try. The hang-up and
        // dial-enable steps after the catch still run if any of them throws.
        try {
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

            // The screen is brought to the front only when the caller asks for it.
            if (bMoveTop) {
                Log.e("PageCallControl", "m_bUseAutoOnBroadcasting CheckCallState moveTop(0)");
                Receiver.getInstance().moveTop(0);
            }

            Log.v("PageCallControl", "HandFreeCallType 3= " + Receiver.getInstance().m_iCallType[iCallID]);

            // Auto-answer of a broadcast call is posted as message 3002 instead of being handled
            // inline, so it runs after this refresh has finished.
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

        if (AppSettings.m_bHandover || AppSettings.m_bLTEOnly)
        {
            // The dialog identity is copied into AppSettings and persisted only when the stack
            // holds a non-empty local tag. A call with no tag yet leaves the previously stored
            // values in place.
            if (Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG != null && !Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG.equals(""))
            {
                AppSettings.m_strLocalCallTag[iCallID] = Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG;
                AppSettings.m_strRemoteCallTag = Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG;
                AppSettings.m_strCall_Id = Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id;
                // The stored sequence is the local sequence plus the INFO sequence. For example, 5
                // and 2 are stored as 7.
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

        if (Receiver.getInstance().m_bRecordMode )
        {
            Log.i("PageCallControl","20141017 m_btnRecord.isSelected() == true");
            m_btnRecord.setText(R.string.Recording_Sotp);
            m_btnRecord.setSelected(true);
            m_bRecord = true;
            Receiver.getInstance().m_bRecordMode = true;

            // When slot 1 holds a call, the record indicator is shown on slot 1 only, and slot 0's
            // indicator is hidden.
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
        
        m_btnDial2.setText(R.string.call_invite);

        m_btnHangUp.setEnabled(true);
        m_btnMicMute.setEnabled(true);

        Log.i("PageCallControl","20141017 m_bMicMute"+ m_bMicMute);

        if (Receiver.getInstance().m_bMuteMode)
        {
            Log.i("PageCallControl","20141017 m_bMicMute == true");
            m_btnMicMute.setText(R.string.UnMute);
            m_btnMicMute.setSelected(true);
            m_bMicMute = true;
            Receiver.getInstance().m_bMuteMode = true;

            // With two calls, sending is muted on both, but only slot 0 shows the mute indicator.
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

        if (Receiver.getInstance().m_iCallID[0] > -1) {
            // The shared open timer is cancelled as soon as either slot has an established call
            // id.
            if (m_cOpenTimer != null) {
                m_cOpenTimer.cancel();
                m_cOpenTimer = null;
            }

            // While the dialer group is on screen, the dial button is shown only if slot 1 is
            // empty, and transfer is hidden. With the dialer closed, transfer appears only for a
            // single call of type 0 that did not end with 486.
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

            // This mirrors the slot 0 logic above, except the 486 check is not applied to transfer
            // here.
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

        // A call id of -1 means the slot is empty, so the log update, timer and QoS run only for a
        // live call.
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
            // The log row is updated before the timer starts, so m_iInOutType already holds the
            // answered type (1) when it is written.
            DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null,
                    Receiver.getInstance().m_strDisplayName[iCallID], 0, m_iInOutType[iCallID], 1, Receiver.getInstance().GetCallStrKey(iCallID));

            Log.v("PageCallControl", "20141002 INCALL mEstablished Init Value = " + Receiver.getInstance().mEstablished[iCallID]);

            Log.i("PageCallControl","(11111)inoutcalltype updateCalls before "+ m_iInOutType[iCallID]);
            startTimer(iCallID);
            Log.i("PageCallControl","(22222)inoutcalltype updateCalls after "+ m_iInOutType[iCallID]);

            Log.v("PageCallControl", "20141002 INCALL mEstablished Start Value = " + Receiver.getInstance().mEstablished[iCallID]);

            QoS(iCallID);
        }

        if (Receiver.getInstance().m_iCallID[0] > -1 || Receiver.getInstance().m_iCallID[1] > -1)
        {
            if (Receiver.getInstance().m_iCallType[0] == 0) {
                m_btnMicMute.setVisibility(View.VISIBLE);
            }

            m_btnSpeaker.setVisibility(View.VISIBLE);
            m_btnRecord.setVisibility(View.VISIBLE);
        }

        // With both slots in call, there is nothing to cancel.
        if (Receiver.getInstance().m_iCallState[0] == 3
                && Receiver.getInstance().m_iCallState[1] == 3)
        {
            m_btnCancel.setVisibility(View.GONE);
            m_btnCancel.setEnabled(false);
        }

        // A local hold reported by the engine is mirrored into m_bHold and the hold button.
        if (Receiver.getInstance().engine().m_bLocalHold[iCallID]) {
            m_bHold[iCallID] = true;
            setHold(iCallID, m_bHold[iCallID]);

        }

        if (Receiver.getInstance().m_iCallType[iCallID] == 0)
        {
            if (Receiver.getInstance().engine() != null
                    && (Receiver.getInstance().engine().m_bLocalHold[iCallID] || Receiver.getInstance().engine().m_bRemoteHold[iCallID]))
            {
                if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
                    m_tvCallState[iCallID].setText(getResources().getString(R.string.callcontrol_callholding));

                }
                m_tvCallState[iCallID].setTextColor(Color.RED);
                // On a remote-only hold, the hold button is disabled because m_bHold is still
                // false.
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
            // Broadcast and wake-up calls hide speaker and record. This must come after the block
            // above that makes them visible.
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

        // The end text and button teardown are skipped once the screen is already marked to close.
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

                    // The establish time is reset to now for calls completed elsewhere.
                    Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();

                    // For code 700 the call-log row is deleted.
                    DatabaseManager.engine(null).deleteCalls(Receiver.getInstance().m_lRowId[iCallID]);
                } else if (Receiver.getInstance().m_iSipStatusCode[iCallID] == 701) {
                    // call completed elsewhere (400)
                    m_tvCallState[iCallID].setText(strRcsInfoCAS + "\n(" + getResources().getString(R.string.callcontrol_400callcompletedelsewhere) + ")");

                    Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
                } else
                {
                    Log.i("PageCallControl","20150629 Change m_tvCallstate");
                    // For any other status code, the end text changes only if a local call tag is
                    // still stored for either slot. Otherwise the text already shown stays.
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

            // A second call that is still in progress keeps transfer available after this slot
            // ends.
            if (Receiver.getInstance().m_iCallState[1] == 3) {
                Log.i("PageCallControl","dev 20131220 Receiver.getInstance().m_iCallState[1]  == SipUserAgent.UA_STATE_INCALL iCallID = "+ iCallID);
                m_btnTransfer.setVisibility(View.VISIBLE);
                Log.i("PageCallControl","20140617 m_btnTransfer.setVisibility(View.VISIBLE); 3333 INCALL");
            }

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

        // When neither slot has a call id, the mute mode is set and CheckMic(true) runs. If a call
        // remains, only the cancel button is hidden.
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

        // Hold is released only while some call remains. The local hold flag of this slot is
        // cleared regardless.
        if (Receiver.getInstance().m_iCallID[0] != -1 || Receiver.getInstance().m_iCallID[1] != -1)
            holdCall(iCallID, false);

        m_bHold[iCallID] = false;
        setHold(iCallID, m_bHold[iCallID]);
        
        m_btnHold2[iCallID].setVisibility(View.INVISIBLE);
        m_btnHold[iCallID].setVisibility(View.INVISIBLE);

        Log.i("PageCallControl","dev 20131220 UA_STATE_IDLE iCallID = "+iCallID);
        m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_end);

        Receiver.getInstance().m_bLockScreen = false;

        // The Receiver handler is created on demand, because the next lines post to it.
        if (Receiver.getInstance().m_clsHandler == null)
            Receiver.getInstance().prepareHandle();

        // Removing any queued 2011 before posting it again means repeated idle refreshes leave a
        // single message, due 200 ms after the last one.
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
                m_iInOutType[iCallID] = 4;
            }

            // Every branch below except the default one requires bCheckRejectCall to match its
            // type. Code 700 (completed elsewhere) is excluded from the reject and missed
            // branches, so no reject or missed notification is raised for it.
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
                Log.i("PageCallControl","bCheckRejectCall[iCallID] = "+bCheckRejectCall[iCallID]);

                Log.v("PageCallControl", "updateCalls 1 = " + lDuration);

                Log.v("PageCallControl", "stopTimer 3");

                stopTimer(iCallID);

                lDuration = 0;

                Log.i("PageCallControl","20141121 (3) updateCalls");

                // The last flag is 0 when a reject is pending, otherwise 1.
                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null, Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));

                Log.i("PageCallControl","201500529 m_bHandoverCall = "+ Receiver.getInstance().m_bHandoverCall);

                // A handover call that did not time out (408) is reported as rejected rather than
                // missed.
                if (Receiver.getInstance().m_bHandoverCall && Receiver.getInstance().m_iSipStatusCode[iCallID] != 408)
                {
                    Receiver.getInstance().notifyRejectCall(m_tvCallerFirst[0].getText().toString());
                } else
                {
                    Receiver.getInstance().notifyMissedCall(m_tvCallerFirst[0].getText().toString());
                }

            } else if (m_iInOutType[iCallID] == 1 && bCheckRejectCall[iCallID] == false) {
                Log.v("PageCallControl", "stopTimer 4 iCallID"+iCallID);
                // stopTimer returns milliseconds, and the integer division stores whole seconds.
                // For example, 65,400 ms is logged as 65.
                lDuration = stopTimer(iCallID) / 1000;
                Log.v("PageCallControl", "updateCalls INCOMING_TYPE = " + lDuration);

                Log.i("PageCallControl","20141121 (4) updateCalls");

                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));
            } else if (m_iInOutType[iCallID] == 2) {
                Log.i("PageCallControl","dev 20131220 m_iInOutType[iCallID] == CallLog.Calls.OUTGOING_TYPE");
                lDuration = stopTimer(iCallID) / 1000;
                Log.v("PageCallControl", "updateCalls OUTGOING_TYPE = " + lDuration + ", " + Receiver.getInstance().m_strCallOrg[iCallID]);

                Log.i("PageCallControl","20141121 (5) updateCalls");

                DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], Receiver.getInstance().m_strCallOrg[iCallID], Receiver.getInstance().m_strDisplayName[iCallID], lDuration,
                        m_iInOutType[iCallID], Receiver.getInstance().m_iRejectCall > 0 ? 0 : 1, Receiver.getInstance().GetCallStrKey(iCallID));
            } else {
                Log.v("PageCallControl", "acmecorp updateCalls Default Call  = " + Receiver.getInstance().m_strDisplayName[iCallID] + ")");
                Log.i("PageCallControl", "dev 20131220 updateCalls Default Call  = " + Receiver.getInstance().m_strDisplayName[iCallID] + ")");
                // The default branch also stops the timer. It writes type 1 for a pickup, nothing
                // for a flagged reject, and type -1 otherwise, always with flag 0.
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
        // Clearing the row id makes this slot's call-log write happen once. A later idle refresh
        // for the same slot fails the m_lRowId > 0 check above and skips the update.
        Receiver.getInstance().m_lRowId[iCallID] = 0;

        // All of this runs only when both slots have no call id and both report idle. It clears
        // the stored dialog tags, persists them, hides the dialer, resets both establish times and
        // starts closing the screen.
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

            // Message 3003 is delayed 2000 ms when m_iCallEndReason[0] is -1, otherwise 5000 ms.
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

        // Per-slot reset, done only once the slot has no call id. It must stay after the call-log
        // block, which still reads bCheckRejectCall, m_strCaller and m_iCallType for this slot.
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
    // State 9 only updates the status text, leaving buttons and timers as they are.
    case 9:
        Log.i("PageCallControl","dev UA_STATE_CONNECTING");
        m_tvCallState[iCallID].setText(getString(R.string.callcontrol_connecting));
        break;
    default:
        break;
    }
}

}
