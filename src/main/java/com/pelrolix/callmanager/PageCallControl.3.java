package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;

public class PageCallControl extends Activity implements  View.OnClickListener,CallStateEvent{
	public static Button m_btnMicMute, m_btnSpeaker;
	public static Button m_btnRecord;
	public static CountDownTimer m_cOpenTimer=null;
	private static CountDownTimer m_cCloseTimer=null;

	private static Context mContext;
	
	private ToneGenerator mToneGenerator;
	
	private boolean m_bMicMute = false;
	private boolean m_bSpeaker = false;
	private boolean m_bRecord = false;

	public ImageView[] m_imageCallState;
	
	public boolean[] m_bHold;
	public View[] m_btnHold;
	public Button[] m_btnHold2;
	public ImageView[] m_btnMuteView;
	public ImageView[] m_btnRecordView;
	
	private int m_iOpenTimer=0;
	private int m_iCloseTimer=0;
	public AudioManager Audiomanager;
	Handler mToneStopper;
	ToneGenerator tg;
	Handler mHandler;
	private Object mToneGeneratorLock;
	
	public void Destroy() 
	{	
		Log.v("PageCallControl", "Receiver.getInstance().m_iCallID[0] == " + Receiver.getInstance().m_iCallID[0] + ", Receiver.getInstance().m_iCallID[1] == " + Receiver.getInstance().m_iCallID[1] + ", Receiver.getInstance().m_iRejectCall = " + Receiver.getInstance().m_iRejectCall);
			
		// Tears down only when both call slots are empty (-1) or a reject is pending; with a live
		// call and no reject this method does nothing.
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
			
			
			// Any queued message 1 is removed before the generator is released, and the field is
			// nulled so the release happens once.
			synchronized (mToneGeneratorLock) 
			{
                if (mToneGenerator != null)
                {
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
				// The engine's current speaker volume is saved as the ear gain setting before the
				// call screen goes away.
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
			
			// Clears the call-state listener registration.
			Receiver.getInstance().defineCallStateEvent(null);
			
			Log.i("LEGE","LTERECONNECTED Receiver.getInstance().m_bHandoverCall = " + Receiver.getInstance().m_bHandoverCall);
			Log.i("LEGE","LTERECONNECTED Receiver.getInstance().m_bLTEHandoverMode = " + Receiver.getInstance().m_bLTEHandoverMode);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PageCallControl", "onDestroy: ");
		
		// Teardown runs only when neither slot id is 0; an idle slot holds -1, which passes this
		// test, while a slot whose id is 0 skips Destroy entirely.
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
	
	private void StartOpenTimer()
	{
		Log.d("PageCallControl", "StartOpenTimer: ");
		
		// Restarting cancels any running open timer and resets the tick count, so only one open
		// timer ticks at a time.
		if(m_cOpenTimer!=null)
		{
			m_cOpenTimer.cancel();
			m_cOpenTimer = null;
		}
		m_iOpenTimer=0;

		// Runs 300000 ms with a tick every 3000 ms, about 100 ticks. The first tick fires on
		// start, so the count passes 1 right away and passes 3 roughly 9 s in.
		m_cOpenTimer = new CountDownTimer(300000, 3000) 
		{
			public void onTick(long millisUntilFinished) 
			{
				Log.v("PageCallControl", "onTick() OpenTimer millisUntilFinished="+millisUntilFinished);
				
				m_iOpenTimer++;

				if (m_iOpenTimer > 1) 
				{
					sendHandleMessage(3013, 0 , 0);
				}
				
				// From the fourth tick on, if both slots report state 0, the call is rejected and
				// this timer stops, so the 300 s onFinish reject never runs.
				if(m_iOpenTimer>3 && Receiver.mSipStack != null)
				{
					if(Receiver.getInstance().m_iCallState[0] == 0
					 && Receiver.getInstance().m_iCallState[1] == 0)
					{
						Log.i("PageCallControl", "rejectCall 3"); 
						
						if(Receiver.getInstance() == null)
						{
							Log.i("PageCallControl", "born Receiver.getInstance() == null");
							mHandler.sendEmptyMessageDelayed(3003, 2000);
						}
						else
						{
							if(Receiver.getInstance().engine() != null)
							{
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
	
	private void StartCloseTimer()
	{
		Log.d("PageCallControl", "StartCloseTimer: ");
		
		// Restarting cancels any running close timer so only one runs at a time.
		if(m_cCloseTimer!=null)
		{
			m_cCloseTimer.cancel();
			m_cCloseTimer = null;
		}
		m_iCloseTimer=0;

		// Checks once a second for up to 5 s and closes the call as soon as both slots report
		// state 0; onFinish is empty, so nothing is closed if they never reach 0 in that window.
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
	 * true draws the held look (hold1 label, orange, no icon) and false the normal hold look with
	 * its icon. iCallid indexes the per-slot arrays, so only 0 and 1 are valid.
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
	 * Hold toggles are debounced: while the slot's hold button is disabled a request is already
	 * queued and further taps are ignored.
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
			// Recording is stopped before holding, matching CheckRecord, which refuses to start
			// while either slot is held.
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

				// The button stays disabled until the queued hold message is handled.
				m_btnHold[iCallid].setEnabled(false); 
				
				// Slot 0 uses message 3011 and slot 1 uses 3012; clearing the pending one first
				// leaves at most one queued hold request per slot.
				int iMsg = 3011;
				if(iCallid == 1)
				{
					System.out.println("callConference == MSG_HANDLEHOLD1");
					iMsg = 3012;
				} 
				mHandler.removeMessages(iMsg);
				
				// If the message can't be queued, the stored hold flag is flipped back and redrawn
				// so the screen matches the engine's unchanged state.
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

	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * bState false means mute and true means unmute. Which engine channels are muted depends on
	 * which slots hold a call id (> -1): slot 0 only mutes channel 0, both slots mute channels 0
	 * and 1, and slot 1 only mutes channel 1.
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
					// With only slot 1 active, the mute icon goes on slot 1 in conference mode and
					// on slot 0 otherwise.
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
	
	private void CheckSpeaker()
	{
		Log.d("PageCallControl", "CheckSpeaker: ");
		if (Receiver.m_clsGipsFactory != null)
		{
			// When the speaker toggle is disabled in settings, only a toast is shown and no state
			// changes.
			if (!AppSettings.m_bUseSpeakerPhoneOnOff)
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_speaker_onoff), Toast.LENGTH_LONG);
			else if (m_bSpeaker == false)
			{
				Log.v("PageCallControl", "GIPSVE_SetChannelOutputVolumeScaling EC 1 = " + AppSettings.m_bEcEnable);

				
				// Echo control is turned on before routing to the speaker and turned off again
				// when leaving it.
				if (Receiver.m_clsGipsFactory.GIPSVE_SetECStatus(true, AppSettings.m_iEcMode, AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn) < 0) {
					Log.e("PageCallControl", "CheckSpeaker On GIPSVE_SetECStatus Error");
				}
			
				if(Receiver.m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode, AppSettings.m_bCNGEnable) == -1)
				{
					Log.e("PageCallControl", "CheckSpeaker On GIPSVE_SetAECMMode Error");
				}
				 
				// The AudioManager is fetched on first use and then reused.
				if(Audiomanager == null)
		        {  
		        	Audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		        }
				
				// Channel 0 send is muted while the audio route switches to the speakerphone, then
				// unmuted.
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
	 * Toggles recording. Starting needs no held slot and at least one slot in state mode 3;
	 * otherwise a toast is shown and m_bRecord stays false.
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

				// Slot 0 is recorded whenever it holds a call id.
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{ 
					Receiver.instance.RecordToFile(true, 0);
					
					m_btnRecordView[0].setVisibility(View.VISIBLE);
					m_btnRecordView[0].setEnabled(false);
				}
				// The two checks below do the same thing whatever slot 0's mode is: slot 1 is
				// recorded whenever it holds a call id, and its icon replaces slot 0's.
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
				// Stopping ends recording on slot 0 if it has a call id, else on slot 1; both
				// icons are always hidden.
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
	 * Stop-only variant for one slot; does nothing unless recording and leaves the buttons and
	 * icons untouched.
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
	

}
