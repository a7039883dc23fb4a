package com.pelrolix.callmanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;

public class Receiver extends BroadcastReceiver {

	public static SipStack mSipStack = null;
	public static CGipsFactory  m_clsGipsFactory = null;
	public Context mContext = null;
	public int mPhoneState = 0;		// TelephonyManager.CALL_STATE_IDLE(0):	대기 상태
									// TelephonyManager.CALL_STATE_RINGING(1):	전화가 걸려오거나 걸고있는 상태
									// TelephonyManager.CALL_STATE_OFFHOOK(2):	통화중인 상태
	public AppSettings mAppSetting = null;
	/**
	 * This holds the state of the two lines, index 0 and index 1. 1 means ringing, 0 means idle.
	 */
	public  int m_iCallState[] = { 0, 0 };
	public Ringtone m_Ringtone = null;
	private Object mRingtoneLock = new Object();
	private Vibrator m_Vibrate = null;
	public AudioManager Audiomanager = null;

	public static ConnectivityManager connectivity = null;
	WifiManager wm;
	Handler m_clsHandler = null;
	public static int m_iLTEOnly_delay = 0;

	public boolean bWifi_Scan = false;
	private int onText_type = 0;
	private String onText_text = "";
	private int onText_iInCallResId = 0;
	private long onText_base = 0;
	
	/**
	 * This is static, so it is shared by every instance. While true, LTEOnlyStartCall does
	 * nothing.
	 */
	public static boolean m_bHandovering = false;
	
	@SuppressLint("NewApi")
	public boolean LTEOnlyStartCall() {
		Log.d("Receiver", "LTEOnlyStartCall: ");
		
		// Returning true here means no mobile switch was tried. This happens while a handover is
		// in progress or before a WifiManager exists.
		if(wm == null || m_bHandovering == true) {
			return true;
		}
		
		m_bStartCall = true;
		boolean bResutl = false;

		if(getSDK_Version() < 21) {
			wm.disconnect();
			Log.i("Receiver", "wm.disconnect() 3");
		}

		Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 6");
		bResutl = forceMobileConnectionForAddress(mContext, "", "start");
		Log.d("Receiver", "LTEOnlyStartCall: bResutl=" + bResutl);
		
		// If the mobile route fails, the flag and the forced route are both undone. On SDK below
		// 21 WiFi is reconnected, so the call falls back to WiFi.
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
			// The local IP is switched to the mobile address before re-registering, so the
			// REGISTER and the call that follows use the mobile interface.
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
			// Clearing the number stops a later call from dialing it again.
			m_strStartCallNum = null;
		}
		return true;
	}
	
	public boolean m_bStartCall = false;
	public String m_strStartCallNum = null;
	public boolean m_bStartMobileCall = false;
	public boolean m_bHandoverCall = false;
	private Thread newThrd = null;
	
	public void InOutCallType() {
		Log.d("Receiver", "InOutCallType: ");
		Log.i("Receiver", "byeori 20140806 InOutCallType delay : " + m_iLTEOnly_delay);
		
		if(m_bStartMobileCall == true) {
			Log.i("Receiver", "m_bStartMobileCall 5 == true return");
			return;
		}

		// This returns when both lines are in state 3 or when neither line is idle (0), so
		// scanning runs only with a free line.
		if(m_iCallState[0] == 3 && m_iCallState[1] == 3)				return;
		else if(m_iCallState[0] != 0 && m_iCallState[1] != 0)			return;
		
		if(AppSettings.m_bUseVCC == true && AppSettings.m_bUseIntegratedDialType == true) {
		
			// Only one scan thread may run at a time.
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
				// In VCC mode the scan uses the configured default RSSI. The handover branch below
				// uses a fixed 65.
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
				WiFi_RSSI_Scan(true, 65);
			}
			return;
        }
		else if(AppSettings.m_bLTEOnly == true) {
			Log.i("Receiver", "AppSettings.m_bLTEOnly == true");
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
				// If mobile data is already up, the call is marked as a mobile call and no switch
				// is scheduled.
				if((mobile != null && mobile.isConnected() == true) 
						|| (mobile_hipri != null && mobile_hipri.isConnected() == true)) {
					m_bStartMobileCall = true;
					Log.i("Receiver", "m_bStartMobileCall 6 == " + m_bStartMobileCall);
					Log.i("Receiver", "Handover---> mobile isconnected true, return 2");
					return;
				}
			}
			
			// A delayed switch is scheduled only when the delay is greater than 1 ms.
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

						// The call may have ended during the delay. If both lines are idle by
						// then, the switch is skipped.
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
						// If the mobile route fails, WiFi is reconnected and rescanned on SDK
						// below 21, and the handover flags stay unchanged.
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
	
	public boolean getWiFiCheck(Context context) {
		Log.d("Receiver", "getWiFiCheck: ");
		boolean ret = false;
		
		// A non-null context replaces the stored one. A null context reuses mContext.
		if(context != null)
			mContext = context;
		if(wm == null)
			wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			// WiFi counts only when it is enabled, its state is 3 (WIFI_STATE_ENABLED) and the
			// engine reports a non-empty WiFi IP.
			if(wm.isWifiEnabled() != true || wm.getWifiState() != 3 ||
					getInstance().engine().getWiFiIPAddress() == null || getInstance().engine().getWiFiIPAddress().equals("")) {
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
	
	public boolean getMobileCheck() {
		getInstance();
		NetworkInfo.State s1 = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
		getInstance();
		NetworkInfo.State s2 = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		getInstance();
		NetworkInfo mobile_hipri = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		boolean bResutl = false;
		Log.d("Receiver","TYPE_MOBILE_HIPRI network state: " + s1 + ", state2 = " + s2);
		Log.d("Receiver","TYPE_MOBILE_HIPRI isAvailable: " + mobile_hipri.isAvailable());
		// HIPRI is checked before plain mobile. CONNECTING counts as available as well as
		// CONNECTED.
		if (s1.compareTo(NetworkInfo.State.CONNECTED) == 0
				|| s1.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			bResutl = true;
		} else if (s2.compareTo(NetworkInfo.State.CONNECTED) == 0
				|| s2.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			bResutl = true;
		}
		return bResutl;
	}
	
	private void ScreenOnOff(int delay)
	{
		Log.d("Receiver", "ScreenOnOff: ");
		Intent i = new Intent("android.intent.action.SCREEN_ON");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
		
		try {
			// This blocks the calling thread for the given number of milliseconds between the two
			// intents.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		i = new Intent("android.intent.action.SCREEN_OFF");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
	
	public void ProcessRingtone()
	{
		Log.d("Receiver", "ProcessRingtone: ");
		try
		{
			Log.i("Receiver", "20141009 ProcessRingtione");
            
            // With SIP ring vibrate on, the device only vibrates and no ring tone plays.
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
                // The tone is skipped when ring volume is 0 or a Ringtone already exists.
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
            // After an error the audio state is reset and the method calls itself to retry.
            Audiomanager = null;
            m_Ringtone.stop();
            m_Ringtone = null;
            ProcessRingtone();
        }
    }
	
	private void PlayVibrate(long[] pattern, int repeat){
		Log.d("Receiver", "PlayVibrate: ");
		// m_Vibrate is only set by StartVibrate, so this does nothing until StartVibrate has run
		// once.
		if( m_Vibrate != null){
			 long vibTotalTime = 0;
			 for( int i = 0; i < pattern.length; i++){
				 vibTotalTime += pattern[i];
			 }
			 // With repeat set to 1 the vibrator loops the pattern from index 1 until cancelled,
			 // so this total only decides when message 2012 fires. For a pattern of {0, 500, 1000}
			 // the sum is 1500 and the delay is (1500 + 1) * 1 = 1501 ms.
			 vibTotalTime = (vibTotalTime + 1) * repeat;
			 m_Vibrate.vibrate(pattern, repeat);
			 // Clearing the pending message first keeps only one 2012 message queued when
			 // vibration is restarted.
			 m_clsHandler.removeMessages(2012);
			 m_clsHandler.sendEmptyMessageDelayed(2012, vibTotalTime);
		 }
	}
	
	final long[] vibratePattern;
	private void StartVibrate(){
		Log.d("Receiver", "StartVibrate: ");
		if( m_Vibrate == null)  m_Vibrate = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE);
		m_Vibrate.vibrate(1000);
	}
	
	private void StopVibrate(){
		Log.d("Receiver", "StopVibrate: ");
		if( m_Vibrate != null) m_Vibrate.cancel();
	}
	
	public void RingContinue()
	{
		
		Log.i("Receiver", "20141009 RingCountinue");
		// Nothing rings unless the engine factory has been set.
		if (m_clsGipsFactory != null)
		{
			new Thread()
			{
				public void run()
				{
					// The loudspeaker is turned off before the ring tone starts.
					m_clsGipsFactory.SetLoudspeakerStatus(false);
				
					String sUriSipRingtone = PreferenceManager.getDefaultSharedPreferences(mContext)
																.getString("ringtone", 
																Settings.System.DEFAULT_RINGTONE_URI.toString());
					
					Log.v("Receiver","sUriSipRingtone 1 = " + sUriSipRingtone);
					
					// A stored empty string falls back to the system default tone, the same as an
					// unset preference.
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
									
									// If the chosen tone cannot be loaded, the notification sound
									// plays once and the thread ends without polling call state.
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
							
							// The tone is stopped under the lock before the polling loop, so
							// playback starts from the beginning.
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
							
							stopRingtone();
							// The outer loop ends only when neither line is ringing. Otherwise it
							// builds a new Ringtone on the next pass.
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
	
	
	public void UpdateReceiverText() {
		Log.v("Receiver", "onText_type=" + onText_type + ",onText_text="
				+ onText_text);
		
		// This re-sends the last stored text unless its type is 1.
		if (onText_type != 1) {
			Log.v("Receiver",
					"UpdateReceiverText() onReceiverText() 2 onText_type="
							+ onText_type + ",onText_text=" + onText_text);
			onReceiverText(onText_type, onText_text, onText_iInCallResId,
					onText_base);
		}
	}
	
	public void notifyMissedCall(String strDisplayName) {
		Log.d("Receiver", "notifyMissedCall: " + strDisplayName);
		// Missed call (type 10) and rejected call (type 15) notices both depend on the missed call
		// setting.
		if(mAppSetting == null || AppSettings.m_bNotifyMissedCall == false) return;
		onReceiverText( 10, strDisplayName, android.R.drawable.sym_call_missed, 0);
	}
	
	public void notifyRejectCall(String strDisplayName) {
		Log.d("Receiver", "notifyRejectCall: " + strDisplayName);
		if(mAppSetting == null || AppSettings.m_bNotifyMissedCall == false) return;
		onReceiverText( 15, strDisplayName, R.drawable.ic_reject_call, 0);
	}

}
