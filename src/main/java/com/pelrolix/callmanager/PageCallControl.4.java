package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.prinelio.gips.Qos_parameter;
import java.util.StringTokenizer;

public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent {

    public boolean m_bHold[];

    private long[] updateTime;

    private int[] m_iInOutType;

    public ImageView[] m_imageCallState;
    public ImageView[] m_imageQoS;

    private Chronometer[] m_tvDuration;

    Handler mHandler;

    // previous screen-off timeout, 0 when not overridden
    int oldtimeout;

    /**
     * Sets a 12 s screen-off timeout while booff is true and restores the saved value when it is
     * false. The saved value defaults to 60000 ms when the system setting is missing.
     */
    void screenOff(boolean booff){
        Log.d("PageCallControl", "screenOff: "+booff);

        ContentResolver cr = getContentResolver();
        if(booff){
            // The value is saved only once. A second call with true must not save 12000 as the
            // "previous" timeout.
            if(oldtimeout==0){
                oldtimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 12000);
            }
        }else{

            // If nothing was saved here but the system still holds 12000, it is treated as our
            // override and set back to 60000.
            if(oldtimeout==0){
                int toif60sec = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                if(toif60sec==12000) oldtimeout = 60000;
            }

            if(oldtimeout!=0){
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, oldtimeout);
                // Cleared so the next override saves the current value again.
                oldtimeout = 0;
            }
        }
    }

    /**
     * Starts the duration display for one call slot. A nonzero mEstablished is reused as is, so
     * calling this again for a running call does not reset the count. Both "keep base" branches
     * also need a non-empty local call tag in slot 0 or 1.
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

        m_tvDuration[iCallID].stop();
        Log.v("PageCallControl", "startTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID] + ",base=" + m_tvDuration[iCallID].getBase());

        m_tvDuration[iCallID].setVisibility(View.VISIBLE);

        // mEstablished must be in SystemClock.elapsedRealtime() terms, because that is the clock
        // Chronometer measures its base against.
        m_tvDuration[iCallID].setBase(Receiver.getInstance().mEstablished[iCallID]);
        m_tvDuration[iCallID].start();
    }

    /**
     * Returns the milliseconds since the chronometer base and clears mEstablished, so the next
     * startTimer chooses a new base.
     */
    public long stopTimer(int iCallID) {
        Log.v("PageCallControl", "updateCalls stopTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID]);

        // Reset first, so when a slot is still in state 3 updateTime stays 0 and startTimer will
        // not reuse the old base.
        updateTime[iCallID] = 0;
        m_tvDuration[iCallID].stop();
        Receiver.getInstance().mEstablished[iCallID] = 0;
        Log.i("PageCallControl", "mEstablished = 0, 1");

        long UpdateTime;
        // When neither slot is in state 3, updateTime is set to now. startTimer compares it with
        // the old base to decide whether to keep that base.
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

    public String callstat;

    // Polls the RTCP statistics every 10 seconds while a call is active and shows the call quality
    public void QoS(int iCallID){
        Log.d("PageCallControl", "QoS: iCallID="+iCallID);

        final int iCallid = iCallID;

        final Qos_parameter QoS = new Qos_parameter();
        new Thread() {
            @Override
            public void run() {
                // The old counters start at 0, so the first poll measures against totals since the
                // call began rather than against a previous poll.
                int Oldlost = 0;
                int Newlost = 0;
                int Oldpacket = 0;
                int Newpacket = 0;
                float LostPacket = 0;
                while(true){
                    // The thread exits when both slots are idle (state 0), or when the factory or
                    // its statistics are null.
                    if((Receiver.getInstance().m_iCallState[0] != 0)
                            || (Receiver.getInstance().m_iCallState[1] != 0)) {
                        if(Receiver.getInstance().m_clsGipsFactory == null || Receiver.getInstance().m_clsGipsFactory.GIPSVE_GetRTCPStatistics(iCallid) == null) {

                            Log.e("PageCallControl", "RTCPTimer error or Close GIPSVE_GetRTCPStatistics");
                            break;
                        }

                        // This is a field, so the UI runnables log whatever value is current when
                        // they run, which may be from a later poll.
                        callstat = Receiver.getInstance().m_clsGipsFactory.GIPSVE_GetRTCPStatistics(iCallid);
                        // The statistics string must split on commas and spaces into at most ten
                        // tokens. Index 0 is never read.
                        String[] call_stat = new String[10];

                        if (callstat != null) {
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
                            Newpacket = QoS.packetsSent;
                            Newlost = QoS.cumulativeLost;
                            // The loss delta is divided by 100 in integer arithmetic before the
                            // multiply, so the result is always a whole number. Example: sent 500
                            // to 1000 and lost 0 to 200 gives 500 * 2 = 1000 (rain); a lost delta
                            // under 100 gives 0 (sunny).
                            LostPacket = (Newpacket - Oldpacket) * ((Newlost - Oldlost) / 100);
                            Oldpacket = Newpacket;
                            Oldlost = Newlost;

                            // The thresholds are 3 or less for sunny, 4 to 7 for cloudy, and
                            // anything else for rain. The product is always whole, so no value
                            // falls between 3 and 4.
                            if (LostPacket <= 3) { //Sunny
                                // ImageView changes must run on the UI thread, not on this polling
                                // thread.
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
                                    NetworkInfo wifiNetworkInfo = Receiver.getInstance().connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    NetworkInfo mobileNetworkInfo = Receiver.getInstance().connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    if (wifiNetworkInfo.isConnected() && mobileNetworkInfo.getExtraInfo() != null) {
                                        Log.i("PageCallControl", "HANDOVER --->");

                                        if (Receiver.getInstance().wm != null) {
                                            Receiver.getInstance().wm.disconnect();
                                            Log.i("PageCallControl", "wm.disconnect() 0");
                                        }

                                        Log.i("PageCallControl", "20151111 start forceMobileConnectionForAddress 4");
                                        boolean bForce = Receiver.getInstance().forceMobileConnectionForAddress(PageCallControl.this, "", "start");
                                        if (bForce) {
                                            String strIP = null;
                                            // Falls back to the local address when no mobile
                                            // address is available.
                                            strIP = Receiver.getInstance().mSipStack.getMobileIPAddress();

                                            if(strIP != null) {
                                                Log.i("PageCallControl", "strMobileIP = " + strIP);
                                            } else {
                                                strIP = Receiver.getInstance().mSipStack.getLocalIpAddress();
                                            }

                                            Receiver.getInstance().mSipStack.m_clsSetup.m_clsMessage = null;
                                            Receiver.getInstance().mSipStack.m_clsSetup.m_strLocalIp = strIP;

                                            // Read by startTimer, which then keeps the call's
                                            // existing base instead of restarting the count.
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
                                // Polls every 10 s. An interrupt is only logged and the loop keeps
                                // going.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.e("PageCallControl", "RTCP Exctption = " + e.toString());
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * With no Receiver, only the delayed 3003 message is posted. Otherwise the reject runs off the
     * UI thread.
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
                    // Any nonzero result, including -1000 when there is no engine, resets both
                    // slots to idle and clears the call tags. A result of 0 changes no state here
                    // and posts no message.
                    if (iResult != 0) {
                        Receiver.getInstance().m_iCallState[0] = 0;
                        Receiver.getInstance().m_iCallState[1] = 0;
                        Receiver.getInstance().m_iCallID[0] = -1;
                        Receiver.getInstance().m_iCallID[1] = -1;
                        Receiver.getInstance().m_bStartCall = false;

                        Receiver.getInstance().m_bStartMobileCall = false;

                        AppSettings mAppSettings = new AppSettings(PageCallControl.this);

                        AppSettings.m_strLocalCallTag[0] = "";
                        AppSettings.m_strLocalCallTag[1] = "";
                        AppSettings.m_strRemoteCallTag = "";
                        AppSettings.m_iLocalSeq = 0;
                        AppSettings.m_strSrtpSendKey = "";

                        Log.i("PageCallControl", "20140312 IDLE12121212 tag= " + AppSettings.m_strLocalCallTag);
                        // Called after the static fields are cleared, so it sees the emptied
                        // values.
                        mAppSettings.SetSetting();

                        mHandler.sendEmptyMessageDelayed(3003, 2000);
                        Log.v("PageCallControl", "m_btnHangUp \tmHandler.sendEmptyMessageDelayed(MSG_BACK, 2000); End");

                        // Only -1 also broadcasts the WiFi disable and stops the receiver.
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
     * Denies both slots, but only the result for slot 0 decides whether local state is reset.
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

                    // On reset, the presence icon follows the configured transport: the TLS
                    // variant for "TLS", the plain one otherwise.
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

    public void answerCall(){
        Log.d("PageCallControl", "answerCall: ");

        // Without a media factory the call is not answered. The register service is started
        // instead.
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

                        // Waits 500 ms after stopping the ringtone, and another 500 ms if it is
                        // still playing. The call is answered once either way. An interrupt skips
                        // the answer.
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
        Log.i("PageCallControl", "born holdCall m_iCallID == " + Receiver.getInstance().m_iCallID[iCallID]);

        Log.i("PageCallControl", "born 20131211 iCallID = " + iCallID + ", bHold == " + bHold);
        // -1 marks an empty slot; nothing is sent for it.
        if(Receiver.getInstance().m_iCallID[iCallID] != -1){
            Receiver.getInstance().stopRingtone();
            int iResult = -1000;

            Log.i("PageCallControl", "born holdCall engine == " + Receiver.getInstance().engine());
            if(Receiver.getInstance().engine() != null){
                iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
                Log.i("PageCallControl", "born 20131128 Receiver.getInstance().engine().m_iStatusCode = " + Receiver.getInstance().engine().m_iStatusCode);
            }

            // The speaker state is reapplied after every hold request, whatever its result.
            if (Receiver.getInstance().m_bSpeakerMode) {
                Receiver.getInstance().m_clsGipsFactory.SetLoudspeakerStatus(true);
            } else {
                Receiver.getInstance().m_clsGipsFactory.SetLoudspeakerStatus(false);
            }

            // m_bHold changes only on result 0, so it reflects the last hold request that
            // succeeded.
            if(iResult != 0) {
                Log.v("PageCallControl", "failed to holdcall. iResult=" + iResult);
            } else {
                Log.i("PageCallControl", "born 20131128 iResult = " + iResult);

                m_bHold[iCallID] = bHold;
            }
        }
    }
}
