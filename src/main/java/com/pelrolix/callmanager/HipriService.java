/*
 * Keeps a high-priority mobile data connection up and routed to the engine's local IP address.
 * Creating the service starts a thread that calls enableMobileConnection about once a second for
 * as long as the shared enabledMobile flag stays set. That call requests the HIPRI feature and,
 * when the platform starts a new setup, waits for the link and adds a host route. Destroying the
 * service clears the flag, releases the feature and interrupts the thread. startMobileData and
 * stopMobileData take and release Wi-Fi and CPU wake locks and start or stop the service, using
 * the same flag as a guard.
 */
package com.pelrolix.callmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HipriService extends Service {
	
	private static String TAG="HipriService";

	
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock partialLock = null;	
	
	/**
	 * Shared between the main thread and the pinger thread; the pinger loop and the wait in
	 * requestRouteToHost both stop as soon as it is cleared.
	 */
	private AtomicBoolean enabledMobile = new AtomicBoolean(false);
	private Thread pingerThread = null;
	/**
	 * Returns true when the HIPRI link is already connecting, when the feature request returns 0,
	 * or when a route to the local IP is added. A missing manager, missing HIPRI info or a result
	 * of -1 returns false. Any other result leads to requestRouteToHost on the calling thread,
	 * which can block it for about 30 seconds.
	 */
	public boolean enableMobileConnection() {
        Log.d(TAG, "enableMobileConnection: ");
		boolean rst = false;
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cManager == null) {
			Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return false;
		}
		NetworkInfo hipriInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		if (hipriInfo == null) {
			Log.d(TAG, "TYPE_MOBILE_HIPRI network info is not available");
			return false;
		}
		NetworkInfo.State mobileState = hipriInfo.getState();
		Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + mobileState);

		if (mobileState.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			rst = true;
		} else {
			int result = cManager.startUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			if (-1 == result) {
				Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
			} else if (result == 0) {
				Log.d(TAG, "No need to perform additional network settings");
				rst = true;
			} else {
				rst = this.requestRouteToHost(this, Receiver.getInstance().engine().m_clsSetup.m_strLocalIp);
			}
		}

		return rst;
	}
	
	private void startMobileConnection() {
        Log.d(TAG, "startMobileConnection: ");
		this.enabledMobile.set(true);
		this.pingerThread = new Thread(new Runnable() { 
			
			@Override
			public void run() {
				while (enabledMobile.get()) {
					enableMobileConnection();
					try { 
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				}
			}
		});
		this.pingerThread.start();
	}	
	
	private void stopMobileConnection() {
        Log.d(TAG, "stopMobileConnection: ");
		enabledMobile.set(false);

		disableMobileConnection();

		// The flag is cleared before the interrupt, so the loop exits once its sleep is cut short
		// instead of calling enableMobileConnection again.
		this.pingerThread.interrupt();
		this.pingerThread = null;
	}
	
	public void disableMobileConnection() {
        Log.d(TAG, "disableMobileConnection: ");
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		cManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");		
	}
	
	public static final int inetAddressToInt(InetAddress inetAddress)
	throws IllegalArgumentException {
        Log.d(TAG, "inetAddressToInt: ");
		byte [] addr=inetAddress.getAddress();
		// little-endian packing of the IPv4 octets
		return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) |
		((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
	}
	
	public static final InetAddress lookupHost(String hostname) {
        Log.d(TAG, "lookupHost: " + hostname);
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException ex) {
			return null;
		}
		return inetAddress;
	}
	
	/**
	 * Polls the HIPRI state up to 30 times, one second apart, stopping early on CONNECTED, on
	 * interrupt or when the flag is cleared. Only if the link is still enabled and connected does
	 * it resolve hostname and ask for a route to it over HIPRI.
	 */
	private boolean requestRouteToHost(Context context, String hostname) {
        Log.d(TAG, "requestRouteToHost: " + hostname);
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cManager == null) {
			Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return false;
		}

		try {
			int cnt=0;
			while (this.enabledMobile.get() && cnt++ < 30) {
				NetworkInfo.State mobileState = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
				Log.i(TAG,"Waiting for mobile data on. State "+ mobileState);
				if (mobileState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
					break;
				}

				Thread.sleep(1000);
			}
		} catch (InterruptedException ex) {
		}
		if (!this.enabledMobile.get()) {
			Log.d(TAG, "Mobile data is turned off while waiting for routing.");
			return false;
		}

		NetworkInfo.State mobileState = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
		if (mobileState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
			Log.e(TAG, "Mobile data is still turned off after 30 sec of waiting.");
			return false;
		}

		Log.i(TAG, "Adding routing for " + hostname);
		InetAddress inetAddress = HipriService.lookupHost(hostname);
		if (inetAddress == null) {
			Log.e(TAG, "Failed to resolve " + hostname);
			return false;
		}

		int hostnameInt = HipriService.inetAddressToInt(inetAddress);

		boolean rst = cManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostnameInt);
		Log.d(TAG, "requestRouteToHost result: " + rst);
		if (!rst) {
			Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
		}

		return rst;
	}
	
	public void startMobileData()
	{
        Log.d(TAG, "startMobileData: ");
	    // The flag makes repeated calls do nothing until stopMobileData clears it.
	    if (enabledMobile.get()) return;
	    enabledMobile.set(true);
	    
		// The Wi-Fi lock is taken only when Receiver holds a WifiManager; the CPU wake lock is
		// always taken.
		if (Receiver.getInstance().wm  !=null)
		{
			wifiLock = Receiver.getInstance().wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wifi Wakelock");
			wifiLock.acquire();
		}
		
		PowerManager pm = (PowerManager) Receiver.getInstance().mContext.getSystemService(Context.POWER_SERVICE);
		partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "3G Wakelock");
		partialLock.acquire();

	    Intent t = new Intent(this, HipriService.class);
	    startService(t);
	}
	
	public void stopMobileData()
	{
        Log.d(TAG, "stopMobileData: ");
	    if (!enabledMobile.get()) return;

	    enabledMobile.set(false);
        Log.i(TAG, "Disabled mobile data");

		Intent t = new Intent(this, HipriService.class);
	    stopService(t);
	    
	    // Locks are nulled after release so a later start creates fresh ones.
	    if (partialLock != null) {
	    	partialLock.release();
	    	partialLock = null;
	    }
	    
	    if (wifiLock != null) {
	    	wifiLock.release();
	    	wifiLock = null;
	    }
	}

	// Service methods
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        Log.d(TAG, "onCreate: ");
        
		startMobileConnection();	
	}

	@Override
	public void onDestroy() {	
		stopMobileConnection();
		
		super.onDestroy();
        Log.d(TAG, "onDestroy: ");
	}


	
}
