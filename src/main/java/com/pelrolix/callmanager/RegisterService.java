/*
 * Runs the SIP client in the background. onCreate registers the shared Receiver for connectivity,
 * Wi-Fi, screen, headset, dock, telephony and VPN broadcasts, starts the engine and restores
 * settings. onStart schedules the OneShotAlarm2 alarm, and onDestroy stops the SIP stack,
 * unregisters the receiver and tears down Receiver and the database. The static bRegistered flag
 * blocks a second setup while one is active and is cleared at the end of teardown.
 */
package com.pelrolix.callmanager;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.pelrolix.database.DatabaseManager;

public class RegisterService extends Service {
   public static final String TAG="RegisterService";
   /**
    * Static, so shared by every instance; true from the end of a completed onCreate setup until
    * onDestroy finishes.
    */
   public static boolean bRegistered = false;
   /**
    * Per instance, so onDestroy unregisters only a receiver this instance registered;
    * unregistering one that is not registered throws IllegalArgumentException.
    */
   private boolean mReceiverRegistered = false;
   
   @Override
   public IBinder onBind(Intent arg0) {
      return null;
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.v(TAG, "RegisterService onDestroy 1");
      
      // The SIP stack is stopped first, while the engine still exists, using m_bClearCall as it
      // stood before it is forced to true below.
      if(Receiver.getInstance().engine()!=null)
      {	  
    	  if(Receiver.getInstance().engine().m_clsSipStack!=null)
    	  {
    		  Log.v(TAG, "RegisterService onDestroy Not Null");
    		  
    		  Receiver.getInstance().engine().m_clsSipStack.Stop(Receiver.m_bClearCall);
    		  
    	  }
      }
      
      Log.v(TAG, "RegisterService onDestroy 2");
      
      if (mReceiverRegistered)
      {
         unregisterReceiver(Receiver.getInstance());
         mReceiverRegistered = false;
      }
      Receiver.getInstance().stopRingtone();
      
      Receiver.m_bClearCall = true;
      Receiver.getInstance().stopReceiver(RegisterService.this);
      Log.i(TAG, "20150713 stopReceiver 4");
      
      DatabaseManager.close();
      // The Receiver singleton is destroyed only after every step above that goes through
      // getInstance().
      Receiver.destroyInstance();
      Log.v(TAG, "RegisterService onDestroy 3");
      
      bRegistered = false;
   }

   @Override
   public void onCreate() {

      super.onCreate();
      Log.d(TAG, "onCreate: ");
      
      // Setup is skipped while a previous instance is still registered or the app is closing;
      // onDestroy then still runs every teardown step except unregistering the receiver.
      if(bRegistered==false && Receiver.m_bTobeClose == false)
      {
        // An existing Receiver context is kept; this service becomes the context only when none is
        // set.
        if(Receiver.getInstance().mContext == null)
        {
              Receiver.getInstance().mContext = RegisterService.this;
        }

      
        // The database is opened before the receiver is registered, the engine starts and
        // RestoreSetting runs.
        DatabaseManager.engine(this);
      
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentfilter.addAction(Receiver.getInstance().TEL_ACTION);     
        intentfilter.addAction(Receiver.getInstance().DOCK_EVENT);
        intentfilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentfilter.addAction(Intent.ACTION_USER_PRESENT);
        intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentfilter.addAction(Intent.ACTION_SCREEN_ON);
        intentfilter.addAction(Receiver.getInstance().VPN_CONNECTIVITY);
      
        // Wifi
        intentfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentfilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
     
        registerReceiver(Receiver.getInstance(),intentfilter);
        mReceiverRegistered = true;
        Receiver.getInstance().engine(this.getApplicationContext());

        bRegistered = true;

        Log.i(TAG, "born = RestoreSetting");
        Receiver.getInstance().RestoreSetting();
      }
   }

   @Override
   public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);
      
      Log.d(TAG, "onStart: ");
      // The register timeout from the SIP setup sets the alarm delay; when no stack or setup is
      // loaded, 30 is used. Each start command reschedules the alarm.
      if (Receiver.mSipStack != null && Receiver.getInstance().mSipStack.m_clsSetup != null)
	  {
    	 Receiver.getInstance().alarm(Receiver.getInstance().mSipStack.m_clsSetup.m_iRegisterTimeout, OneShotAlarm2.class);
      }
	  else
	  {
	     Receiver.getInstance().alarm(30, OneShotAlarm2.class);
      }
   }
}
