package com.pelrolix.callmanager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;

public class Receiver extends BroadcastReceiver{
	
    static public SipStack mSipStack = null;
    static public CGipsFactory m_clsGipsFactory = null;
    
    static public boolean m_bLogin = false;
    static public boolean m_bTobeClose = false;
    static public boolean m_bClearCall = false;
    
    static public int TYPE_WIFI = 1;
    static public int TYPE_MOBILE = 2;

    public int[] m_iCallID = new int[2];
    public Context mContext;
    Handler m_clsHandler;
    public AppSettings 	mAppSetting;
    
    public CallService mCallService;
    
    WifiManager.WifiLock m_wlWifiLock;
	
    public SensorManager mSensorManager;
    private SensorEventListener mSensorListener;
    public  Sensor mProximitySensor;
    public boolean m_bLockScreen;

    private TelephonyManager mTelephonyManager;
    public int mPhoneState;
    
    public int m_iRejectCall;
    public boolean m_bOnCloseProcessing;
    
    private Vibrator m_Vibrate;
    
    public boolean m_bWiFiEnabled;
    public boolean m_bMobileEnabled;

    private Object mRegisterLock = new Object();
    private boolean m_bOnLoginProcessing = false;
    /**
     * Returns the stack, or null when there is no context, a close is pending, the media factory
     * cannot be created, a login is already running or the engine fails to start. A non-null
     * context replaces the stored one.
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

		// The factory is rebuilt on every call: an existing one is destroyed first, and a failed
		// Create() is destroyed and cleared so no half-built factory is kept.
		if (m_clsGipsFactory == null) {
			m_clsGipsFactory = new CGipsFactory();
			if (!m_clsGipsFactory.Create(mContext)) {
				Log.e("Receiver", "GipsFactory Create() was failed");
				m_clsGipsFactory.Destroy();
				m_clsGipsFactory = null;
				return null;
			}
		} else {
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

		// This check comes after the factory rebuild, so an overlapping call still replaces the
		// factory before it gives up.
		if (m_bOnLoginProcessing) {
			Log.e("Receiver", "Netwrok_Check engine onLoginProcessing()");
			return null;
		}

		// Every return inside this block must clear m_bOnLoginProcessing, or every later call
		// would stop here and return null.
		synchronized (mRegisterLock) {
			m_bOnLoginProcessing = true;

			if (mSipStack == null) {
				mSipStack = new SipStack();
				m_iRejectCall = 0;
			}

			if (mCallService == null) {
				mCallService = new CallService();
			}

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
				// A null result counts the same as an empty one, which means the engine started.
				if (strResult == null)
					strResult = "";

				// Any non-empty result is a failure message. It is broadcast, shown with the
				// offline icon for the current transport, and the login is abandoned.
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

				// Only a Wi-Fi or mobile connection clears m_bTobeClose. With neither, any pending
				// close stays in force.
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

			// The lock is created and acquired only once, while the field is null, so repeated
			// calls do not add references to the counted lock.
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
								
								// Rounded distances of 0 or 3 count as covered. Values of 2 and 4
								// change nothing.
								if ( testNum == 0 || testNum == (int)(3.3333) ) {
									
									m_bLockScreen = true;
									// The pending 2011 message is removed before a new one is
									// posted, so only the latest sensor state takes effect.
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
								
								// Light at 10 or less counts as covered and 50 or more as
								// uncovered. Readings from 11 to 49 leave the state unchanged.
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

			// The phone state is reset to idle on every successful pass, whatever it was before.
			mPhoneState = TelephonyManager.CALL_STATE_IDLE;

	

			prepareHandle();

			// The phone state listener is started only once a login exists.
			if (m_bLogin) {
				sendMessage("start_phonestatelistener", "");
			}

			m_bOnCloseProcessing = false;
			m_bOnLoginProcessing = false;
		}

		return mSipStack;
	}
    
    public void GetGipsSetup(AppSettings clsSetup) {
		if (mSipStack != null)
			mSipStack.GipsSetup(m_clsGipsFactory, clsSetup);
	}
    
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
	 * Returns true only when both the settings and the SIP stack exist and a restart was
	 * requested.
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
	
	public boolean SetAudioParam()
	{
		Log.d("Receiver", "SetAudioParam: ");
		boolean bRet = false;
		if (m_clsGipsFactory != null) {
			// A call ID of -1 marks an empty slot, which is skipped.
			if (m_iCallID[0] != -1)
				m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[0]);

			if (m_iCallID[1] != -1)
				m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[1]);

			bRet = true;
		}
		return bRet;
	}
}
