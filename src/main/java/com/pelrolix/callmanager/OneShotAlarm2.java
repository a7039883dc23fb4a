/*
 * Handles alarm broadcasts for the SIP client. Without a "RecordAlarm" extra, it starts or stops
 * RegisterService based on the "use_wlan" and "use_mobile" preferences and the Receiver login
 * flag. With that extra, it asks Receiver to check the recording duration while record mode is on.
 * Nothing happens once Receiver.m_bTobeClose is set. RegisterService.onStart schedules this alarm
 * through Receiver.alarm.
 */
package com.pelrolix.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

public class OneShotAlarm2 extends BroadcastReceiver {
   @Override
   public void onReceive(Context p_context, Intent p_intent) 
   {
	  Log.v("SipUA:", "alarm2");
	  
	  if(Receiver.m_bTobeClose == false)
	  {
		 // Call Record mode
		 String Record = p_intent.getStringExtra("RecordAlarm");
		 // A null extra marks the registration alarm; any non-null value, whatever its text,
		 // selects the record check instead.
		 if(Record == null)
		 {
			boolean sharedWLAN  = true, sharedMobile = true;
			sharedWLAN  = PreferenceManager.getDefaultSharedPreferences(p_context).getBoolean("use_wlan", true);
			sharedMobile  = PreferenceManager.getDefaultSharedPreferences(p_context).getBoolean("use_mobile", true);
		
			
			
	        // Both network types are disabled in preferences, and both default to true when unset.
	        // The service is stopped only when Receiver reports a login, so an idle client is left
	        // alone.
	        if(sharedWLAN == false && sharedMobile == false)
		    {
				Log.v("OneShotAlarm2", "onReceive() stopService()");
				if(Receiver.m_bLogin)
			    	p_context.stopService(new Intent(p_context, RegisterService.class));
								
			}
			else
			{
				Log.v("OneShotAlarm2", "onReceive() startService()" + Receiver.m_bLogin);
				if(Receiver.m_bLogin == false)
				{
				    p_context.startService(new Intent(p_context, RegisterService.class)); 
				}
				else
				{
					// Already logged in: in LTE-only mode on API 21 or later, with no mobile check
					// result yet, Receiver is asked to force the mobile connection with an empty
					// address and "start".
					if(AppSettings.m_bLTEOnly == true
					   && Receiver.getInstance().getSDK_Version()>=21 
					   && Receiver.getInstance().getMobileCheck() == false)
					{
						Log.i("OneShotAlarm2", "20151111 start forceMobileConnectionForAddress 3");
						Log.i("OneShotAlarm2", "20151110 getMobileCheck false forceMobileConnectionForAddress start");
						
					        Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "start");
					}
				}
	        }
		 }   
         else
         {
        	Log.v("OneShotAlarm2", "Record = " + Record);
    	    if(Receiver.getInstance().m_bRecordMode == true)
    	    {
    	    	 Log.v("Record", "onReceive() stopService()");
    	    	 Receiver.getInstance().CheckRecordDuration(Receiver.instance.m_iRecordChannel);  
    	    }
         }
	  }
   }
}
