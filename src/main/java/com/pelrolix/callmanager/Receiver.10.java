package com.pelrolix.callmanager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.SMSStateEvent;
import com.pelrolix.common.ScreenLockStateEvent;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipstack.CSipStackSetup;
import java.util.ArrayList;
import java.util.Date;

/**
 * Call data is indexed by call channel, with channels 0 and 1 read in ResumeCheck. The static
 * fields are shared by every instance of the receiver.
 */
public class Receiver extends BroadcastReceiver 
{

	public static AlarmManager					am;
   
	public static SipStack			    mSipStack	=	null;
    public static CGipsFactory 			m_clsGipsFactory = null;
    Toast				toast;
    TextView			tvToast;
    
    PowerManager.WakeLock				wl;

    PowerManager.WakeLock				pwl;
    PowerManager.WakeLock				pwl2;

	public Context						mContext;
	public PendingIntent				sender;
	public  AppSettings					mAppSetting;
	public int							m_iCallID[];
	public static boolean				bOutgoing = false;
	public int							m_iCallState[];
	public int							mPhoneState;
	public boolean						m_bSpeakerMode;
	public int							m_iSpeakerMode;
	
	public boolean						m_bMuteMode;
    public AudioManager 				Audiomanager;
	public int							volOld;
    public ArrayList<String>			mlistState;
    private static ScreenLockStateEvent		mScreenLockStateEvent = null;

    
	public boolean						m_bLockScreen;
	public boolean						m_bPreventLockScreen;
	public boolean						m_bShowLockScreen;
	
    ToneGenerator 				mTonePlayer;
    
	public static boolean					m_bLogin = false;
	public static boolean						m_bTobeClose = false;
	private int							m_iType;
	private int							m_iScreenOnTime;
	public	boolean						m_b603DeclineFlag;

	private int							onText_type;
	private String						onText_text;
	private int							onText_iInCallResId;
	private long						onText_base;
	
	private int							nDefaultRSSi;
	
	public int getDefaultRSSI()
	{
		// WIFI신호세기 저장용
		Log.d("Receiver", "getDefaultRSSI: ");
		// An empty setting falls back to the default. Any other text must parse as an integer or
		// NumberFormatException is thrown.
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
	
	public String getState(int iCallID)
	{
	    Log.d("Receiver", "getState: ");
	    
		// Without a context no resources can be read, so a fixed text is returned.
		if(mContext == null )
		{
			return "Not Prepared";
		}
		else
		{
			return getState( mContext, iCallID);
		}
	}
	
	public String getState(Context context, int iCallID)
	{
	    Log.d("Receiver", "getState: ");
	    
		String strState = "";
		// Call states by the strings used: 0 idle, 1 incoming, 2 dialing, 3 in call, 4 holding.
		// iCallID must be a valid index into m_iCallState.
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
			// Any state outside 0 to 4 is reported as 100.
			default:
				iState = 100;
				break;
		}
		
		return iState;
	}
	
	public void RecvSms(String strCaller, String strDisplayName, String strMessage)
	{
	    Log.d("Receiver", "RecvSms: strCaller="+strCaller+", strDisplayName="+strDisplayName+", strMessage="+strMessage);
	    
		// Incoming messages are stored only when the SMS box size is non-zero.
		if(AppSettings.m_iScreenMaxSMSBox != 0){
			
			Date today = new Date();
			DatabaseManager.engine(null).insertSMSBox(strCaller, strDisplayName, today, strMessage, 814, 1, "");
			if(AppSettings.m_bNotifySMSRecv)
				onReceiverText(9, "SMS RECEIVED", R.drawable.sym_action_email_m, 0);
		
			SMSStateEvent(0, "ReloadList");
		}
	}
	
	public void SentSms(int iSmsId, int iStatusCode,String strKey)
	{
		Log.d("Receiver", "SentSms: iSmsId="+iSmsId+", iStatusCode="+iStatusCode+", strKey="+strKey);
		
		if(iStatusCode == 200 || strKey == null)
		{
			// The SMS box update is done under the database's SMS lock so it does not interleave
			// with other writers. The list reloads whether sending succeeded or failed.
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
	}
	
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
	
	public  void  playBusyTone() {
		
		new Thread()
		{
			@Override
			public void run()
			{
				Log.i("Receiver", "4. TonePlay playBusyTone true");
				// The stop after two seconds acts on whatever generator is current then. If
				// stopBusyTone already ended this tone, it does nothing, unless another tone has
				// started in the meantime.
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
				
				// After the warning tone, the loudspeaker is switched back on if the call screen's
				// speaker button is still selected.
				if(PageCallControl.m_btnSpeaker.isSelected())
				{
					Log.i("Receiver", "born 00 playWarningTone m_bSpeakerMode == true");
					m_bSpeakerMode = true;
			    	m_clsGipsFactory.SetLoudspeakerStatus(true);
				}
			}
		}.start();
	}
	
	private int stream()
	{
		int iReturn = AudioManager.STREAM_VOICE_CALL;

		// Speaker mode maps to the ring stream, otherwise the voice-call stream.
		if(!m_bSpeakerMode)
			iReturn = AudioManager.STREAM_VOICE_CALL;
		else
			iReturn = AudioManager.STREAM_RING;
		return  iReturn;
	}
	  
	  public synchronized void TonePlay(boolean bPlay, int iTone )
	  {
		  Log.v("Receiver", "TonePlay 1 bPlay="+bPlay+", iTone="+iTone);

		  // A tone starts only when no generator exists, and stops only when one does. A second
		  // play while a tone sounds is ignored, and a stop with nothing playing does nothing. The
		  // method is synchronized so the timed tone threads and callers never build or release
		  // the generator at once.
		  if( bPlay == true && mTonePlayer == null)
		  {
			    Log.v("Receiver", "GIPSVE_SetChannelOutputVolumeScaling play 1");
			  	try{
			  		Log.i("Receiver", "born 20140121 stream() == "+stream());
			  		
			  		if( Audiomanager == null )
			  			Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE) ;
			  		// The ringer mode saved here is put back when the tone stops. The ringing and
			  		// off-hook branches silence the ringer so only the generated tone is heard.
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
                // Cleared on every stop path, so the next play builds a fresh generator with the
                // stream that suits the phone state at that time.
                mTonePlayer = null;
		  }
	  }

	  Intent createMWIIntent() {
	        Intent intent = new Intent(Intent.ACTION_DIAL);
	        return intent;
	  }
	  
		public void ApplySubscribe(int iType)
		{
		    Log.d("Receiver", "ApplySubscribe: iType="+iType);
		    
			if( m_bLogin )
			{
				// The type goes through a field so the thread can read it. Login is checked again
				// in the thread because it may end before the thread runs. The SIP setup is
				// refreshed before subscribing.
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
		
		public void ApplyDtmf(CSipStackSetup clsSetup)
		{
		    Log.d("Receiver", "ApplyDtmf: ");
		    
			if( mSipStack != null )
			{
				// Replaces the dialog manager's setup object with the one passed in.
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
	    		// A held call on this channel always drops the locks, whatever the caller asked.
	    		if(m_iCallState[iChannel] == 4)
	    			enable = false;

	    		if (enable) {
	    			if( pwl2 == null )
	    			{
	    				// 0x00000001 is the value of PowerManager.PARTIAL_WAKE_LOCK. The null
	    				// check keeps repeated enables from stacking acquisitions.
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
	    			

	    		// The screen-dim lock that also wakes the screen is taken only on these four
	    		// models. Other devices rely on the partial lock alone.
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
		       
		        // The PendingIntent has request code 0 and the same target, so cancelling it
		        // removes any earlier schedule before a new one is set. With renew_time of zero or
		        // less, the method only cancels.
		        am.cancel(sender);
		        
		       Log.i("Receiver","born renew_time = "+renew_time);
		       // The repeat interval is 65000 ms by default, or the register timeout in seconds
		       // times 1000, so 3600 gives 3600000 ms. The first fire comes renew_time seconds
		       // from now, so 30 gives 30000 ms later.
		       int iExpireTime = 65000;
		       
		       if( renew_time > 0 )
		       {
		    	   if(mSipStack != null && mSipStack.m_clsSetup != null)
		    		   iExpireTime = mSipStack.m_clsSetup.m_iRegisterTimeout*1000;
		    	   
		    	   Log.i("Receiver","born alarm SystemClock ="+SystemClock.elapsedRealtime()+", renew_time = "+renew_time+", iExpireTime = "+iExpireTime);
		    	   am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP , SystemClock.elapsedRealtime() + renew_time*1000, iExpireTime, sender);
		       }
	    	}
	    }
	    
	    public void releaseAlarm(Class<?> cls)
	    {
	    	
	    	Log.i("Receiver","born releaseAlarm");
	    	
	    	// Needs alarm() to have run first on this instance, since sender is set only there.
	    	am.cancel(sender);
	    }	    
	    
	    public void stopCall(int callID)
	    {
	    	Log.d("Receiver", "stopCall: ");
	    	
	    	// An ID of -1 marks a channel with no dialog.
	    	if (mSipStack != null && m_iCallID[callID] != -1) {
	    		mSipStack.m_clsSipStack.GetDialogManager().StopCall(m_iCallID[callID]);
	    	}
	    }
	    
	    public void stopCancelCall(int callID)
	    {
	    	Log.d("Receiver", "stopCancelCall: ");
	    	
	    	if(mSipStack != null && m_iCallID[callID] != -1)
			{
	    		mSipStack.m_clsSipStack.GetDialogManager().StopCancelCall(m_iCallID[callID]);
			}
	    }
	    
	    public void powerOn()
	    {
	    	Log.d("Receiver", "powerOn: ");
	    	
	    	if(mContext != null)	
	    	{
			    Log.v("Receiver", "powerOn()");
				PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
				// Taking and at once releasing a full lock with ON_AFTER_RELEASE turns the screen
				// on and keeps it lit for the user-activity timeout. Clearing m_bLockScreen then
				// lets ShowLockScreen dismiss the lock screen.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
								            		| PowerManager.ON_AFTER_RELEASE, "My Tag");
				wl.acquire();
				wl.release();
				
	    	  m_bLockScreen = false;
			  ShowLockScreen();
			}
	    }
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
	    
    public void displayToast(int iResource, int duration) {
    	Log.d("Receiver", "displayToast: ");
    	
    	if(mContext != null && !m_bTobeClose) {
    		displayToast(mContext.getString(iResource), duration);
		} 
	}
   
   	public void displayToast(String strMessage, int duration) {
   	 	Log.d("Receiver", "displayToast: strMessage="+strMessage);
   	 	
		if(mContext != null && !m_bTobeClose && !strMessage.equals("LogoutSucceeded")) {
			
			// One toast and its view are built once and reused, so the text and duration are set
			// again on every call.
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
			
			// Showing this message also sends a restart request.
			if(strMessage.equals(mContext.getString(R.string.AccessCall_Notservice)))
			{
				Log.i("Receiver", "20150713 sendMessage restart");
				sendMessage("restart", "");
			}
		}
	}
   	
   	public void ShowLockScreen()
   	{
   		Log.d("Receiver", "ShowLockScreen: ");
   		
   		if( m_bPreventLockScreen )
   			return;

   		
   		// Acts only when the wanted lock state differs from the shown one.
   		if( m_bLockScreen && m_bShowLockScreen )
   			return;
   		else if ( !m_bLockScreen && !m_bShowLockScreen)
   			return;
   		{
   			// Unlocking with a live lock screen closes it through its event. Otherwise
   			// PageScreenLock is started with iLock 1 to lock or 0 to unlock.
   			if( mScreenLockStateEvent != null && !m_bLockScreen )
   				ScreenLockStateEvent(0, "finish");
   			else
   			{
   				Intent intent = new Intent(mContext, PageScreenLock.class);
   				// NEW_TASK is required when starting an activity from a non-activity context.
   				// SINGLE_TOP reuses the lock screen if it is already on top.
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
		  	 // Kept in a field for the thread, so an overlapping call changes the sleep of any
		  	 // thread that has not yet read it.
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
					
					// While channel 0 still has an incoming call, the wake lock stays held after
					// the timer.
					if( m_iCallState[0] != 1)
						releaseWakeLock();
				}
			}.start();
	  }
	
   	public boolean RecvNotify(String strNotifyType, String strArg0, String strArg1, String strArg2 )
   	{
   		boolean bCheckSettings = false;
   		
   		Log.v("Receiver","RecvNotify("+strNotifyType+","+strArg0+","+strArg1+","+strArg2+")");
   		if(strNotifyType.equalsIgnoreCase("DoNotDisturbEvent"))
   		{
   			// A DND notify that arrives after a 603 decline only re-subscribes and clears the
   			// flag. It does not apply the DND settings.
   			if( !m_b603DeclineFlag )
   			{
   				bCheckSettings = AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2);
   				// False is returned only when the settings reject the notify. Every other path,
   				// including unknown types, returns true.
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
   			// Values other than "true" or "false" skip the settings update but still refresh the
   			// display.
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
				// strArg1 is split on "/" and its first field is the count, so "3/5" gives 3. A
				// count of 0 clears the indicator. A non-numeric first field throws
				// NumberFormatException out of this method.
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
			// Both channels at -1 means registered with no call. The media state of both channels
			// is cleared. Otherwise the call screen is brought forward, and CLEAR_TOP drops
			// activities above it.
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
	
}
