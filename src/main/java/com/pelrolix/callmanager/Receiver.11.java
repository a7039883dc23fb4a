package com.pelrolix.callmanager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.WavFile;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;
import com.pelrolix.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipstack.IRtp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Receiver extends BroadcastReceiver {
	

	public static SipStack mSipStack = null; 

	public static CGipsFactory m_clsGipsFactory = null; 
	public static boolean m_bTobeClose = false;
	public static ConnectivityManager connectivity = null;
	public Context mContext ;
	public static Receiver instance = null;
	
	/** SENSOR **/
	
	public SensorManager mSensorManager;
	private SensorEventListener mSensorListener;
	public Sensor mProximitySensor;
	public AudioManager Audiomanager;
	public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    
	public int getConnectivityStatus(Context context) {
		Log.d("Receiver", "getConnectivityStatus: ");
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String strClass = getOnActivity();
        Log.i("Receiver",  "BORN strClass == " + strClass);
        // A return value of 3 means the broadcast changed nothing; getConnectivityStatusString
        // maps it to "0". m_iCallState must be non-null with at least two entries, because both
        // slots are read here.
        if(strClass.equals("com.pelrolix.callmanager.PageCallControl") == true && m_iCallState[0] == 0 && m_iCallState[1] == 0)
        {
        	Log.i("Receiver",  "BORN strClass == PageCallControl");
    		m_bWiFiEnabled = false;
    		Log.i("Receiver",  "m_bWiFiEnabled false 3");
    		Log.i("Receiver", "20150714 WiFi Disable restart");
        }
        else
        {
        	if(m_bLTEHandoverMode == true)
        	{
            	Log.i("Receiver",  "BORN m_bLTEHandoverMode == true ");  
        		m_bWiFiEnabled = false;
        		Log.i("Receiver",  "m_bWiFiEnabled false 4");
        	}
            Log.i("Receiver",  "BORN strClass != PageCallControl"); 
        }
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        if(AppSettings.m_bUseWLAN == false && AppSettings.m_bUseWlanRegi== false) 
						{
                        	Log.i("Receiver", "born wifi use false return");
                        	// With WLAN use and WLAN registration both off, a non-null transport
                        	// shows the logged-out icon and returns TYPE_NOT_CONNECTED. A null
                        	// transport falls through and returns 3.
                        	if(null != AppSettings.m_strTransport)
                            {
                            	if (AppSettings.m_strTransport.equals("TLS"))
								{
		                        	getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline_tls, 0);
								}
								else
								{
		                        	getInstance().onReceiverText(1, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);
								}
		                        return 0;
	                    	}                    	
                        }
                        Log.v("LEGE", "Wifi CONNECTED m_bMobileEnabled = " + m_bMobileEnabled);
                        Log.v("LEGE", "Wifi CONNECTED m_bWiFiEnabled = " + m_bWiFiEnabled);
                        Log.i("LEGE", "wlan = " + AppSettings.m_bUseWLAN + ", " + AppSettings.m_bUseWlanRegi);
                        
						if(AppSettings.m_bUseWLAN == false && AppSettings.m_bUseWlanRegi== false )		
                        {
                        	return 3;
                        }                        
						// A repeated Wi-Fi CONNECTED event, with Wi-Fi already marked active,
						// returns 3 so engine is not run again. This clause is the only reason
						// m_bWiFiEnabled is cleared at the top.
						if(m_bWiFiEnabled == true && m_bMobileEnabled == false)
                        {
                        	return 3;
                        }
                        
                        if(getSDK_Version() < 21) 
                        	wm.reconnect();
                        // The flags are set before engine runs, so the next CONNECTED broadcast
                        // for the same network hits the check above and returns 3.
                        m_bWiFiEnabled = true;
                        Log.i("Receiver",  "m_bWiFiEnabled true 2");
                        m_bMobileEnabled = false ;
                        m_bTobeClose = false;
                        
                        m_bLTEHandoverMode = false;
                        Log.i("Receiver",  "20150528 m_bLTEHandoverMode 2 " + m_bLTEHandoverMode);
                        
                        Log.i("Receiver", "20150714 broadcastCallStateChanged WiFi 1");
                        broadcastCallStateChanged("WiFi", "WiFi Enabled");
                        engine(context);
                        
                        Log.v("LEGE", "Wifi CONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
                        Log.v("LEGE", "Wifi CONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.v("LEGE", "Wifi DISCONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTING) {
                        Log.v("LEGE", "Wifi DISCONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.SUSPENDED) {
                        Log.v("LEGE", "Wifi SUSPENDED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.UNKNOWN) {
                        Log.v("LEGE", "Wifi UNKNOWN");
                    }
                    // States other than CONNECTED still report TYPE_WIFI, but they leave the flags
                    // and the engine untouched.
                    return TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == 5) {
					// Any mobile network clears WLAN registration, even before it reaches
					// CONNECTED.
					AppSettings.m_bUseWlanRegi = false;
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        Log.v("LEGE", "Mobile CONNECTED m_bMobileEnabled = " + m_bMobileEnabled);
                        Log.v("LEGE", "Mobile CONNECTED m_bWiFiEnabled = " + m_bWiFiEnabled);
                        // This is the mobile counterpart of the Wi-Fi check: an already-active
                        // mobile link returns 3 and skips engine.
                        if(m_bMobileEnabled == true && m_bWiFiEnabled == false)
                        {
                        	return 3;
                        }

						m_bWiFiEnabled = false;
                        Log.i("Receiver",  "m_bWiFiEnabled false 6");
						m_bMobileEnabled =true;
						
                        m_bTobeClose = false;
                        m_bLTEHandoverMode = false;
                        Log.i("Receiver",  "20150528 m_bLTEHandoverMode 3 " + m_bLTEHandoverMode);
                        broadcastCallStateChanged("WiFi", "WiFi Enabled");
                        engine(context);
                        
                        Log.v("LEGE", "Mobile CONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
                        Log.v("LEGE", "Mobile CONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.v("LEGE", "Mobile DISCONNECTED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.DISCONNECTING) {
                        Log.v("LEGE", "Mobile DISCONNECTING");
                    } else if(activeNetwork.getState() == NetworkInfo.State.SUSPENDED) {
                        Log.v("LEGE", "Mobile SUSPENDED");
                    } else if(activeNetwork.getState() == NetworkInfo.State.UNKNOWN) {
                        Log.v("LEGE", "Mobile UNKNOWN");
                    }
                    return TYPE_MOBILE;
                }
            } else
            {
                    Log.i("LEGE", "null == activeNetwork");
                    m_bWiFiEnabled = false;
                    Log.i("Receiver",  "m_bWiFiEnabled false 7");
                    m_bMobileEnabled = false ;
                    AppSettings.m_bUseWlanRegi= false;
                    Log.i("Receiver", "20150714 broadcastCallStateChanged WiFi 3");
                    broadcastCallStateChanged("WiFi", "WiFi Disabled");
                    stopReceiver1(null);
            }
        }
        // A null ConnectivityManager, or an active network that is neither Wi-Fi nor mobile, ends
        // here without changing any flag.
        return TYPE_NOT_CONNECTED;
    }
	public String getConnectivityStatusString(Context context) {
		Log.d("Receiver", "getConnectivityStatusString: ");
        int conn = getConnectivityStatus(context);
        Log.i("Receiver",  "conn == " + conn);
        String status = null;
        if (conn == TYPE_WIFI) {
            status = "Wifi enabled";
            Log.v("LEGE", "Wifi enabled");
        } else if (conn == TYPE_MOBILE) {
            status = "Mobile data enabled";
            Log.v("LEGE", "Mobile data enabled");
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
            Log.v("LEGE", "Not connected to Internet");
        }
        else {
        	status = "0";
        }
        return status;
    }
	/**
	 * This only reads the network type: it has no side effects, checks no WLAN settings and
	 * ignores the connection state.
	 */
	public int getFirstConnectivityStatus(Context context) {
		Log.d("Receiver", "getFirstConnectivityStatus: ");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
        	if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        		return TYPE_WIFI;
        	} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        } 
        return TYPE_NOT_CONNECTED;
    }
	/**
	 * This returns null when neither source matches. A match in the phone's contacts overrides the
	 * database name.
	 */
	public String SelectDisplayName( String strRemoteNumber)
	{
		Log.d("Receiver", "SelectDisplayName: " + strRemoteNumber);
		String strAccountName = null ;
		// This flag is reset on every lookup, even when nothing is found.
		PhoneanDbAdapter.m_bChangedCallLog1 = false;
        
		Log.v("Receiver", "SelectDisplayName strRemoteDisplayName 1 = " + strRemoteNumber);

		try
		{
			Cursor pCursor = DatabaseManager.engine(null).fetchContacts( strRemoteNumber );
			if ( pCursor != null && !( pCursor.isAfterLast( ) ) )
			{
				int iDisplayNameIndex = pCursor.getColumnIndex( "account_name" );
				strAccountName = pCursor.getString( iDisplayNameIndex );
				Log.v("Receiver", "strAccountName strRemoteDisplayName = " + strAccountName);
			}
			if ( pCursor != null )
			{
				pCursor.close( );
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		// Also look the number up in the phone's own contacts
		if(AppSettings.m_bUsePhoneContactInterlockOnOff)
		{
	        Log.v("Receiver", "strAccountName strRemoteDisplayName 2 = " + strAccountName + ", strRemoteNumber" + strRemoteNumber);
			String[] projection = new String[] {  
                    ContactsContract.CommonDataKinds.Phone._ID,
	                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
			
			// mContext must be set whenever phone contact interlock is on.
			Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name,_id COLLATE LOCALIZED ASC");
			
		    while (cursor.moveToNext()) {  
				long personid = cursor.getLong(0);
				String Number = cursor.getString(0);
				String Name = cursor.getString(1);
				int type = cursor.getInt(3);
				Number = cursor.getString(2);
				// Dashes are removed and the rest must match strRemoteNumber exactly, so spaces or
				// a country prefix prevent a match.
				Number = Number.replaceAll("-", "");
				boolean bCheckAdd = false;
				
				
				if(Number.equals(strRemoteNumber))
				{
					bCheckAdd = true;
				}

				

				if(bCheckAdd == true)
				{
					// No break follows a match, so the last matching row in display-name order
					// wins.
					strAccountName = Name;
					Log.i("Receiver", "strRemote strAccountName = " + strAccountName);
				}
		    }
		    cursor.close();
	    }		
        
        return strAccountName;
    }

	/**
	 * This returns an empty string, never null, when the SIP stack is not ready.
	 */
	public String GetCallStrKey(int iCallId)
	{
		Log.d("Receiver", "GetCallStrKey: ");
		String strKey = "";
		if (mSipStack != null && mSipStack.m_clsSipStack != null)
		{
			strKey = mSipStack.m_clsSipStack.GetDialogManager().GetCallId(iCallId);
		}
		return strKey;
	}


	WifiManager wm;
    private TelephonyManager mTelephonyManager;
    
	public void releaseRingSensor()
	{
		Log.d("Receiver", "releaseRingSensor: ");
		deinitSensor();
		stopRingbackTone();
		stopBusyTone();
		stopRingtone();
	}
	/**
	 * This is a no-op when the device has no proximity sensor, matching initSensor.
	 */
	public void deinitSensor() {
		Log.v("PageCallControl","deinitProximitySensor()" + " mProximitySensor=" + mProximitySensor);
		if (mProximitySensor != null) {
			mSensorManager.unregisterListener(mSensorListener, mProximitySensor);
		}
	}
	
	public void initSensor() {
		Log.v("Receiver","initProximitySensor()" + " mProximitySensor=" + mProximitySensor);
		if (mProximitySensor != null) {
			Log.i("Receiver","initProximitySensor()");
			mSensorManager.registerListener(mSensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	public void pauseMusicPlay() {
		Log.d("Receiver", "pauseMusicPlay: ");
		if (Audiomanager ==null) {
			Audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			
		}
		Log.i("PlayPause", "prinelio Music was active: " + Audiomanager.isMusicActive());
		// The pause command is broadcast whether or not music is active. The isMusicActive check
		// above is only logged.
		Intent cmdintent = new Intent("com.android.music.musicservicecommand");

		cmdintent.putExtra("command", "pause");
		
		mContext.sendBroadcast(cmdintent);
	}
	
	
	private ProgressDialog mDlgProgress;
	/**
	 * Each call creates a new dialog and keeps only the latest, so dismissProgressDialog can only
	 * close that one. Unlike the int overload, this one does not check mContext.
	 */
	public void displayProgressDialog(String strMessage)
	{
		Log.d("Receiver", "displayProgressDialog: " + strMessage);
			
		mDlgProgress = new ProgressDialog(mContext);
		mDlgProgress.setMessage(strMessage);
		mDlgProgress.show();	
	}
    
	public void displayProgressDialog(int iResource)
	{
		Log.d("Receiver", "displayProgressDialog: ");
		
		if ( mContext != null )
		{
			String strMessage = mContext.getString(iResource);
    		
			mDlgProgress = new ProgressDialog(mContext);
			mDlgProgress.setMessage(strMessage);
			mDlgProgress.show();			
		}
	}

	public void dismissProgressDialog()
	{
		Log.d("Receiver", "dismissProgressDialog: ");
		
		if ( mDlgProgress != null && mDlgProgress.isShowing() )
		{
			mDlgProgress.dismiss();
		}
	}
	public void TeleReflash()
	{
		Log.d("Receiver", "TeleReflash: ");
		mTelephonyManager.getCallState();
	}
	public boolean m_bRecordMode;
	public int m_iRecordChannel;
	
	
    public void RecordToFile( boolean bIn, int iChannel)
    {
    	Log.d("Receiver", "RecordToFile: ");
    	if(bIn == true)
    	{
    		Receiver.instance.m_iRecordChannel = iChannel;
	    	Date DateToday = new Date();
			SimpleDateFormat DateFormater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// The base name has 17 digits, down to milliseconds. SPK_, MIC_ and the merged iPECS_
			// file share it, and it is the only link MergeWaveFile has between them.
			m_strBaseName = DateFormater.format( DateToday );
			m_strSpeakerFileName = "/sdcard/iPECS_Communicator/SPK_" + m_strBaseName + ".wav";
			m_strMicrophoneFileName = "/sdcard/iPECS_Communicator/MIC_" + m_strBaseName + ".wav";
		
			IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( iChannel );
			// Both failure returns leave m_bRecordMode and the file name fields as they are, and
			// no alarm is scheduled.
			if ( clsRtp == null )
			{
				Log.e("Receiver", "RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp(" + iChannel + ") return null");
				return;
			}
		
			boolean bResult = m_clsGipsFactory.StartRecording( clsRtp, m_strSpeakerFileName, m_strMicrophoneFileName );
			if ( bResult == false )
			{
				getInstance();
				int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
				Log.e("Receiver", "RecordToFile m_clsGipsFactory.StartRecording error(" + iError + ")");
				return;
			}
			Log.e("Receiver", "Record AlarmManager Start ----");
        	Intent intent =new Intent(mContext, OneShotAlarm2.class);
			intent.putExtra("RecordAlarm", "Record");        		        	
        	RecordSender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);           
        	RecordAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        	RecordAlarm.cancel(RecordSender);
        	// The first alarm fires after 1200000 ms (20 minutes) and then repeats every 60000 ms
        	// (1 minute). cancel runs first because the PendingIntent uses request code 0 with
        	// FLAG_UPDATE_CURRENT, so a second start would otherwise share the same alarm.
        	RecordAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000, 1000*60, RecordSender);
        	getInstance().m_bRecordMode = true;
    	}
		if (bIn == false)
		{
			Log.e("Receiver", "Record AlarmManager stop ----");
			IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( iChannel );
			if ( clsRtp == null )
			{
				Log.e("Receiver", "RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp(" + iChannel + ") return null");
			}
			else
			{
				boolean bResult = m_clsGipsFactory.StopRecording( clsRtp );
				if ( bResult == false )
				{
					int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
					Log.e("Receiver", "RecordToFile m_clsGipsFactory.StopRecording error(" + iError + ")");
				}
				else
				{
					MergeWaveFile(m_strBaseName,m_strSpeakerFileName,m_strMicrophoneFileName);
				}
			}
			// The alarm is cancelled and the name fields are cleared whether or not StopRecording
			// succeeded.
			if(null != RecordAlarm && null != RecordSender)
			{
				RecordAlarm.cancel(RecordSender);
			}
			m_strSpeakerFileName = null;
			m_strMicrophoneFileName = null;
			m_strBaseName = null;
        	getInstance().m_bRecordMode = false;
		}
		
	}
	
	/**
	 * The current recording is stopped and merged, then a new one starts under a fresh base name.
	 * A long call is therefore saved as a series of files. RecordAlarm and RecordSender must
	 * already be set by a start.
	 */
	public void CheckRecordDuration(int m_iCurrentIndex)
	{
		
		Log.e("Receiver", "Record CheckRecordDuration stop ----");
		IRtp clsRtp1 = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp( m_iCurrentIndex );
		if ( clsRtp1 == null )
		{
			Log.e("Receiver", "CheckRecordDuration m_clsSipStack.GetDialogManager( ).GetIRtp(" + m_iCurrentIndex + ") return null");
		}
		else
		{
			boolean bResult = m_clsGipsFactory.StopRecording( clsRtp1 );
			if ( bResult == false )
			{
				int iError = m_clsGipsFactory.GIPSVE_GetLastError( );
				Log.e("Receiver", "CheckRecordDuration m_clsGipsFactory.StopRecording error(" + iError + ")");
			}
			else
			{
				Log.e("Receiver", "RecordToFile m_strSpeakerFileName = " + m_strSpeakerFileName);
				Log.e("Receiver", "RecordToFile m_strSpeakerFileName = " + m_strMicrophoneFileName);
				MergeWaveFile(m_strBaseName,m_strSpeakerFileName,m_strMicrophoneFileName);
			}
		}
		// The names were passed to MergeWaveFile as final parameters, so clearing the fields here
		// does not affect the merge thread.
		m_strSpeakerFileName = null;
		m_strMicrophoneFileName = null;
		m_strBaseName = null;
		RecordAlarm.cancel(RecordSender);
		RecordToFile(true, m_iCurrentIndex);

	}
	
	
	
	private void MergeWaveFile(final String strBaseName, final String strSPKName, final String strMICName)
	{
		Log.d("Receiver", "MergeWaveFile: ");
		mContext.getFilesDir();
		
        Log.v("Receiver","RecordToFile() " + "MergeWaveFile file");
        // The merge runs on its own thread so the caller is not blocked. It rebuilds the paths
        // from strBaseName alone.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {

                try
                {   
                    File WavFileMIC = new File("/sdcard/iPECS_Communicator/SPK_" + strBaseName + ".wav");
                    File WavFileSPK = new File("/sdcard/iPECS_Communicator/MIC_" + strBaseName + ".wav");
                    File WavRecord = new File("/sdcard/iPECS_Communicator/iPECS_" + strBaseName + ".wav");
                    // Any earlier output with the same base name is removed before the new file is
                    // created.
                    WavRecord.delete();
                    String RecordFileName = "/sdcard/iPECS_Communicator/iPECS_" + strBaseName + ".wav";

                    WavFile WavFileMIC1 = WavFile.openWavFile(WavFileMIC);
                    WavFile WavFileSPK2 = WavFile.openWavFile(WavFileSPK);
                    long lMIC 		= WavFileSPK2.getNumFrames( );
                    int iMICCh 		= WavFileSPK2.getNumChannels( );
                    int iMICValid	= WavFileSPK2.getValidBits( );
                    long lMICSample = WavFileSPK2.getSampleRate( );
                    long lSPK 		= WavFileMIC1.getNumFrames( );
                    
                    // write only as many frames as the shorter recording holds
                    if(lMIC > lSPK)
                    {
                    	lMIC = lSPK;
                    }
                    
                    
                    // Channel count, valid bits and sample rate come from a single input. Both
                    // recordings must share that format for the averaging to be meaningful.
                    WavFile WavRecord1 	= WavFile.newWavFile( new File(RecordFileName), iMICCh, lMIC, iMICValid, lMICSample);
                    int iPacketSize = 160;

                    int[] lSPKArr = new int[iPacketSize];
                    int[] lMICArr = new int[iPacketSize];
                    // mix both channels by averaging the samples
                    while (WavFileMIC1.readFrames(lSPKArr, iPacketSize) == (iPacketSize) && WavFileSPK2.readFrames(lMICArr, iPacketSize) == (iPacketSize))
                    {
                        for(int iSample = 0; iSample < (iPacketSize); iSample++)
                        {
                            // Integer division truncates toward zero. For example, 1000 and -200
                            // give 400, and 3 and -4 give 0.
                            lSPKArr[iSample] = (lSPKArr[iSample] + lMICArr[iSample]) / 2;
                        }
                        WavRecord1.writeFrames(lSPKArr, iPacketSize);
                        
                    }
                    WavRecord1.close( );
                    WavFileMIC1.close( );
                    WavFileSPK2.close( );
                    // The source files are deleted only when every step succeeded. Any exception
                    // leaves them in place and only logs.
                    WavFileMIC.delete( );
                    WavFileSPK.delete( );
                } catch (Exception e) {
                    Log.e("Receiver", "wave error");
                }

            }
        };
        thread.start();
		
	}
	private String m_strSpeakerFileName;
	private String m_strMicrophoneFileName;
	private String m_strBaseName;
	public AlarmManager RecordAlarm;
	public PendingIntent RecordSender;
	public boolean m_bLTEHandoverMode;
	public boolean m_bWiFiEnabled;
	public boolean m_bMobileEnabled;
	
	/**
	 * Index 0 and index 1 are read as the states of two call slots.
	 */
	public int[] m_iCallState;
}
