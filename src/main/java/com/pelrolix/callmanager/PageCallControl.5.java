package com.pelrolix.callmanager;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;

import java.io.FileNotFoundException;
import java.io.FileReader;

public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent {

	public static Button m_btnRecord;
	public static Button m_btnSpeaker;

	private EditText mEditTextDigits;
	Thread th;
	boolean running;

	private boolean m_bSpeaker;
	private boolean m_bRecord;
	public boolean m_bHold[];
	public View m_btnHold[];
	private int m_iTransferType;

	ToneGenerator tg;
	private String newName;
	private int newState;
	Handler mHandler;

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
			// bIsChecked is the stored hold flag, not bHold. The test below is true only when that
			// flag differs from the engine's local hold flag for this slot.
			boolean bIsChecked = m_bHold[iCallID];
			// only act when the requested hold state differs from the engine's local hold state
			if (Receiver.getInstance().engine() != null
					&& (!Receiver.getInstance().engine().m_bLocalHold[iCallID] || !bIsChecked)
					&& (Receiver.getInstance().engine().m_bLocalHold[iCallID] || bIsChecked)) {
				Vibrator vibrate = (Vibrator) getSystemService("vibrator");
				vibrate.vibrate(20L);
				// Disabling the button makes any later call for this slot return early at the top,
				// so taps are ignored while the request runs.
				m_btnHold[iCallID].setEnabled(false);
				if (Receiver.getInstance().m_iCallID[iCallID] != -1) {
					// -1000 stays in place when there is no engine, so that case is logged as a
					// failure and m_bHold is left unchanged.
					int iResult = -1000;
					if (Receiver.getInstance().engine() != null)
						iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
					// m_bHold changes only on a zero result, so a failed request keeps the old
					// state.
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

	public void makeCall() {
		Log.d("PageCallControl", "makeCall: ");
		// The engine calls run off the UI thread. mEditTextDigits is read from that thread.
		new Thread() {
			@Override public void run() {
				// Slot 1 is the default and is also used when slot 0 is in state 3. Slot 0 is
				// picked only when slot 1 is in state 3 and slot 0 is not. For example, states
				// {0,3} give slot 0.
				int iNewCall = 1;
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
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d("PageCallControl", "onStop: ");
		if (Receiver.getInstance().m_iCallID[0] != 0 && Receiver.getInstance().m_iCallID[1] != 0)	{
			Log.v("PageCallControl", "onStop() Receiver.getInstance().m_iCallID[0]="+Receiver.getInstance().m_iCallID[0]+", Receiver.getInstance().m_iCallID[1]="+Receiver.getInstance().m_iCallID[1]+", m_iRejectCall="+Receiver.getInstance().m_iRejectCall);
			reenableKeyguard();
			// The activity finishes only when both slots hold -1, the value the hold path treats
			// as no call. Destroy runs whenever both IDs are nonzero, whether or not it finished.
			if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1)
			{
				Log.v("PageCallControl", "LEGLE finish()");
				finish();
			}
			
			Destroy();
		}
		else	Log.i("PageCallControl", "onStop INCALL return");
	}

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
			
		// The 3003 message goes out 2000 ms later, and only when both slots are in state 0.
		if (Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0)
			mHandler.sendEmptyMessageDelayed(3003, 2000L);
		if (Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3)
			Receiver.getInstance().initSensor();
		sendHandleMessage(3013, 0L, 0);
	}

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
			       // An unset setting reads as 1, so dialing tones are on by default.
			       boolean mDTMFToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

			        if (mDTMFToneEnabled) {
			            try {
			                tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, AppSettings.m_iHeadsetGain*200);
			            } catch (RuntimeException e) {
			                Log.w("PageCallControl", "Exception caught while creating local tone generator: " + e);
			                tg = null;
			            }
			        }
	
					// Posts 3004 once a second until running is cleared. The tone generator is
					// released only after the loop exits.
					while(running){
						mHandler.sendEmptyMessage(3004);
						try{
							sleep(1000L);
						}catch(InterruptedException e){}
					}
					if (tg != null) {
			            tg.release();
			            tg = null;
			        }
					
					}
				};
			th.start();
			th = null;
		}
	}
	
	@Override
	public void onPause(){      
		super.onPause();      
		Log.d("PageCallControl", "onPause: ");
		
		reenableKeyguard();
		if(th!=null){
			running = false;
			th.interrupt();  // 쓰레드 일시정지
		}

		screenOff(false);
	}

	synchronized void  CheckCallState(boolean bMoveTop){
		Log.v("PageCallControl", "-->CheckCallState("+bMoveTop+")");
		
		//PageCallControlの状態を更新
		CheckCallState(0, bMoveTop);
		CheckCallState(1, bMoveTop);
		ChangeSlideDownSize();
		
		if (m_iTransferType == 4) {
			Log.v("PageCallControl", "m_btnDial aaa MENU_CONFERENCECALL_ID");
		}

  		// Mirrors the Receiver mode flags, so m_bRecord matches what holdCallCheck tests before
  		// holding.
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
	
	private final synchronized void readHeadsetState(){
		Log.d("PageCallControl", "readHeadsetState: ");
		final String uEventInfoPath = "/sys/class/switch/h2w/state";
		final String uEventInfoPath2 = "sys/class/switch/h2w/name";

		char[] buffer = new char[1024];
		try {
			// Only the first 1024 chars are read. An empty file returns -1, which throws and is
			// caught by the general handler. A value that is not a number also leaves newState
			// unchanged.
			int len = (new FileReader(uEventInfoPath)).read(buffer, 0, 1024);
			newState = Integer.valueOf((new String(buffer, 0, len)).trim());

			len = (new FileReader(uEventInfoPath2)).read(buffer, 0, 1024);
			newName = (new String(buffer, 0, len)).trim();

			Log.v("PageCallControl", "HeadsetObserver newState=" + newState + ", newName=" + newName);
		} catch (FileNotFoundException e) {
			// A missing switch node means the kernel exposes no wired headset state. Both fields
			// keep their old values.
			Log.v("PageCallControl", "HeadsetObserver This kernel does not have wired headset support");

		} catch (Exception e) {
			Log.e("PageCallControl", "HeadsetObserver exception" + e.toString());
		}
	}

}
