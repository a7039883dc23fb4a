package com.pelrolix.callmanager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;

/**
 * Receiver that owns the SIP engine, its call slots, and the wake, Wi-Fi and sensor resources. Its
 * two stop paths tear these down under mRegisterLock and may schedule a new "start".
 */
public class Receiver extends BroadcastReceiver{
	public static SipStack			mSipStack = null;
	public static CGipsFactory	m_clsGipsFactory = null;
	public static boolean			m_bLogin	= false;
	public static boolean			m_bTobeClose	= false;
	public static boolean			m_bClearCall	= false;

	/**
	 * Two call slots. Writers in this file change them only while holding mCallStateLock; the stop
	 * paths reset both to 0.
	 */
	public int[]					m_iCallState	= new int[2];	
	/**
	 * Call IDs for the same two slots; the stop paths reset them to -1.
	 */
	public int[]					m_iCallID		= new int[2];
	public Ringtone					m_Ringtone 		= null;
	public Context					mContext		= null;
	Handler							m_clsHandler	= null;
	PowerManager.WakeLock 			wl;
	
	public AppSettings				mAppSetting		= null;		
	private Object					mRingtoneLock		= new Object();
	private Object					mCallStateLock	= new Object();
	private Object					mRegisterLock	= new Object();
	
	WifiManager.WifiLock			m_wlWifiLock	= null;
	PowerManager.WakeLock			m_wlWakeLock	= null;
	public SensorManager			mSensorManager = null;
	public Sensor					mProximitySensor = null;
	private PhoneStateListener 		mPhoneStateListener	 = null;
	private TelephonyManager		mTelephonyManager	 = null;
	private boolean					m_bOnLoginProcessing = false;
	private Vibrator 				m_Vibrate	= null;
	public boolean					m_bWiFiEnabled		= false;
	public boolean					m_bMobileEnabled	= false;
	
    public void stopReceiver(Context context) {
    	Log.d("Receiver", "stopReceiver: ");
    	
    	synchronized( mRegisterLock) {
    		Log.v("Receiver", "--> stopReceiver() 1");
    		
    		Log.v("Receiver", "wlWifiLock stopReceiver ");
    		
    		// A stop requested while a login is in progress is dropped. Nothing is released and no
    		// flag is reset.
    		if( m_bOnLoginProcessing)
    			return;    
    		
    		if( m_clsGipsFactory != null) m_clsGipsFactory.Destroy();    				
    		
    		Log.v("Receiver", "wlWifiLock stopReceiver releaseRingSensor");
    		releaseRingSensor();
    		    		
    		mProximitySensor = null;
    		mSensorManager = null;    	
    		  				
    		if( mSipStack != null ) {
    			// The slots are zeroed before CallStateEvent so listeners that read the state see
    			// no active call.
    			synchronized (mCallStateLock) {    				    				
    				m_iCallState[0] = 0;
    				m_iCallState[1] = 0;
    			}
    			
    			m_iCallID[0] = -1;
    			m_iCallID[1] = -1;
    			
    			CallStateEvent( 0, "UpdateCallerInfo" );
    			
    			Log.v("Receiver", "wlWifiLock stopReceiver StopEngine");
				Log.i("Receiver", "StopReceiver() m_bClearCall = " + m_bClearCall);
				// m_bClearCall is passed once and then reset, so the next stop defaults to false
				// unless it is set again.
				mSipStack.StopEngine( m_bClearCall );
				m_bClearCall = false;				
				mSipStack = null;
    		}
    		
    		if( mAppSetting != null ) mAppSetting = null;

    		Log.v("Receiver", "stopReceiver() m_bTobeClose=" + m_bTobeClose);
    		Log.v("Receiver", "wlWifiLock stopReceiver m_bTobeClose");
    		// On a final close, the status text is cleared and the context is dropped. Otherwise a
    		// logout icon matching the transport is shown.
    		if( m_bTobeClose == true) {
    			onReceiverText( 0, null, 0, 0 );    		
    			mContext = null;   			
    		} else if( AppSettings.m_strTransport.equals("TLS")) {
    			onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls,0 );
    		} else {
    			onReceiverText( 1, "LogoutSucceeded", R.drawable.sym_presence_offline,0 );
    		}
    		
    		if( m_wlWifiLock != null  ) {
    			try{
    				m_wlWifiLock.release();
    				Log.e("Receiver", "wlWifiLock release");
    			} catch( Exception e) {
    				Log.e("Receiver", "wlWifiLock release error");
    			} finally {
    				// The field is nulled even if release throws, so a later stop never releases
    				// the same lock again.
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
    			// Unregisters the phone-state listener so no call-state callbacks arrive after
    			// teardown.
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
    		
    		// Unless closing, the receiver restarts itself after 3000 ms. Wi-Fi is tried first,
    		// then mobile, and each needs both the link and its user setting.
    		if( m_bTobeClose == false && m_bWiFiEnabled && AppSettings.m_bUseWLAN ) {    			
    			Log.i("Receiver", "born wifi");    				
    			sendMessage("start","", 3000 );
    		} else if( m_bTobeClose == false && AppSettings.m_bUseMobile && m_bMobileEnabled ) {			
    			Log.i("Receiver", "born mobile");	
    			sendMessage("start", "", 3000 );    	
    		}
			
    		// The flags are cleared last, after all resources are released, so a new login cannot
    		// start on half-torn-down state.
    		m_bLogin = false;
    		m_bOnLoginProcessing = false;    		
    	}
    }
    
    /**
     * Same teardown as stopReceiver, except it skips CallStateEvent, checks the transport for
     * null, and clears the factory reference.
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
    			// Clearing the reference makes a repeated stop skip Destroy.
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
    
	public void sendMessage(String strCommand, String strData) {
		Log.d("Receiver", "sendMessage: strCommand=" + strCommand + ", strData=" + strData);
		
		sendMessage(strCommand, strData, 0);
	}
    
    /**
     * Synchronized so concurrent callers each obtain their own Message. With no handler, the
     * command is silently dropped. A delay of 0 or less sends immediately.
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
    
	public void stopRingtone() {
		Log.v("Receiver", "prinelio [Ring] stopRingtone("+mContext+")");
		
		if (mContext == null) return;
			
		// The vibration is cancelled outside mRingtoneLock. The field is kept, so later calls can
		// cancel it again.
		if( m_Vibrate != null ){
			m_Vibrate.cancel();
		}
		
		synchronized( mRingtoneLock ) {
			try{
				if( m_Ringtone != null ) {
					m_Ringtone.stop();
					// Nulled so a second stop only logs instead of stopping again.
					m_Ringtone = null;
				} else {
					Log.v("Receiver", "SIPCALL [Ring] m_Ringtone == Null ");		}
			} catch(Exception e1) {
				Log.e("Receiver", "SIPCALL [Ring] 3 "+e1.toString());
			}
		}		
	}
	
	public void initWakeLock() {
		Log.d("Receiver", "initWakeLock: ");

		//wakelock
		if (mContext == null) return;

		// The lock is created once and reused. Every call acquires it again, turning the screen on
		// bright.
		if (wl == null)
		{
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock (
			PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
			PowerManager.ACQUIRE_CAUSES_WAKEUP, "Phonean.onState");
		}
		
		wl.acquire();
	}
	
	public void releaseWakeLock() {
		Log.d("Receiver", "releaseWakeLock: ");

		//wakeunlock
		if (mContext == null) return;
		// Released only if currently held.
		if (wl != null && wl.isHeld()) { wl.release(); }  

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  
		// A fresh dim lock with ON_AFTER_RELEASE is acquired and released at once. This keeps the
		// screen on a little longer instead of letting it turn off immediately.
		PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag"); 	  
		mWakeLock.acquire();  
		mWakeLock.release();
	}
}
