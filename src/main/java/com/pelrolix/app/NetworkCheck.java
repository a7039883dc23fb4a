/*
 * Turns the current connection state and two saved preferences, use_3g and use_mobile, into a code
 * string. With use_3g on it returns "1" for Wi-Fi, "2" for mobile and "4" when nothing usable is
 * up. With use_3g off the same cases give "5", "6" and "8". "0" comes back when no branch returns.
 */
package com.pelrolix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

public class NetworkCheck {
	public static final String TAG = "NetworkCheck"; 
	public static String strReturn ;
	public String isNetworkChecked(Context CTX){
		

		ConnectivityManager contactivity = (ConnectivityManager) CTX.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo mobile = contactivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
		NetworkInfo wifi = contactivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wimax = contactivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);	
		
		// Both keys default to true when unset, so a fresh install takes the use_3g branch with
		// mobile allowed.
		SharedPreferences settings = AppSettings.getSetsettings();
		boolean bSet = settings.getBoolean("use_3g", true);
		Log.i(TAG, "Dialer======" + settings.getBoolean("use_3g", bSet));
		String strTemp =settings.getString( "Call_Connecttype", "" ) ;
		
	
		

		if(settings.getBoolean("use_3g", true))	// WIFI + 3G 체크시 동작
		{
			if(contactivity != null ) 
			{ 
				Log.i(TAG, "contactivity not null");
				// With use_mobile off, Wi-Fi is the only accepted link, so a connected Wi-Fi
				// yields "1" here.
				if(wifi.isConnected() && !settings.getBoolean("use_mobile", true) ){
					Log.i(TAG, "=========1========(isNetworkChecked)");
					return "1";
				}else if( (!(mobile != null && mobile.isConnected()) && !wifi.isConnected()) || !settings.getBoolean("use_mobile", true) ){
					Log.i(TAG, "=========4========(isNetworkChecked)");
					return "4";
				}else if(wifi.isConnected() ){
					Log.i(TAG, "=========1========(isNetworkChecked Wlan_Mobile)");
					return "1";
				}else if(mobile.isConnected()){
					Log.i(TAG, "=========2========(isNetworkChecked Wlan_Mobile)");
					return "2";
				}
			}
		}else if(!settings.getBoolean("use_3g", true)){	// WIFI 체크시 동작
			if(contactivity != null){
				if(wifi.isConnected() && !settings.getBoolean("use_mobile", true) ){
					Log.i(TAG, "=========5========(isNetworkChecked)");
					return "5";
				}else if( (!(mobile != null && mobile.isConnected()) && !wifi.isConnected()) || !settings.getBoolean("use_mobile", true) ){
					// Example: use_mobile off, Wi-Fi down, mobile up makes the outer test true but
					// this one false, so no code is returned here and the method ends with "0".
					if( (!(mobile != null && mobile.isConnected()) && !wifi.isConnected()) ){
						Log.i(TAG, "=========8========(isNetworkChecked)");
						return "8";
					}
				}else{
					// Reached only with use_mobile on and at least one of Wi-Fi or mobile
					// connected; Wi-Fi is preferred.
					if(wifi.isConnected() ){
						Log.i(TAG, "=========5========(isNetworkChecked Wlan_Mobile)");
						return "5";
					}else if(mobile.isConnected()){
						Log.i(TAG, "=========6========(isNetworkChecked Wlan_Mobile)");
						return "6";
					}
				}
			} 
		}
		Log.i(TAG, "error == null");
		return "0";

	}
}
