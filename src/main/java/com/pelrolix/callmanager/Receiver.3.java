package com.pelrolix.callmanager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.DialerStateEvent;
import com.pelrolix.common.ECallForwardType;
import com.pelrolix.common.SMSStateEvent;
import com.pelrolix.common.ScreenLockStateEvent;
import com.pelrolix.common.StateEvent;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;

/**
 * BroadcastReceiver that keeps the SIP stack, the audio engine factory and the UI callbacks in
 * static fields, so every instance shares them. Each XxxStateEvent method forwards to its
 * registered callback and drops the event while none is registered.
 */
public class Receiver extends BroadcastReceiver{
    public Context mContext;
    public int mPhoneState;
	Handler m_clsHandler;
	
	public static SipStack mSipStack = null;
	public static CGipsFactory m_clsGipsFactory = null;
	

	public static boolean bOutgoing = false;
	public static boolean m_bOutBoundSelection = false;	
	
	private static StateEvent mStateEvent = null;
	public static CallStateEvent mCallStateEvent = null;
	private static DialerStateEvent mDialerStateEvent = null;
	private static SMSStateEvent mSMSStateEvent = null;
	private static ScreenLockStateEvent mScreenLockStateEvent = null;
	
	public static boolean m_bLogin = false;
	public static boolean m_bTobeClose = false;
	
	
	public static boolean bDND_Mode = false;
	private TelephonyManager mTelephonyManager;
	
	private PhoneStateListener mPhoneStateListener;
	
	public static ConnectivityManager connectivity = null;
	
	public static boolean m_bClearCall = false;
	public static boolean m_bHandovering = false;
	
	public String[] m_strCaller;
	public int[] m_iCallState;
	
	WifiManager wm;

	public static Receiver instance = null;
	
	public int[] s_avg_lv;
	
	public AudioManager Audiomanager;
	public boolean m_bHandoverCall;
	public boolean m_bStartMobileCall;
	public AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private Thread newThrd;
	public boolean bWifi_Scan;


	public synchronized void setContext(Context context){
		Log.d("Receiver", "setContext: ");
		mContext = context;
	}
	
	public synchronized void defineStateEvent(StateEvent callback){
		Log.d("Receiver", "defineStateEvent: ");
		mStateEvent = callback;
	}
	public synchronized void StateEvent(int code, String msg){
		Log.d("Receiver", "StateEvent: ");
		if(mStateEvent != null){
			mStateEvent.setStateEvent(code, msg);
		}
	}
	
	/**
	 * The status info becomes "busy" while an outgoing call is flagged or a call screen callback
	 * is registered. Passing null with no outgoing call sets it to "idle". Nothing changes until
	 * mSipStack and its m_clsSetup exist.
	 */
	public synchronized void defineCallStateEvent(CallStateEvent callback){
		Log.d("Receiver", "defineCallStateEvent: ");
		mCallStateEvent = callback;
		
		getInstance();
		Log.i("Receiver", "bOutgoing (defineCallStateEvent) == " + bOutgoing);
		Log.i("Receiver", " defineCallStateEvent == " + callback);
		
		if (mSipStack != null && mSipStack.m_clsSetup!=null){
			if (bOutgoing ==true){
				mSipStack.m_clsSetup.m_strStatusInfo = "busy";
			}
			else{
				if (callback !=null){
					mSipStack.m_clsSetup.m_strStatusInfo = "busy";
				}
				else{
					mSipStack.m_clsSetup.m_strStatusInfo = "idle";
				}
			}
		}
	}
	public synchronized void CallStateEvent(int code, String msg){
		Log.d("Receiver", "CallStateEvent: type=" + code + ", strText=" + msg);
		if(mCallStateEvent != null){
			mCallStateEvent.setStateEvent(code, msg);
		}
	}
	
	public synchronized void defineDialerStateEvent(DialerStateEvent callback){
		Log.d("Receiver", "defineDialerStateEvent: ");
		mDialerStateEvent = callback;
	}
	/**
	 * The text is kept in m_strNotifyText even when no dialer callback is registered, so it is not
	 * lost.
	 */
	public synchronized void DialerStateEvent(int code, String msg){
		Log.d("Receiver", "DialerStateEvent: type=" + code + ", strText=" + msg);
		m_strNotifyText = msg;

		if(mDialerStateEvent != null){
			mDialerStateEvent.setStateEvent(code, msg);
		}
	}
	
	public synchronized void defineSMSStateEvent(SMSStateEvent callback){
		Log.d("Receiver", "defineSMSStateEvent: ");
		mSMSStateEvent = callback;
	}
	public synchronized void SMSStateEvent(int code, String msg){
		Log.d("Receiver", "SMSStateEvent: type=" + code + ", strText=" + msg);
		if(mSMSStateEvent != null){
			mSMSStateEvent.setStateEvent(code, msg);
		}
	}

	
	public synchronized void defineScreenLockStateEvent(ScreenLockStateEvent callback){
		Log.d("Receiver", "defineScreenLockStateEvent: ");
		mScreenLockStateEvent = callback;
	}
	public synchronized void ScreenLockStateEvent(int code, String msg){
		Log.d("Receiver", "ScreenLockStateEvent: type=" + code + ", strText=" + msg);
		if(mScreenLockStateEvent != null){
			mScreenLockStateEvent.setStateEvent(code, msg);
		}
	}
	
	public String m_strNotifyText;
	public boolean m_bSpeakerMode;
	
	// Set to true before the ringback tone is played
	boolean mRequireBusyTone;
	

	/**
	 * Builds the handler only once. The no-argument Handler binds to the calling thread's Looper,
	 * so this must run on a thread that has one.
	 */
	public void prepareHandle()
	{
		if(m_clsHandler== null)

		{
			m_clsHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)

				{
					// Messages 2011 and 2012 carry no data. Every other message must have a
					// "command" string in its Bundle, or the equals calls below throw.
					if (msg.what == 2011)
					{
				
						ShowLockScreen();
					}else if (msg.what == 2012){
					
						StopVibrate();
					}
					else {
						Bundle bundle = msg.getData();
						final String strCommand = (String)bundle.get("command");
						final String strData = (String)bundle.get("data");
						Log.d("Receiver", "handleMessage: strCommand=" + strCommand + ", strData=" + strData);	
						if (strCommand.equals("PlayRingbackTone"))
						{
							mRequireBusyTone = true;
							
							playRingbackTone();
							
							if (m_bSpeakerMode==true)
							{
								
								
								m_clsGipsFactory.SetLoudspeakerStatus(true);
								
							}
						}else if (strCommand.equals("restart"))
						{
							m_bTobeClose = false;

							// stopReceiver(null) runs between saving and restoring mContext, so
							// the receiver still has its context after the restart.
							Context c = mContext;
							m_bClearCall = true;
							stopReceiver(null);
							Log.i("Receiver", "20150713 stopReceiver 2");
														
							mContext = c;
								
						}else if (strCommand.equals("stopcall"))
						{
							// Both call slots, 0 and 1, are cleared.
							mSipStack.ClearCall(0, 0);
							mSipStack.ClearCall(1, 0);
						}else if (strCommand.equals("start") ==true){
							
							Log.v("Receiver","wlWifiLock start engine");
							{
								engine(null);
							}

						}
						else if (strCommand.equals("restart_gips") == true){
							
							// The engine is only recreated if one already existed. If Create
							// fails, the factory stays null and handling ends here.
							if (m_clsGipsFactory != null) {
								m_clsGipsFactory.Destroy();
								m_clsGipsFactory = null;

								m_clsGipsFactory = new CGipsFactory();
				                if (!m_clsGipsFactory.Create(mContext))
				                {
				                	Log.e("Receiver", "GipsFactory Create() was failed");
				                	
				                	m_clsGipsFactory.Destroy();
				                	m_clsGipsFactory = null;
				         	        return;
				                }
							
							}
								
						}
						else if (strCommand.equals("toast")){
							displayToast(strData,Toast.LENGTH_SHORT);
						}
						else if (strCommand.equals("initWakeLock") == true){
							initWakeLock();
						}
						
						else if (strCommand.equals("releaseWakeLock") == true) {
							releaseWakeLock();
						}						
						else if (strCommand.equals("MainReflash") == true) {

										if (mSipStack !=null && m_bLogin ==true)
										{
											Log.v("Receiver","onReceiverText MainReflash");
											// event type 2: SIP available
											if (AppSettings.m_strTransport.equals("TLS")==true)
												getInstance().onReceiverText(2, getInstance().getState(0), R.drawable.sym_presence_available_tls,0);
											else
												getInstance().onReceiverText(2, getInstance().getState(0), R.drawable.sym_presence_available,0);
										}
								
						}
						else if (strCommand.equals("subscribe") == true)
						{
							if (strData.equals("DoNotDisturb"))
							{
								bDND_Mode = true;
								// 1: do-not-disturb mode
								ApplySubscribe(1);
							}
							else if (strData.equals("CallForwardType") || strData.equals("CallForwardNumber"))
							{
								// Forwarding is applied when it is being turned off or a number is
								// set. Otherwise the user gets a toast and no subscription is
								// sent.
								if (AppSettings.m_eCallForwardType == ECallForwardType.None || AppSettings.m_strCallForwardNumber.length() > 0)
								{
									// 2: call-forward mode
									ApplySubscribe(2);
								}
								else
								{
									displayToast(mContext.getString(R.string.please_enter_callforwardnumber),Toast.LENGTH_SHORT);
									return;
								}
							}

						}
						else if (strCommand.equals("start_phonestatelistener") == true)
						{
							// The listener is created once. It is registered only when a
							// TelephonyManager is present.
							if (mPhoneStateListener == null)
							{
							    mPhoneStateListener = new PhoneStateListener()
							    {
							        @Override
							        public void onCallStateChanged(int state, String strNumber)
							        {
							            mPhoneState = state;
							            switch (state) {
											case TelephonyManager.CALL_STATE_RINGING:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_RINGING");
												mPhoneState = TelephonyManager.CALL_STATE_RINGING;
												break;
											case TelephonyManager.CALL_STATE_OFFHOOK:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_OFFHOOK");
												mPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
												break;
											case TelephonyManager.CALL_STATE_IDLE:
												Log.v("Receiver", "PhoneState = TelephonyManager.CALL_STATE_IDLE");																								
												// When the mobile call ends, the outgoing and
												// outbound-selection flags are reset.
												bOutgoing = false;
												if(mSipStack != null && mSipStack.m_clsSetup != null)
												{
													mSipStack.m_clsSetup.m_bVCCincoming = false;
													Log.i("Receiver", "releaseRingSensor() 2 TelephonyManager.CALL_STATE_IDLE");
													
													
													// Audio focus is requested back only when neither
													// SIP slot is in a call. The stream type -1 is
													// AudioManager.USE_DEFAULT_STREAM_TYPE. Any
													// exception is ignored.
													if(m_iCallState[0] == 0 && m_iCallState[1] == 0){
														if(Audiomanager == null)
														{
															Audiomanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
														}
														try{
															int AudioResult = Audiomanager.requestAudioFocus(mAudioFocusListener,
															-1, 100);
															Log.i("Receiver", "AudioResult = " + AudioResult);
														}catch(Exception ex){
																
														}
													}
												}
												
							                    m_bOutBoundSelection = false;
							                    Log.i("Receiver", "20151208 m_bOutBoundSelection = false 0");
											
												
												Log.i("Receiver", "bOutgoing = false 22");
												
													mPhoneState = TelephonyManager.CALL_STATE_IDLE;
												
											break;
							               default:
							    	            m_bOutBoundSelection = false;
							    	            Log.i("Receiver", "20151208 m_bOutBoundSelection = false 1");
												break;							               
										}
							        }
							    };
							    
							    if (mTelephonyManager != null)
								{
									mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
									Log.v("Receiver", "mPhoneStateListener started");
								}
							}
							
							
							
						}//start_phonestatelistener
						else if (strCommand.equals("start_MicPhone") == true){
							
							
							// Both branches turn the loudspeaker on first. The off branch then
							// turns it off, so the final state follows m_bSpeakerMode.
							if (m_bSpeakerMode == true)
							{
								Log.i("Receiver", "born AudioManager m_bSpeakerMode == true");
								 m_clsGipsFactory.SetLoudspeakerStatus(true);
							}
							else
							{
								Log.i("Receiver", "born AudioManager m_bSpeakerMode == false");	
								 m_clsGipsFactory.SetLoudspeakerStatus(true);
								 m_clsGipsFactory.SetLoudspeakerStatus(false); 
							}
								
						}// start_MicPhone
						else if (strCommand.equals("VCC_Scan") == true)
						{
							Log.i("Receiver", "VCC_Scan");
							
							if (newThrd != null) {
								bWifi_Scan = false;
								Log.i("Receiver", "bWifi_Scan = false; 1");
							}
							
							WiFi_RSSI_Scan(false,getDefaultRSSI());	
							String strCallee = new String();
							
							TelephonyManager telephoneManager = (TelephonyManager) mContext
									.getSystemService(Context.TELEPHONY_SERVICE);

							// Without a line-1 number the user only gets a toast. The VCC dialog
							// opens only when the mobile phone is idle and neither SIP slot is on
							// local hold.
							if (telephoneManager.getLine1Number() != null) {
								strCallee = telephoneManager.getLine1Number();
							
								if (mSipStack != null && mPhoneState == TelephonyManager.CALL_STATE_IDLE && mSipStack.m_bLocalHold[0] == false
										&& mPhoneState == TelephonyManager.CALL_STATE_IDLE && mSipStack.m_bLocalHold[1] == false) {

									// The activity is started from a separate thread.
									// FLAG_ACTIVITY_NEW_TASK is required because mContext may not
									// be an Activity.
									new Thread() { 
									     public void run() {
									    	
									    	System.out.println("Prinelio_Vcc (SIP->3g) --> CallSelectionVCCDialog Start");	
									      
											Intent callingIntent = new Intent(mContext,CallSelectionVCCDialog.class);
											callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											
											// The caller of slot 0 is preferred, and slot 1 is
											// used when slot 0's caller is empty.
											if (m_strCaller[0].equals("") == false) {
												callingIntent.setData(Uri.parse(m_strCaller[0]));
											} else {
												callingIntent.setData(Uri.parse(m_strCaller[1]));
											}
											
											mContext.startActivity(callingIntent);

									     }
									 }.start();
								}
							} else {
								getInstance().displayToast(mContext.getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
							}
							
							
						}else if (strCommand.equals("VCC_Scan_WiFi") == true){
							
							
								Log.i("Receiver", "VCC_Scan_WiFi");
								if (newThrd != null) {
									bWifi_Scan = false;
									Log.i("Receiver", "bWifi_Scan = false; 2");
								}
							
								// This scan uses a threshold 12 below the default. For example, a
								// default of -70 gives -82.
								WiFi_RSSI_Scan(false,getDefaultRSSI() -12);
								
								 if (getInstance().engine()!=null)
								 {
									// The result of StartCall is not acted on.
									if (!getInstance().engine().StartCall(0,"vcc", false)) 
									{
											
									}
								 }	
							
							
						}
						else if (strCommand.equals("Handover_Scan") == true)
						{						
							
							
							
								Log.i("Receiver", "Handover_Scan");

								if (newThrd != null) {
									bWifi_Scan = false;
									Log.i("Receiver", "bWifi_Scan = false; 3");
								}
					
								WiFi_RSSI_Scan(false,getDefaultRSSI());	
								
								// Resets the first five level averages to 50, so s_avg_lv must
								// hold at least five entries.
								for (int i=0;i<5;i++)
								{
									getInstance().s_avg_lv[i] = 50;
								}
	
								// call state 3: talking
								if ((m_iCallState[0] == 3 &&  m_iCallState[1] == 3)
								|| (m_iCallState[0] != 3 && m_iCallState[1] != 3))
								{
									// do nothing.
								}
								else
								{
									if (connectivity != null)
									{

												// m_bHandoverCall is set before the mobile-call
												// check, so it stays true even when that check
												// returns early.
												m_bHandoverCall = true;
												Log.i("Receiver", "20140930 m_bHandoverCall false 1");

												Log.i("Receiver", "HANDOVER--->");
												
												if (m_bStartMobileCall == true)
												{
													Log.i("Receiver", "Handover---> mobile isconnected true, return");
								
													return;
												}
												
												// 0 and 5 are ConnectivityManager.TYPE_MOBILE and
												// TYPE_MOBILE_HIPRI. Their states are only logged.
												NetworkInfo _networkInfo1 = connectivity.getNetworkInfo(0);
												NetworkInfo _networkInfo2 = connectivity.getNetworkInfo(5);
												boolean isConnected = _networkInfo1.isConnected();
												boolean bMobileWiFi = _networkInfo2.isConnected();
												
												Log.i("Receiver", "20140930 mobile1 = " + isConnected + ", mobile2 = " + bMobileWiFi);
												
												if (mTelephonyManager != null)
												{
													// With a ready SIM, the socket is closed first. Then
													// either mobile data is forced or, below SDK 21,
													// Wi-Fi is retried.
													if (TelephonyManager.SIM_STATE_READY == mTelephonyManager.getSimState())
													{
														Log.i("Receiver", "mTelephonyManager.getSimState() = " + mTelephonyManager.getSimState());
														
														
														socketclose();
														if ( AppSettings.m_bUseMobile)
														{
															Log.i("Receiver", "20151111 start forceMobileConnectionForAddress 5");

															// On success, the cached message is cleared and the
															// mobile IP becomes the local address. Both happen
															// before ExecuteReRegister, which re-registers over
															// the new link.
															boolean bMobile = forceMobileConnectionForAddress(mContext,"","start");
														
															Log.d("Receiver", "bMobile: " + bMobile);
														
															if (bMobile == true)
															{
																String strMobileIP  = mSipStack.getMobileIPAddress(); 
																if (strMobileIP !=null) 
																{
																	Log.i("Receiver", "strMobileIP = " + strMobileIP);
																}
																
																mSipStack.m_clsSetup.m_clsMessage = null;
																mSipStack.m_clsSetup.m_strLocalIp = strMobileIP;
																m_bHandovering = true;		
																Log.i("Receiver", "20151112 m_bHandovering = true 1");									
																mSipStack.m_clsSipStack.m_clsRegisterManager.ExecuteReRegister();
																Log.i("Receiver", "20150629 ExecuteReRegister 2");
																
															}
															else
															{
																
																if (getSDK_Version()  <21)
																{
																	wm.reconnect();
																	Log.i("Receiver", "20141002 wm.reconnect() 00");
																}
																
															}
														}
														else{
															
															// no scan is started for SDK 21 and later
															if (getSDK_Version()  <21)
															{

																Log.i("Receiver", "20140930 AppSettings.m_bUseMobile == false");

																wm.reconnect();
																Log.i("Receiver", "20141002 wm.reconnect() 01");

																wm.startScan();
																
															}
														}
														

													}
													else
													{
							
														// Without a ready SIM, or without a
														// TelephonyManager, the code stays on Wi-Fi. It
														// drops the connection, closes the socket,
														// reconnects and rescans.
														Log.i("Receiver", "20151215 Have No Usim Handover close");
														wm.disconnect();
														socketclose();
														wm.reconnect();
														wm.startScan();
													}
												}
												else{
													
													Log.i("Receiver", "20151215 Have No Usim Handover close");
													wm.disconnect();
													socketclose();
													wm.reconnect();
													wm.startScan();
												}
	
									}
								}
							
						}//Handover Scan
						
						
					}
				}
			};
		}
	}//prepareHandle
}
