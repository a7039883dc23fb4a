package com.pelrolix.callmanager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.database.PhoneanDbAdapter;
import com.pelrolix.net.SipStack;
import java.io.IOException;

/**
 * Broadcast receiver that keeps SIP call and Wi-Fi handover state. The static fields are shared by
 * every instance, and the Wi-Fi monitor thread reads them.
 */
public class Receiver extends BroadcastReceiver {
		public static SipStack		mSipStack = null;
		public static boolean		bOutgoing = false;
		public static boolean 		m_bLogin = false;
		public static boolean 		m_bWiFiState = false;
		private int 		nRSSiValue;
		public 	int[] 		m_iCallState;
		WifiManager 			wm;
		public static ConnectivityManager connectivity = null; 

		public boolean 		m_bStartMobileCall = false;
		public boolean 		m_bHandoverCall = false;
		public 	String		m_strSSID;
		public  AppSettings mAppSetting;
		public  Context 		mContext;	
		private Thread 		newThrd;
		public 	boolean 		bWifi_Scan = false;
		
		
	/**
	 * Copies the current dialog's tags, Call-ID, sequence and challenge into AppSettings so a
	 * later Re_InviteCall can resume the call. It does this only when handover or LTE-only mode is
	 * on and the local tag is non-empty. iCallID indexes m_strLocalCallTag, so it must be 0 or 1.
	 * The remote tag and Call-ID have one slot each, so the last call stored overwrites them.
	 */
	public void getHandoverData(int iCallID) {
		Log.d("Receiver","getHandoverData: ");

		if((AppSettings.m_bHandover == true) || (AppSettings.m_bLTEOnly == true)) {
			
			if(Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG != null
			   && !Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG.equals("")) {

				AppSettings.m_strLocalCallTag[iCallID] = Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG;
				AppSettings.m_strRemoteCallTag = Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG;
				
				AppSettings.m_strCall_Id = Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id;
				
				// The saved sequence is the sum of both counters, e.g. local 5 plus INFO 2 stores
				// 7.
				AppSettings.m_iLocalSeq = Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq 
						+ Receiver.getInstance().engine().m_clsSipStack.m_iInfoSeq;
				Log.i("Receiver", "m_iLocalSeq = " + AppSettings.m_iLocalSeq);
				
				AppSettings.m_strSrtpSendKey = Receiver.getInstance().engine().m_clsSipStack.m_strSrtpSendKey;
				
				AppSettings.m_iRegiSeq = Receiver.getInstance().engine().m_clsSipStack.m_iRegiSeq;
				
				AppSettings.m_strChallenge = Receiver.getInstance().engine().m_clsSetup.m_clsChallenge.toString();

				  // Without mAppSetting the values stay only in the static fields and are not
				  // persisted.
				  if(mAppSetting != null )
					  mAppSetting.SetSetting();
				  else
						Log.d("Receiver","@getHandoverData : mAppSetting == null\n");

				Log.i("Receiver", "20140312 m_strCall_Id tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strCall_Id);
				Log.i("Receiver", "20140312 m_strLocalTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strLocalTAG);
				Log.i("Receiver", "20140312 m_strRemoteTAG tag= " + Receiver.getInstance().engine().m_clsSipStack.m_strRemoteTAG);
				Log.i("Receiver", "20140312 m_iLocalSeq tag= " + Receiver.getInstance().engine().m_clsSipStack.m_iLocalSeq);
				// the key itself is kept out of the log
				Log.i("Receiver", "20140312 m_strSrtpSendKey = " + (AppSettings.m_strSrtpSendKey != null ? "<set>" : "null"));
			}
		}

	}
	
	   /**
	    * Resumes a call after reconnecting, choosing by which saved tag slots are filled. Both
	    * filled ends call 0 and clears the state. Only slot 0 or only slot 1 re-INVITEs that call.
	    */
	   public void Re_InviteCall() {
		   Log.d("Receiver","Re_InviteCall: ");

		      new AppSettings(mContext);
		      
		   if(mSipStack != null) {

	            Log.v("Receiver", "LoginSucceeded m_bLogin = " + m_bLogin + ", Re_InviteCall = "+ m_bHandoverCall);
	           String strMessage = mContext.getResources().getString(R.string.notify_loginsuccess);
	            strMessage += "(" + mSipStack.m_clsSetup.m_strUserId + ")";
	            m_bLogin = true;
	            
	            // WiFi SSID
	            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi= wm.getConnectionInfo();
				m_strSSID = wi.getSSID();
				
				if(m_bHandoverCall == true) {
					
					Log.i("Receiver", "20140530 LocalTag[0] = " + AppSettings.m_strLocalCallTag[0] + ", LocalTag[1] = " + AppSettings.m_strLocalCallTag[1]);
					Log.i("Receiver", "20140530 m_iCallState[0] = " + m_iCallState[0] + ", m_iCallState[1] = " + m_iCallState[1]);

					// Two saved calls are not resumed. This path needs m_bHandover, while the
					// slot-0 path also accepts LTE-only.
					if( AppSettings.m_strLocalCallTag[0] != null 
					    && AppSettings.m_strLocalCallTag[1] != null 
					    && !AppSettings.m_strLocalCallTag[0].equals("") 
					    && !AppSettings.m_strLocalCallTag[1].equals("") 
					    && AppSettings.m_strLocalCallTag[0].length() > 0
					    && AppSettings.m_strLocalCallTag[1].length() > 0
					    && AppSettings.m_bHandover == true
					    ) {
						Log.i("Receiver","20140530 clsCallCtr.Destroy() 1");
						 CallStateEvent( 0,  "MSG_BACK");
						
						// This is to clear the call state which was belong to before Handover
						AppSettings.m_strLocalCallTag[0] = "";
						AppSettings.m_strLocalCallTag[1] = "";
						AppSettings.m_strRemoteCallTag = "";
						AppSettings.m_iLocalSeq = 0;
				      if(mAppSetting != null )
						 mAppSetting.SetSetting();
					  else
							Log.d("Receiver","@Re_InviteCall : mAppSetting == null\n");

					} else if(AppSettings.m_strLocalCallTag[0] != null 
					   && AppSettings.m_strLocalCallTag[0].length() > 0
					   && (AppSettings.m_bHandover == true || AppSettings.m_bLTEOnly == true)) {
						
						 Log.i("Receiver","20140530 clsCallCtr.Destroy() 2");
						
						 Log.i("Receiver", "20140312 Reciever11 tag= " + AppSettings.m_strLocalCallTag[0]);

						if(Receiver.getInstance().engine() != null) {

							if(m_bStartMobileCall == false) {
								// Set before the re-INVITE is attempted, so it stays true even if
								// the attempt fails.
								m_bWiFiState = true;
								String strOldNumber = PhoneanDbAdapter.m_strOldNumber;
								
								
								Log.i("Receiver", "20140312 Reciever1 Number========== " + strOldNumber + ", Call-ID"+ AppSettings.m_strCall_Id);
								Log.i("Receiver", "Handover iLocalSeq == " + AppSettings.m_iLocalSeq);

								if(strOldNumber != null && strOldNumber.length() > 0) {
								
									if (Receiver.getInstance().engine().StartReInviteCall(0, strOldNumber, false, AppSettings.m_strLocalCallTag[0], 
																   AppSettings.m_strRemoteCallTag, AppSettings.m_iLocalSeq,
																   AppSettings.m_strCall_Id) == false) {
										// On failure the saved tags are kept, so a later call to
										// this method can retry.
										Log.e("Receiver", "Start ReInviteCall error");
									}
								} else {
									
									Log.e("Receiver", "HandOver Fail.... Have no Number");
									Log.i("Receiver","20140530 clsCallCtr.Destroy() 2-1");
									 CallStateEvent( 0,  "MSG_BACK");
									 
									// This is to clear the call state which was belong to before Handover
									AppSettings.m_strLocalCallTag[0] = "";
									AppSettings.m_strLocalCallTag[1] = "";
									AppSettings.m_strRemoteCallTag = "";
									AppSettings.m_iLocalSeq = 0;
								      if(mAppSetting != null )
										 mAppSetting.SetSetting();
									  else
											Log.d("Receiver","@Re_InviteCall2 : mAppSetting == null\n");

								}
							} else {
								// A mobile call in progress skips the re-INVITE and keeps the
								// saved state.
								Log.i("Receiver", "Re_InviteCall m_bStartMobileCall == true");
							}
						}

					} else if(AppSettings.m_strLocalCallTag[1] != null 
					  && AppSettings.m_strLocalCallTag[1].length() > 0
					   && AppSettings.m_bHandover == true) {
						Log.i("Receiver","20140530 clsCallCtr.Destroy() 3");
						
						Log.i("Receiver", "20140312 Reciever11 tag= " + AppSettings.m_strLocalCallTag[1]);

						if(Receiver.getInstance().engine() != null) {
							if(m_bStartMobileCall == false) {
							
								m_bWiFiState = true;
								String strOldNumber = PhoneanDbAdapter.m_strOldNumber;
								
								Log.i("Receiver", "20140312 Reciever1 Number========== " + strOldNumber + ", Call-ID"+ AppSettings.m_strCall_Id);
								Log.i("Receiver", "Handover iLocalSeq == " + AppSettings.m_iLocalSeq);

								if(strOldNumber != null && strOldNumber.length() > 0) {
								
									if (Receiver.getInstance().engine().StartReInviteCall(1, strOldNumber, false, AppSettings.m_strLocalCallTag[1], 
																   AppSettings.m_strRemoteCallTag, AppSettings.m_iLocalSeq,
																   AppSettings.m_strCall_Id) == false) {
										Log.e("Receiver", "Start ReInviteCall error");
	
									} 
								} else {
									Log.e("Receiver", "HandOver Fail.... Have no Number");
									Log.i("Receiver","20140530 clsCallCtr.Destroy() 3-1");

									CallStateEvent( 0,  "MSG_BACK");
									
									// This is to clear the call state which was belong to before Handover
									AppSettings.m_strLocalCallTag[0] = "";
									AppSettings.m_strLocalCallTag[1] = "";
									AppSettings.m_strRemoteCallTag = "";
									AppSettings.m_iLocalSeq = 0;
								      if(mAppSetting != null )
										 mAppSetting.SetSetting();
									  else
											Log.d("Receiver","@Re_InviteCall3 : mAppSetting == null\n");

								}
							}
						} 

					} else {
						Log.i("Receiver", "20140312 Reciever22 tag= " + AppSettings.m_strLocalCallTag );
					}
				} // end if(m_bHandoverCall == true) 
		   }
	}
	   
		public void WiFiDisconnet() {
			
			Log.d("Receiver","WiFiDisconnet: ");
			// Does nothing until the field wm has been assigned.
			if(wm != null) {
						wm.disconnect();
						Log.i("Receiver", "20151111 wm.disconnect()");

			}
		}
		
		public void socketclose( ) {
		 Log.i("Receiver", "20151215 socket close");
			
			// Only closes in handover mode without LTE-only. The transport must be non-null, and
			// names are matched exactly; any other value closes nothing.
			if((AppSettings.m_bHandover == true) && (AppSettings.m_bLTEOnly == false)) {
				if(AppSettings.m_strTransport.equals("TLS")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsTlsSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsTlsSocket.close()");
						try {
							mSipStack.m_clsSipStack.m_clsTlsSocket.close();
							// Nulling the field makes the checks above treat the socket as closed.
							// If close throws, the reference is kept.
							mSipStack.m_clsSipStack.m_clsTlsSocket = null;
						} catch (IOException e) {
							e.printStackTrace();	
						}
					}
				} else if(AppSettings.m_strTransport.equals("TCP")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsTcpSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsTcpSocket.close()");
						try {
							mSipStack.m_clsSipStack.m_clsTcpSocket.close();
							mSipStack.m_clsSipStack.m_clsTcpSocket = null;
						} catch (IOException e) {
							e.printStackTrace();	
						}
					}
				} else if(AppSettings.m_strTransport.equals("UDP")) {
					if(mSipStack != null && mSipStack.m_clsSipStack != null 	
					   && mSipStack.m_clsSipStack.m_clsUdpSocket != null) {
						Log.i("Receiver", "20150707 mSipStack.m_clsSipStack.m_clsUdpSocket.close()");
						
						mSipStack.m_clsSipStack.m_clsUdpSocket.close();
						mSipStack.m_clsSipStack.m_clsUdpSocket = null;	
					}
				} 
				
			}
		}
		
		/**
		 * Acts only if a monitor thread exists. It resets the five averaging levels to 50 and
		 * clears the flags. The thread is not interrupted; it exits at its next bWifi_Scan check,
		 * up to one 300 ms sleep later.
		 */
		public void Stop_newThrd() {
			Log.i("Receiver", "jdoe 20140806 Stop_newThrd()");

			if(newThrd != null) {

				// s_avg_lv must hold at least five entries.
				for(int i = 0; i <5; i++) 
				Receiver.getInstance().s_avg_lv[i] = 50;
				
				bWifi_Scan = false;
				m_bStartMobileCall = false;
				Log.i("Receiver", "IDLE m_bStartMobileCall 8 == false ");
				
				Log.i("Receiver", "bWifi_Scan = false; 00");
				WiFi_RSSI_Scan(false,getDefaultRSSI()); 
				return;

			}
		}
		// Wi-Fi RSSI monitoring
		public void WiFi_RSSI_Scan(boolean bEnable, final int iRssi) {
		
			// Starts a thread that polls Wi-Fi RSSI about every 300 ms and posts a message when
			// the level crosses iRssi.
			Log.i("Receiver", "public void WiFi_RSSI_Scan(" + bEnable + ")");
		
		         if(!bEnable) {
					if (newThrd != null) {	
							bWifi_Scan = false;
							Log.i("Receiver", "bWifi_Scan = false; 5");
							newThrd = null;
					}
					Log.i("Receiver", "WiFi_RSSI_Scan return;");
					return;
				}
		         
				// Dropping the reference does not stop an earlier thread; it runs until it breaks
				// out on its own.
				if ( newThrd != null) {
					newThrd = null;
				}
				
				if( connectivity == null)
				connectivity = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivity != null){
					Log.i("Receiver", "WiFi_RSSI_Scan connectivity != null");

						NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// Monitoring needs wm assigned beforehand and Wi-Fi connected, otherwise
						// no thread starts.
						if ( wm == null) {
							Log.i("Receiver", "WiFi_RSSI_Scan wm == null return");
							return;
						}
						
						if (wm != null  && wifi.isConnected()) {

							wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						  newThrd = new Thread(new Runnable() {
				 
								public void run() {
							
									while(true) {

										WifiInfo wifiInfo = wm.getConnectionInfo();
										nRSSiValue = wifiInfo.getRssi();
										// getRssi reports negative dBm, so it is negated first,
										// e.g. -70 becomes 70 before conversion.
										nRSSiValue = getWiFiRSSI(nRSSiValue*(-1));
										Log.i("Receiver", "nRSSiValue = " + nRSSiValue);
										
										try {
												Thread.sleep(300);
										} catch (InterruptedException e) {
												e.printStackTrace();
										}
										if(AppSettings.m_bUseVCC) { //VCC Mode
											
											// Call state 3 on slot 0 of an incoming call, or on
											// slot 1, counts as incoming. A level at or above
											// iRssi posts VCC_Scan once and ends the thread.
											if((!bOutgoing && m_iCallState[0] == 3) || m_iCallState[1] == 3) { // IncommingCall.
												
												if(nRSSiValue >= iRssi) { 
													Log.i("Receiver","nRSSiValue(" + nRSSiValue + ") >= iRssi("+iRssi+")");  
													sendMessage("VCC_Scan", "");
													bWifi_Scan = false;   
													Log.i("Receiver", "bWifi_Scan = false; 6");
													break;
												}
											} else { // OutGoing Call
												
												if(bOutgoing == true) {
													
													if (!AppSettings.m_bVCC_3GOnly) {
														
														if( nRSSiValue <= iRssi) {
															// There is no break here, so this message repeats
															// every cycle while the level stays at or below
															// iRssi.
															sendMessage("VCC_Scan_WiFi", "");
														}
													}
												}
											}
										}else {

											//HandOver Wi-Fi Monitering
											 if( AppSettings.m_bHandover) { 
												 if(nRSSiValue >= iRssi && Receiver.getInstance().engine() != null) {
														Log.i("Receiver", "20150609 Hold 0" + Receiver.getInstance().engine().m_bLocalHold[0] 
																+ ", Hold 1 " + Receiver.getInstance().engine().m_bLocalHold[1]
																+ ", Hold 2 " + Receiver.getInstance().engine().m_bRemoteHold[0]
																+ ", Hold 3 " + Receiver.getInstance().engine().m_bRemoteHold[1]);
													 // Handover is offered only when neither call is on
													 // local or remote hold. A held call keeps the thread
													 // polling.
													 if(!Receiver.getInstance().engine().m_bLocalHold[0] 
															&& !Receiver.getInstance().engine().m_bRemoteHold[0]
															 && !Receiver.getInstance().engine().m_bLocalHold[1] 
															&& !Receiver.getInstance().engine().m_bRemoteHold[1]) {
														 Log.i("Receiver", "nRSSiValue >= iRssi");
														 sendMessage("Handover_Scan", "");
														 bWifi_Scan = false;   
														 Log.i("Receiver", "bWifi_Scan = false; 7");
														 break;
													 } else {
														 Log.i("Receiver", "20150609 Hold 0" + Receiver.this.getState(0) 
																 					+ ", Hold 1 " + Receiver.this.getState(1));
													} 
												 }
											 }
										}
										

										// Nothing in this method sets bWifi_Scan to true, so
										// unless it is raised elsewhere the loop ends after one
										// pass.
										if(!bWifi_Scan) {
											break;
										}
									}
									newThrd = null;
								}
					  	  });
							newThrd.start();
						}
				} 
		} // end WiFi_RSSI_Scan
		
	}
