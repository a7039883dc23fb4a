package com.pelrolix.callmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.ShowTabhost0;
import com.pelrolix.app.ShowTabhost1;
import com.pelrolix.app.ShowTabhost3;
import com.pelrolix.app.ShowTabhost9;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.DialerStateEvent;
import com.pelrolix.common.StateEvent;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import java.util.ArrayList;

public class Receiver extends BroadcastReceiver {
	public static SipStack mSipStack= null;

	public static CGipsFactory m_clsGipsFactory = null;
	public static	boolean bOutgoing = false;
	private static StateEvent mStateEvent = null;
	public static CallStateEvent mCallStateEvent = null;
	public static boolean m_bLogin = false;
	public static boolean m_bTobeClose = false;
	private int onText_iInCallResId;
	private int onText_type;
	private String onText_text;
	private long onText_base;
	private String lastnumber;
	private String laststate;	
	public Ringtone m_Ringtone;
	public String[] m_strDisplayName;
	public String[] m_strCaller;
	public String[] m_strCaller2;
	public String[] m_strCallee;
	public int[] m_iCallID;
	public int m_iTempCallID;
	
	public boolean m_TelephoneRingFlag;
	final long[] vibrate;
	public ArrayList<String> mlistState;
	public int[] m_iCallState;
	public Context mContext;
	public AppSettings mAppSetting;
	public String m_strSSID;
	WifiManager   wm;
	public int mPhoneState;
	public boolean m_bSpeakerMode;
	public boolean m_bMuteMode;
	public boolean m_bRecordMode;
	public AudioManager Audiomanager;
	public int iCount;
	boolean mRequireBusyTone;
	public boolean bWifi_Scan;
	
	public void onReceiverText(int type, String text, int iInCallResId, long base)
	{
		Log.i("Receiver", "onReceiverText: type="+type+", text="+text+", iInCallResId="+iInCallResId+", base="+base);
		if(mContext == null) return;
		try{
			Log.v("Receiver", "--> onReceiverText() "+ type +","+ text + ", mContext::" + mContext+",packagename="+mContext.getPackageName()+" base = "+base);	
			// Types 9, 10, 12 and 15 are counter notifications with their own IDs, so they leave
			// the saved onText_* fields alone and those fields keep the last status message.
			if (type == 10 || type==9 || type==15 || type==12 || text==null) {
			}else{
				this.onText_type = type;
				this.onText_text = text;
				this.onText_iInCallResId = iInCallResId;
				this.onText_base = base;
			}
			String strText = null;
			
			/* Map well-known codes to display text */
			if (text != null) {
			
				if (text.equalsIgnoreCase("LoginSucceeded")) {
					// A repeated LoginSucceeded while already logged in returns here, with no
					// notification, subscribe or settings save.
					if (Receiver.m_bLogin)
						return;
					if (mSipStack != null) {
						Log.v("Receiver", "LoginSucceeded m_bLogin = " + Receiver.m_bLogin);	
						strText = mContext.getResources().getString(R.string.notify_loginsuccess) + "(" + mSipStack.m_clsSetup.m_strUserId + ")";
						Receiver.m_bLogin = true;

						WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wi = wm.getConnectionInfo();
						m_strSSID = wi.getSSID();

						// Subscription is skipped when handover is on and either local call tag is
						// non-empty. Otherwise ExecuteSubscribe(0) runs.
						if((AppSettings.m_strLocalCallTag[0] != null && AppSettings.m_strLocalCallTag[0].length() > 0 && AppSettings.m_bHandover ) || ( AppSettings.m_strLocalCallTag[1] != null && AppSettings.m_strLocalCallTag[1].length() > 0 && AppSettings.m_bHandover )){

						}else {
							mSipStack.ExecuteSubscribe(0);
						}
				
						if (AppSettings.m_bNotifySMSRecv) {
							// This posts the unread SMS count right after login as a type 9
							// notification. Type 9 leaves the saved status fields unchanged.
							onReceiverText(9, "SMS RECEIVED", R.drawable.sym_action_email_m,(long)0);
						}
	
						Log.v("Receiver", "REGISTER_ LoginSucceeded");	
						if(Receiver.getInstance().engine() != null)
						if(Receiver.getInstance().engine().m_clsSipStack != null)
						if(Receiver.getInstance().engine().m_clsSetup != null)
						{
							// Registration sequence and challenge are copied into AppSettings
							// before SetSetting() so they are saved together.
							AppSettings.m_iRegiSeq = Receiver.getInstance().engine().m_clsSipStack.m_iRegiSeq;												
							AppSettings.m_strChallenge = Receiver.getInstance().engine().m_clsSetup.m_clsChallenge.toString();
						}
						if(mAppSetting != null){
							mAppSetting.SetSetting();
						}
						else {
							Log.d("Receiver",	"@onReceiverText : mAppSetting == null\n");
						}
					}
				
					if(AppSettings.m_bUseIntegratedDialType && AppSettings.m_bUseVCC ){//start VCC
						if( bOutgoing){
							// phone state 2: off-hook
							if(mPhoneState==2 && !AppSettings.m_bVCC_3GOnly){
								bWifi_Scan = true;
								// The scan threshold is 12 below the default RSSI. For example, a
								// default of -70 scans with -82.
								WiFi_RSSI_Scan(true, getDefaultRSSI()-12 );
							}
						}
					}
				} 
				else if (text.equalsIgnoreCase("LogoutSucceeded")) {
					
					strText = mContext.getResources().getString(R.string.notify_logoutsuccess);
					Receiver.m_bLogin = false;
										
				} 
				else if (text.equalsIgnoreCase("LoginError")) {
					
					strText = mContext.getResources().getString(R.string.notify_loginerror);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				} 
				else if (text.equalsIgnoreCase("LogoutError")) {
					
					strText = mContext.getResources().getString(R.string.notify_logouterror);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("failed_to_initialize_SipSetup")) {
					
					strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipSetup);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("failed_to_initialize_SipStack")) {
					
					strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipStack);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("not_connected_on_network")) {
					
					strText = mContext.getResources().getString(R.string.notify_not_connected_on_network);
					Log.v("Receiver","wlWifiLock not_connected_on_network 2 = "+strText);
					Receiver.m_bLogin = false;
					m_strSSID= null;
									
				}
				else if (text.equalsIgnoreCase("AcceptCallError")) {
					
					sendMessage("stopcall", "AcceptCallError");
					
				}				
				else if (text.equalsIgnoreCase("CallStopped")) {
					
					CallStateEvent((int)base,"CallStopped");
				}
			}
			// Each counter type uses its own ID (2003 to 2006) so it does not replace the status
			// notification on 2002.
			int iNotificationID = 2002;
									
			
			if (type==9) {
									
				iNotificationID = 2003;
				// With no unread SMS this returns without posting or cancelling anything.
				int iCount = DatabaseManager.engine(null).getCountSMS(820, 1);
				if (iCount>0) {
					strText = mContext.getResources().getString(R.string.notify_unreadnewsms)+" "+iCount;
					}
				else
					return;
				
			} else if (type == 12) {
				
				iNotificationID = 2005;
				strText = mContext.getResources().getString(R.string.notify_uncheckednewvoicemessage)+" "+base;
				
			} else if (type == 10) {
				
				iNotificationID = 2004;
				Log.i("Receiver", "prinelio Missed getCountMissedCall");
				int iCount = DatabaseManager.engine(null).getCountMissedCall(3, 1);

		
				Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String1 = "+strText);
					// One missed call shows the passed text. More than one shows the count. With
					// zero, strText stays null and the raw text is used below.
					if(iCount == 1 ){
						strText = mContext.getResources().getString(R.string.notify_missedcall)+" "+ text; 
						Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String1 = "+strText);
					}
					else if(iCount > 1 ){
						strText = mContext.getResources().getString(R.string.notify_missedcall)+" "+ iCount;
						Log.i("Receiver", "prinelio Missed getCountMissedCall."+"String2 = "+strText);
					}
			}
			else if(type == 15){
				iNotificationID = 2006;
				strText = mContext.getResources().getString(R.string.notify_rejectcall);
				
				int iCount = DatabaseManager.engine(null).getRejectCountCalls(4, 1);
				Log.i("Receiver", "PHONEANAPP_NOTIFICATION_REJECTCALL iCount == "+iCount);
				// Same rule as missed calls: one reject shows the text, more show the count, and
				// zero keeps the generic reject string.
				if(iCount == 1 ){
					strText = strText +" "+ text;
					Log.i("Receiver", "prinelio Reject getCountMissedCall."+"String1 = "+strText+", "+text);
				}
				else if(iCount > 1 ){
					strText = strText +" "+ iCount;
					Log.i("Receiver", "prinelio Reject getCountMissedCall."+"String2 = "+strText);
				}
			}
								 
			// Codes not mapped above are shown as the raw text.
			if(strText==null && text!=null)
			{
				strText = text;	
			}
			/* Update StateEvent if exists */
			if(mStateEvent!=null && strText!=null && base==0 && type != 13) {
				mStateEvent.setStateEvent(type, strText);
			}
			
			if(strText != null && type != 13) {
					if(base != 0){
						// A nonzero base is appended as a suffix. For example, base 180 gives
						// "text(180)".
						broadcastCallStateChanged(strText + "("+String.valueOf(base)+")", "");
					}
					else{
						broadcastCallStateChanged(strText,"");
					}
				}
			
			// Type 3 carries a SIP provisional code in base. 180 starts the local ringback tone
			// and 183 stops it. This branch returns before any notification is built.
			if(type == 3)
			{
				if(base == 180)
				{
					mRequireBusyTone = true;
					Log.i("Receiver", "born 20140121 playRingbackTone()");
					playRingbackTone();
				}else if (base == 183)
				{
					mRequireBusyTone = false;
					stopRingbackTone();
				}
				
				if (type != 13) {
					broadcastCallStateChanged(strText,"");
				}
				
				return;
			}
	
		
			if (mContext != null) {
										
				/* create the TickerText and set the intent */
				final NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
				// A null text or a pending close removes this ID's notification instead of posting
				// one.
				if (strText==null || text==null || m_bTobeClose) {
					if (mNotificationMgr!=null) mNotificationMgr.cancel(iNotificationID);
				} 
				else {
												
					if(mAppSetting!=null) Log.v("Receiver","m_eCallForwardType="+AppSettings.m_eCallForwardType.getType()+", m_bDoNotDisturb="+AppSettings.m_bDoNotDisturb);
					
					NotificationCompat.Builder notiCompatBuilder = new NotificationCompat.Builder(mContext)
						.setWhen(System.currentTimeMillis())
					    .setSmallIcon(iInCallResId)
					    .setTicker(strText);
	
					String sTickerText = strText;
				
					Intent intent = null;																	
				
					switch (type) { 
						case 3:
						case 5:
						case 6:
							break;
						case 4: 
							intent = createCallControlIntent(PageCallControl.class,(int)base);
							break;
																
						// Case 9 falls through into case 12 on purpose, so SMS adds auto-cancel
						// and then shares the voicemail alert logic.
						case 9:
							notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
						case 12:
							
							// call state 3 on either line suppresses the alert
							if (m_iCallState[0] != 3 && m_iCallState[1] != 3) 
							{
								if (AppSettings.m_bNotifySoundSMSRecv)
								{
									if (AppSettings.m_bNotifySIPRingVibrate){ PlayVibrate(vibrate,3); }
									else{
											if(m_Ringtone == null){
											if(Audiomanager == null) { Audiomanager =  (AudioManager) (mContext).getSystemService(Context.AUDIO_SERVICE);}
											int rm = Audiomanager.getRingerMode();
											int vs = Audiomanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
											// Vibration follows the ringer: always in vibrate
											// mode, and in normal mode only when the ringer
											// vibrate setting is on.
											if((rm == AudioManager.RINGER_MODE_VIBRATE) || ((rm ==AudioManager.RINGER_MODE_NORMAL) && (vs == AudioManager.VIBRATE_SETTING_ON ))){ PlayVibrate(vibrate,3); }
										if(rm == AudioManager.RINGER_MODE_NORMAL){
											// Notification sound plays only in normal mode with
											// ring volume above zero.
											if (Audiomanager.getStreamVolume(AudioManager.STREAM_RING) > 0)
											{
												if(m_TelephoneRingFlag){
													if(Audiomanager==null) Audiomanager = (AudioManager) (mContext).getSystemService(Context.AUDIO_SERVICE);
													m_TelephoneRingFlag=false;
												}
													notiCompatBuilder = notiCompatBuilder.setDefaults(Notification.DEFAULT_SOUND);
													notiCompatBuilder = notiCompatBuilder.setSound(Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
												}
											}
										}
									}
								}
							}
							if(type == 9) intent = createIntent(ShowTabhost3.class);
							else if(type == 12) intent = createIntent(ShowTabhost0.class);
							break;
						case 10:
							notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
							intent = createIntent(ShowTabhost1.class);
							break;	
							
						case 15:
								notiCompatBuilder = notiCompatBuilder.setAutoCancel(true);
								intent = createIntent(ShowTabhost1.class);
								break;
								
						default:
							
							// When forwarding (type above 0 with a number) or do-not-disturb is
							// active, the ticker shows that mode and opens ShowTabhost9.
							if (mSipStack!=null && m_bLogin && ((AppSettings.m_eCallForwardType.getType()>0 && AppSettings.m_strCallForwardNumber.length()>0) || AppSettings.m_bDoNotDisturb )) {
								
								if (AppSettings.m_strTransport.equals("TLS")) {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available_tls);
								}
								else {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available);
								}
							
								if (AppSettings.m_eCallForwardType.getType()>0 && AppSettings.m_strCallForwardNumber.length()>0) {
									
									// Forward types start at 1, so type 1 reads element 0 of the
									// display array.
									sTickerText = mContext.getResources().getStringArray(R.array.callforwardtype_display_values)[AppSettings.m_eCallForwardType.getType()-1] + "(to:"+AppSettings.m_strCallForwardNumber+")"; 
									notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								}
								else if (AppSettings.m_bDoNotDisturb) {
									sTickerText = mContext.getResources().getString(R.string.notify_calldndmode)+"("+AppSettings.m_strUserId+")";
									notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								}
							
							
								intent = createIntent(ShowTabhost9.class);
							}
							
							else {
								intent = createIntent(PhoneanApp.class);
							}
							// The plain idle text is replaced by the unavailable text, and a
							// "start" message is queued 1000 ms later.
							if(sTickerText.equals(mContext.getResources().getString(R.string.state_idle))) {
								sTickerText = mContext.getResources().getString(R.string.unavailablestatus);
								notiCompatBuilder = notiCompatBuilder.setTicker(sTickerText);
								if (AppSettings.m_strTransport.equals("TLS")) {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available_tls);
								}
								else {
									notiCompatBuilder = notiCompatBuilder.setSmallIcon(R.drawable.sym_presence_available);
								}
								sendMessage("start","",1000);
							}
							if(sTickerText != null)
							{
							 if(type != 13) {
								 DialerStateEvent(0,sTickerText);
								}
							}
							break;
					}
				
					if(mContext==null) return;
						
			  		/* create the contentIntent and set the notification */
					if(sTickerText!=null) {
						PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
						// Every posted notification is marked ongoing, including the auto-cancel
						// ones.
						notiCompatBuilder = notiCompatBuilder.setContentTitle(sTickerText).setContentText(mContext.getString(R.string.app_name)).setContentIntent(contentIntent).setOngoing(true);
					
						if (mNotificationMgr!=null) mNotificationMgr.notify(iNotificationID, notiCompatBuilder.build());
					}	
				}
			 
				Log.v("Receiver","<-- onReceiverText()");
								
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			
				int densityDpi = (int)metrics.densityDpi;
				Log.v("Receiver","densityDpi3 receiver = " +densityDpi); 

				if(densityDpi <= 120 ){
					RemoteViews phoneanAppView = new RemoteViews("com.pelrolix.app", R.layout.pagedialer2);
					Log.v("Receiver","densityDpi3 QVGA = " +densityDpi); 
					if(strText != null && type != 13 )
					{
						phoneanAppView.setTextViewText(R.id.statusbar, strText);
					}
				}
				else if(densityDpi > 120 && densityDpi <= 160) {
					RemoteViews phoneanAppView = new RemoteViews("com.pelrolix.app", R.layout.pagedialer2);
					Log.v("Receiver","densityDpi3 HVGA = " +densityDpi);
					if(strText != null && type != 13 )
					{
						phoneanAppView.setTextViewText(R.id.statusbar, strText);					
					}
				}
				else {
					RemoteViews phoneanAppView = new RemoteViews("com.pelrolix.app", R.layout.pagedialer); 
					Log.v("Receiver","densityDpi3 WVGA over = " +densityDpi);
					if(strText != null && type != 13 )
					{
						Log.i("Receiver","born Qos_STATE 13, "+type);
						phoneanAppView.setTextViewText(R.id.statusbar, strText);
					
					}
				}
			
				// New SMS and voicemail notifications turn the screen on for 3000 ms.
				if(type == 9 || type == 12 ) ScreenOn(3000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Receiver", "onReceiverText() e=" + e.toString());
		}
	}
	
	/**
	 * Sets m_iTempCallID as a side effect, so the last built call control intent decides that
	 * value.
	 */
	Intent createCallControlIntent(Class<?> c,int iCallID)
	{
		Log.v("Receiver", "createCallControlIntent("+iCallID+")");
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
		// NEW_TASK is required because mContext is not an Activity. CLEAR_TOP reuses an existing
		// instance of the target.
		intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
		m_iTempCallID = iCallID;
								
		intentObj.putExtra("callid", iCallID);
								
		return intentObj;
	}
	
	Intent createIntent(Class<?> c)
	{
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
		intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intentObj;
	}
	/**
	 * No NEW_TASK flag is set, so this intent is meant to be started from an Activity context.
	 */
	Intent createPreferencesIntent(Class<?> c)
	{
		Intent intentObj = new Intent();

		intentObj.setClass(mContext, c);
								
		return intentObj;	
	}

	/**
	 * Audio modes are reset only when no call control screen is registered, so an active call's
	 * speaker, mute and record state is kept.
	 */
	public void InitCallControl()
	{
		Log.d("Receiver", "InitCallControl: ");

		if (mCallStateEvent == null)
		{
			m_bSpeakerMode = false;
			m_bMuteMode = false;
			m_bRecordMode = false;
			if (m_clsGipsFactory != null)
			{
				m_clsGipsFactory.SetLoudspeakerStatus(false);
			}
		}
	}

	/**
	 * callID is used directly as an index into the per-call arrays. An out-of-range id is caught
	 * below and only logged.
	 */
	public synchronized void moveTop(String strDisplayName, String strCaller, int callID, String strCallee) // brings the call control window to the top
	{								
		Log.d("Receiver", "moveTop: strDisplayName="+strDisplayName+", strCaller="+strCaller+", callID= "+callID+" , strCallee=" + strCallee);
		
			try{
					m_iCallID[callID]	= callID;
																				
					// A null display name keeps the one already stored for this call.
					if(strDisplayName != null )
					{
						m_strDisplayName[callID] = strDisplayName;
					}
					m_strCaller[callID] = strCaller;
					m_strCaller2[callID]= strCaller;
					m_strCallee[callID] = strCallee;
				
						// If the call screen already exists, it is told to refresh instead of
						// starting a new one.
						if (mCallStateEvent != null)
						{
	                        Log.i("Receiver","20141118 mCallStateEvent != null");
							CallStateEvent(callID, "UpdateCallerInfo");
						}
						else			
						{
								// phone state 1: ringing, 2: off-hook
								if((mPhoneState == 1 || mPhoneState == 2 )){
									if(AppSettings.m_bUseAutoRejectSIPCall) { Log.i("Receiver", "born m_bUseAutoRejectSIPCall 2"); }
									else { // AppSettings.m_bUseAutoRejectSIPCall==false
										playWarningTone();
										InitCallControl();
										Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
										mContext.startActivity(intentObj);	}
								}
								else {
									InitCallControl();
									Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
									mContext.startActivity(intentObj);	}
																				
						}								
					}
					catch(Exception ex2)
					{
						Log.e("Receiver", "error moveTop(displayname="+strDisplayName+","+strCaller+","+callID+","+strCallee+")");
					}
		}
		
	public synchronized	void moveTop(int callID)
	{
		Log.v("Receiver", "m_bUseAutoRejectSIPCall moveTop("+callID+")");
		if(mCallStateEvent != null)
		{
				CallStateEvent(callID,"UpdateCallerInfo");
		}
		else
		{
				Intent intentObj = createCallControlIntent(PageCallControl.class, callID);
				mContext.startActivity(intentObj);
		}
	}
	void broadcastCallStateChanged(String state, String number)
    {
		Log.d("Receiver", "broadcastCallStateChanged: state="+state+", number="+number);

		// A null state replays the last stored state and number.
		if(state == null) {
    		state = laststate;
    		number = lastnumber;
    	}
		Log.v("Receiver", "broadcastCallStateChanged("+state+","+number+")");
			// Above 500 entries the oldest 100 are dropped. For example, 501 becomes 401 before
			// the new entry is added.
			if(mlistState.size() > 500)
			{
				// drop the oldest 100 entries
				mlistState.subList(0, 100).clear();
			}
				mlistState.add(state);
			// The last state and number are stored only while a context is set.
			if( mContext != null)
			{
				// laststate changes only when a number is given, but lastnumber is always
				// overwritten, null included.
				if(number != null)
				{
					laststate = state;
				}
					lastnumber = number;				
			}
		}
 	
}
