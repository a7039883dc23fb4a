/*
 * Shows the app's advanced settings as an Android preference screen, fills each entry's summary
 * and enabled state from the static fields of AppSettings, and turns user actions into network and
 * SIP stack work. onCreate inflates the layout, binds it to a private named preferences file
 * through setDefaultValues, and then attaches click handlers for the Wi-Fi whitelist, the mobile
 * data and LTE-only checkboxes, and sending the log file. While the activity is resumed, every
 * stored change goes through AppSettings.sharedPreferenceChanged and then updateSummaries, and may
 * set a sticky re-register flag. onDestroy saves the settings and, depending on that flag, either
 * asks Receiver to restart or pushes the new setup into the SIP stack. Between onCreate and
 * onDestroy, AppSettings.mPreferenceScreen points at this activity and
 * AppSettings.m_bReceiveNotify stays false.
 */
package com.pelrolix.app.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.net.SipLogSave;
import com.pelrolix.net.SipStack;

import java.io.File;

/**
 * Acts as its own preference change listener, registered in onResume, and as a dialog click
 * listener whose onClick saves and applies the settings.
 */
public class PageAdvancedSettings extends PreferenceActivity
												   implements SharedPreferences.OnSharedPreferenceChangeListener,
															  DialogInterface.OnClickListener
{
	private final static String TAG = "PageAdvancedSettings";
	/**
	 * Settings object shared through the Receiver singleton; fillString and updateSummaries read
	 * from it, onClick and onDestroy save it with SetSetting and apply it with
	 * UpdateSipStackSetup, and onSharedPreferenceChanged asks it whether a change needs
	 * re-registration.
	 */
	private AppSettings m_clsSetup;
	private String strServerIP_temp = "";
	/**
	 * Sticky flag: onSharedPreferenceChanged only ever sets it to true, so one change that needs
	 * re-registration makes onDestroy send a restart even if later changes do not.
	 */
	public boolean m_bNeedReregister = false;
	/**
	 * Assigned by setDefaultValues to the same named private preferences file the screen is bound
	 * to.
	 */
	public static SharedPreferences settings;
	/**
	 * Set in onCreate and read by the whitelist click handler to get the current Wi-Fi connection.
	 */
	public static WifiManager wifiMgr;
	public EditText mPWText;
	public AlertDialog.Builder Settings_PW;
	/**
	 * Held as a field rather than a local because the mobile data handler and ProgDialog also
	 * check or uncheck it; assigned in onCreate.
	 */
	public CheckBoxPreference lteonly = null;
	public ViewGroup parentViewGroup;
	
	/**
	 * Folder under external storage where the log file named by SipLogSave is expected; the send
	 * handler joins the two into a file URI.
	 */
	private static final String DATASUBDIRECTORY = "iPECS_Communicator/Log";

	// Reloads the settings screen when a profile is chosen
	private DialogInterface.OnClickListener profileOnClick = new DialogInterface.OnClickListener()
	{
		// Runs setDefaultValues, which already reloads the layout and refreshes summaries, then
		// sets the title and reloads and refreshes a second time, so the screen ends bound to the
		// named file with current summaries.
		public void onClick(DialogInterface dialog, int whichItem)
		{
			Log.v(TAG, "onClick() 2");
			setDefaultValues();
			setSettingsTitle();
			reload();
			updateSummaries();
		}
	};

	private DialogInterface.OnClickListener deleteOkButtonClick = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton)
		{
		}
	};

// implement override ----------------------------------------------------- ▽
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		// Must run before setDefaultValues, which calls getPreferenceScreen() and needs an
		// inflated screen to work on.
		addPreferencesFromResource(R.layout.preferences);
		// Fetched before setDefaultValues because updateSummaries, which that call runs, reads
		// m_clsSetup.
		m_clsSetup = Receiver.getInstance().getAppSetting(this);
		setDefaultValues();
		setSettingsTitle();
		
		// Kept false while this screen is open; onDestroy sets it back to true and clears
		// mPreferenceScreen.
		AppSettings.m_bReceiveNotify = false;
		AppSettings.mPreferenceScreen = this;

		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
// WiFi ---------------------------------------------------------------- ▽
		
		final PreferenceScreen addWhiteList = (PreferenceScreen)findPreference("addWhiteList");
		// These lookups run after setDefaultValues has reloaded the layout, so the listeners below
		// go onto the preference objects now on screen.
		final EditTextPreference WhiteList1 = (EditTextPreference)findPreference("WhiteList1");
		final EditTextPreference WhiteList2 = (EditTextPreference)findPreference("WhiteList2");
		final EditTextPreference WhiteList3 = (EditTextPreference)findPreference("WhiteList3");
		final EditTextPreference WhiteList4 = (EditTextPreference)findPreference("WhiteList4");
		final EditTextPreference WhiteList5 = (EditTextPreference)findPreference("WhiteList5");
		
		lteonly = (CheckBoxPreference)findPreference("LTEOnly");
		
		final CheckBoxPreference cb_UseMobile = (CheckBoxPreference)findPreference("use_mobile");
		
		final PreferenceScreen sendLogFile = (PreferenceScreen)findPreference("send_logfile");
		
		// Scratch copy of the five whitelist entries, refilled from the preferences at the start
		// of every click so it never carries values over from an earlier click.
		final String str_gettWhiteListText[] = new String [5];
		new ProgressDialog(this);
		
// Add the connected SSID to the first empty white list entry ------------------------ ▽
		addWhiteList.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener()
		{
			// Adds the SSID of the connected Wi-Fi network into the first empty of the five
			// whitelist slots. Wi-Fi must be enabled and associated; otherwise a toast asks the
			// user to check the Wi-Fi state. An SSID already in any slot shows a toast instead of
			// being added, and when all five slots hold text nothing is written and no message
			// appears.
			public boolean onPreferenceClick(Preference preference)
			{
					str_gettWhiteListText[0] = WhiteList1.getText();
					str_gettWhiteListText[1] = WhiteList2.getText();
					str_gettWhiteListText[2] = WhiteList3.getText();
					str_gettWhiteListText[3] = WhiteList4.getText();
					str_gettWhiteListText[4] = WhiteList5.getText();
					
					int iSameCount = 0;
					
					String getSSID = new String();
					
					Log.d(TAG, "addWhiteList : isWifiEnabled: " + wifiMgr.isWifiEnabled());
					if(wifiMgr.isWifiEnabled())
					{
						getSSID = wifiMgr.getConnectionInfo().getSSID();
						
						// A network id of -1 means the device is not associated with any network,
						// even when Wi-Fi is on.
						if(getSSID != null && wifiMgr.getConnectionInfo().getNetworkId() != -1)
						{
							// Android reports a readable SSID wrapped in double quotes; removing
							// them lets it match the plain text in the entries, so "Office" with
							// its quotes becomes Office.
							getSSID = getSSID.replaceAll("\"", "");
							for(int i = 0; i<5; i++)
							{
								// An empty SSID never counts as a duplicate, so empty slots cannot
								// block the add.
								if(getSSID.equals(str_gettWhiteListText[i]) && !getSSID.equals("") )
									iSameCount++;
							}
							if(iSameCount>0)
							{
								Receiver.getInstance().displayToast(R.string.alreadyaddList, Toast.LENGTH_SHORT);
							}	
							else
							{	
								// Slots are tried in order one to five and only the first empty
								// one is filled; with slots one and two taken, the SSID goes into
								// slot three.
								if(WhiteList1.getText().equals(""))
								{
									// setText stores the value in the preferences file, which
									// while the activity is resumed triggers
									// onSharedPreferenceChanged and so refreshes the summaries and
									// the plus or minus titles; the array copy keeps the scratch
									// data in step.
									WhiteList1.setText(getSSID);
									str_gettWhiteListText[0] = getSSID;
								}
								else if(WhiteList2.getText().equals(""))
								{
									WhiteList2.setText(getSSID);
									str_gettWhiteListText[1] = getSSID;
								}
								else if(WhiteList3.getText().equals(""))
								{
									WhiteList3.setText(getSSID);
									str_gettWhiteListText[2] = getSSID;
								}
								else if(WhiteList4.getText().equals(""))
								{
									WhiteList4.setText(getSSID);
									str_gettWhiteListText[3] = getSSID;
								}
								else if(WhiteList5.getText().equals(""))
								{
									WhiteList5.setText(getSSID);
									str_gettWhiteListText[4] = getSSID;
								}
							}	
						} else {
							Receiver.getInstance().displayToast(R.string.CheckedWiFiState, Toast.LENGTH_SHORT);
						}
					} else {
						Receiver.getInstance().displayToast(R.string.CheckedWiFiState, Toast.LENGTH_SHORT);
					}
					
					Log.i(TAG, "20140228 getSSID == " + getSSID);
					
					return false;
			}
		});
		
		cb_UseMobile.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener()
		{
			// A checkbox stores its new state before this listener runs, so bUseMobile is the
			// value after the click. Turning mobile on with handover enabled probes whether a
			// mobile connection can be brought up; turning it on without handover, or turning it
			// off, stops any forced mobile connection. Turning it off also clears LTE-only, which
			// the LTE-only handler refuses without mobile use.
			public boolean onPreferenceClick(Preference preference)
			{
				boolean result = false;
				boolean bHandover = preference.getSharedPreferences().getBoolean("Use_Handover", false);
				boolean bLTEOnly = preference.getSharedPreferences().getBoolean("LTEOnly", false);
				boolean bUseMobile = preference.getSharedPreferences().getBoolean("use_mobile", false);
				Log.d(TAG, "cb_UseMobile : bHandover: " + bHandover);
				Log.d(TAG, "cb_UseMobile : bLTEOnly: " + bLTEOnly);
				Log.d(TAG, "cb_UseMobile : bUseMobile: " + bUseMobile);
				
				if(bUseMobile)
				{
					if(bHandover)
					{
						// Without a ConnectivityManager no probe is possible; the box is left
						// checked and false is returned.
						if(Receiver.getInstance().connectivity == null )
						{
							Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
							
							return result;
						}
						else
						{
							// a ready SIM is needed for a mobile connection
							TelephonyManager telmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
							// Without a ready SIM the box is unchecked again; setChecked stores
							// the change, which also reaches onSharedPreferenceChanged.
							if( telmanager.getSimState() != telmanager.SIM_STATE_READY )
							{
								Receiver.getInstance().displayToast(R.string.HaveNoUSIM, Toast.LENGTH_SHORT);
								cb_UseMobile.setChecked(false);
								
								return result;
							}
							
							NetworkInfo.State state = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE_HIPRI).getState();
							NetworkInfo.State state2 = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE).getState();
							
							Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + state + ", state2 = " + state2);
							// If either the high-priority or the normal mobile network is already
							// connected or connecting, the checked state is kept with no probe.
							if(state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0 || 
									state2.compareTo(State.CONNECTED) == 0 || state2.compareTo(State.CONNECTING) == 0)
							{
								
								return true;
							}
							
							if(Receiver.getInstance().connectivity == null )
							{
								
								return result;
							}
							else
							{								
								Log.i(TAG, "20151111 start forceMobileConnectionForAddress 0");
								
								// Probe sequence: ask Receiver to force a mobile connection, read
								// both mobile states again, keep the box checked only if one of
								// them is now CONNECTED (CONNECTING alone is not enough here),
								// then stop the forced connection whatever the outcome.
								boolean bResult = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "start");
								
								state = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE_HIPRI).getState();
								state2 = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE).getState();
								
								Log.d(TAG, "20151218 TYPE_MOBILE_HIPRI network state: " + state + ", state2 = " + state2);
								if( (state.compareTo(State.CONNECTED) == 0) || (state2.compareTo(State.CONNECTED) == 0))
								{
									cb_UseMobile.setChecked(true);
								} else {
									
									Receiver.getInstance().displayToast(R.string.MobileUseWarning, Toast.LENGTH_SHORT);
									cb_UseMobile.setChecked(false);
								}
								Log.i(TAG, "20151110 stop forceMobileConnectionForAddress 0");
								boolean bMobile = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "stop");
							}
						}
						
					} else {
						
						Log.i(TAG, "20151110 stop forceMobileConnectionForAddress 1");
						// Mobile on without handover: no probe is made and any forced mobile
						// connection is stopped.
						boolean bMobile = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "stop");
					}
					
				} else {
					Log.i(TAG, "20151218 stop forceMobileConnectionForAddress 2");
					boolean bMobile = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "stop");
					if(bLTEOnly)
					{
						lteonly.setChecked(false);
					}	
				}	
				
				return true;
			}
		});
// LTE Connection Start -----------------------------------------------------------------------
		lteonly.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener()
		{
			// Turning LTE-only on needs a ConnectivityManager, mobile use already checked, and a
			// ready SIM; a missing condition returns early, with a toast and an unchecked box for
			// the last two. With those met and a SIP stack whose setup has a local IP, a forced
			// mobile connection is started and, unlike the mobile data probe, left running when it
			// succeeds; a failed start unchecks the box with a warning. Turning LTE-only off stops
			// the forced connection.
			public boolean onPreferenceClick(Preference preference)
			{
				boolean result = false;
				Log.i(TAG, "20150713 dialog show");
				boolean bLteonly = preference.getSharedPreferences().getBoolean("LTEOnly", false);
				boolean bUseMobile = preference.getSharedPreferences().getBoolean("use_mobile", false);
				Log.d(TAG, "lteonly : bLteonly: " + bLteonly);
				Log.d(TAG, "lteonly : bUseMobile: " + bUseMobile);
				
				if(bLteonly)
				{
					if(Receiver.getInstance().connectivity == null )
					{
						Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
						
						return result;
					}
					else
					{
						// The mobile-use check comes before the SIM check, so with both missing
						// only the mobile-use warning appears.
						if( !bUseMobile )
						{
							Receiver.getInstance().displayToast(R.string.UseMobileWarning, Toast.LENGTH_SHORT);		
							lteonly.setChecked(false);
							
							return result;
						}
						NetworkInfo.State state = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE_HIPRI).getState();
						NetworkInfo.State state2 = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE).getState();
						Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + state + ", state2 = " + state2);
						
						if(state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0)
						{
						}
						
						// a ready SIM is needed for a mobile connection
						TelephonyManager telmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if( telmanager.getSimState() != telmanager.SIM_STATE_READY )
						{
							Receiver.getInstance().displayToast(R.string.HaveNoUSIM, Toast.LENGTH_SHORT);		
							lteonly.setChecked(false);
							
							return result;
						}
						
						// If the SIP stack or its local IP is not yet available, nothing is
						// started and the box stays checked as the user left it.
						if(Receiver.getInstance() != null && Receiver.getInstance().connectivity != null && Receiver.getInstance().mSipStack != null && Receiver.getInstance().mSipStack.m_clsSetup.m_strLocalIp != null)
						{	
							
							Log.i(TAG, "20151111 start forceMobileConnectionForAddress 1");
							
							boolean bResult = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "start");
							
							Log.i(TAG, "20150709 forceMobileConnectionForAddress = " + bResult);
							
							// The box follows the boolean returned by
							// forceMobileConnectionForAddress rather than a fresh read of the
							// network state.
							if(bResult)
							{
								lteonly.setChecked(true);
								
							} else {
								Receiver.getInstance().displayToast(R.string.LTEOnlywarning, Toast.LENGTH_SHORT);
								lteonly.setChecked(false);
							}
						}
					}
				}
				else
				{
					Log.i(TAG, "20151110 stop forceMobileConnectionForAddress 4");
					boolean bMobile = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "stop");
				}
				
				return true;
			}
		});
		
// Log File Send -----------------------------------------------------------------------
		sendLogFile.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener()
		{
			// Offers the saved SIP log for sending through any app that handles ACTION_SEND. The
			// file name comes from SipLogSave; a null or empty name means no log has been saved
			// yet, and a long toast asks the user to save one first.
			public boolean onPreferenceClick(Preference preference)
			{				
				SipLogSave logfile = new SipLogSave();
				
				String strFileName = logfile.getFileName();
				Log.i(TAG, "sendLogFile : filename = "+ strFileName);
				
				if(strFileName != null && !strFileName.equals("")) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("plain/text");
					
					// A single empty recipient goes into EXTRA_EMAIL so the receiving app opens
					// with the address left for the user to fill in.
					String[] tos = { "" };
					i.putExtra(Intent.EXTRA_EMAIL, tos);
					File dir = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
					Log.i(TAG, "file://"+dir.getPath()+"/"+strFileName);
					// The attachment URI is built by joining the external storage path,
					// DATASUBDIRECTORY and the name from SipLogSave with slashes after the file
					// scheme.
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+dir.getPath()+"/"+strFileName));
					
					startActivity(i);
				} else {
					Receiver.getInstance().displayToast(R.string.first_save_log, Toast.LENGTH_LONG);
				}	
				return false;
			}
		});
	}	

	/**
	 * Drops the current preference hierarchy and inflates the layout again, so the new preference
	 * objects read from whatever file name and mode the manager now has. Each call makes fresh
	 * objects; listeners attached to earlier ones, such as those set in onCreate, do not carry
	 * over.
	 */
	void reload()
	{
		Log.d(TAG, "reload: ");
		setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.preferences);
	}

	/**
	 * Points the preference manager at a private named preferences file, keeps a handle to that
	 * file in the static settings field, and reloads so the inflated entries pick up their values
	 * from it before updateSummaries fills in the summaries.
	 */
	public void setDefaultValues()
	{	
		Log.d(TAG, "setDefaultValues: ");
		settings = getSharedPreferences("com.phonean.app_preferences", 0);
		
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesName("com.phonean.app_preferences");
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		reload();
		updateSummaries();
	}

	/**
	 * Shows the user id in the title through a format string when one is set, and the plain
	 * settings title when it is empty.
	 */
	private void setSettingsTitle()
	{
		Log.d(TAG, "setSettingsTitle: ");
		if(!AppSettings.m_strUserId.equals(""))
		{
			setTitle(getString(R.string.settings_profile_title, AppSettings.m_strUserId));
		}
		else
		{
			setTitle(getString(R.string.settings_title));
		}
	}

	/**
	 * Shows the display label for a list setting. The stored value of pref, or def when none is
	 * stored, is looked up in the value array val, and the entry at the same index of the parallel
	 * array disp becomes the summary; if the value is third in val, the third label of disp is
	 * shown. When no entry matches, the summary is left as it was.
	 */
	void fillString(String pref, String def, int val, int disp)
	{
		Log.d(TAG, "fillString: "+"pref="+pref+", def="+def+", val="+val+", disp="+disp);
		int i;

		// The arrays are fetched from resources again on each pass; val and disp are used as
		// parallel arrays, so disp needs at least as many entries as val.
		for(i=0; i<getResources().getStringArray(val).length; ++i)
		{
			if (m_clsSetup.getString(pref, def).equals(getResources().getStringArray(val)[i]))
			{
				getPreferenceScreen().findPreference(pref).setSummary(getResources().getStringArray(disp)[i]);
				Log.v(TAG, "fillString(" + pref + ", " + def + ", " +
						   m_clsSetup.getString(pref, def) + ", " + getResources().getStringArray(disp)[i] + ")");
				break;
			}
		}
	}

	/**
	 * Rebuilds every summary and enabled state from the static AppSettings fields and from
	 * m_clsSetup. It runs after each reload and after every stored change; where a branch below
	 * sets only some entries, the others keep whatever state an earlier pass or the layout gave
	 * them.
	 */
	public void updateSummaries()
	{
		Log.d(TAG, "updateSummaries: ");
		getPreferenceScreen().findPreference("AuthId").setSummary(AppSettings.m_strAuthId);
	    StringBuffer strPassword = new StringBuffer(); 
        int i;
        // The password is shown as one asterisk per character, so a six-character password
        // displays as six asterisks.
        for(i=0; i<AppSettings.m_strUserPassWord.length(); i++)
        {
            strPassword.append("*");
        }
		getPreferenceScreen().findPreference("UserPassWord").setSummary(strPassword.toString());
		// The ten server address slots, indexes 0 to 9, map in order to the main server, the
		// backup server and sub servers one to eight.
		getPreferenceScreen().findPreference("SipServerIp").setSummary(AppSettings.m_strServerAddress[0]);
		getPreferenceScreen().findPreference("SipServerIp_Backup").setSummary(AppSettings.m_strServerAddress[1]);
		getPreferenceScreen().findPreference("SipServerIp_Sub1").setSummary(AppSettings.m_strServerAddress[2]);			
		getPreferenceScreen().findPreference("SipServerIp_Sub2").setSummary(AppSettings.m_strServerAddress[3]);
		getPreferenceScreen().findPreference("SipServerIp_Sub3").setSummary(AppSettings.m_strServerAddress[4]);
		getPreferenceScreen().findPreference("SipServerIp_Sub4").setSummary(AppSettings.m_strServerAddress[5]);
		getPreferenceScreen().findPreference("SipServerIp_Sub5").setSummary(AppSettings.m_strServerAddress[6]);			
		getPreferenceScreen().findPreference("SipServerIp_Sub6").setSummary(AppSettings.m_strServerAddress[7]);
		getPreferenceScreen().findPreference("SipServerIp_Sub7").setSummary(AppSettings.m_strServerAddress[8]);
		getPreferenceScreen().findPreference("SipServerIp_Sub8").setSummary(AppSettings.m_strServerAddress[9]);
		// If the stored port equals the custom-port label, or a custom port value exists and its
		// flag is set, the custom port entry is enabled and shown; otherwise it is disabled and
		// the standard port is shown. The stored port is read from AppSettings.mSettings with 5060
		// as the fallback.
		if( (AppSettings.mSettings.getString("SipServerPort", "5060")).equals(getString(R.string.customport)) )
		{
			Log.i(TAG, "born m_strCustomerSipServerPort 3 " + m_clsSetup.m_strCustomerSipServerPort);
			getPreferenceScreen().findPreference("CustomerSipServerPort").setEnabled(true);
			getPreferenceScreen().findPreference("SipServerPort").setSummary(getString(R.string.customport));
			getPreferenceScreen().findPreference("CustomerSipServerPort").setSummary(m_clsSetup.m_strCustomerSipServerPort);
		}
		else
		{
			if( (m_clsSetup.m_strCustomerSipServerPort != null) && 
					(m_clsSetup.m_strCustomerSipServerPort.length() > 0) &&
					(AppSettings.m_bCustmoerSipServerPort == true))
			{
				Log.i(TAG, "20140513 CustomPort");
				getPreferenceScreen().findPreference("CustomerSipServerPort").setEnabled(true);
				getPreferenceScreen().findPreference("CustomerSipServerPort").setSummary(m_clsSetup.m_strCustomerSipServerPort);
				getPreferenceScreen().findPreference("SipServerPort").setSummary(getString(R.string.customport));
			}
			else
			{
				Log.i(TAG, "20140513 Not CustomPort");
				getPreferenceScreen().findPreference("CustomerSipServerPort").setEnabled(false);
				getPreferenceScreen().findPreference("SipServerPort").setSummary(AppSettings.m_strSipServerPort);
				getPreferenceScreen().findPreference("CustomerSipServerPort").setSummary(getString(R.string.customport));
			}
		}
		getPreferenceScreen().findPreference("UserId").setSummary(AppSettings.m_strUserId);
		getPreferenceScreen().findPreference("DisplayName").setSummary(m_clsSetup.m_strDisplayName);
		getPreferenceScreen().findPreference("SRTP").setEnabled(true);
		getPreferenceScreen().findPreference("Transport").setSummary(AppSettings.m_strTransport);
		
		// SRTP and TLS go through fillString to turn stored codes into their display labels.
		fillString("SRTP", "None", R.array.srtp_values, R.array.srtp_display_values);
		fillString("TLS", "AES_ECC", R.array.settings_tlsvalues, R.array.settings_tlsitems);
		getPreferenceScreen().findPreference("dn_voice_message").setSummary(AppSettings.m_strVoiceMessage);
		
		// Preferred type
		if( AppSettings.m_bUsePreferredType == true )
		{
			getPreferenceScreen().findPreference("PreferredType").setEnabled(true);
		}
		else
		{
			getPreferenceScreen().findPreference("PreferredType").setEnabled(false);
		}
		fillString("PreferredType", "E_GeneralCall_Only", R.array.preferredtype_values, R.array.preferredtype_display_values);
		
		// Integrated dial type
		fillString("IntegratedDialType", "E_IntegratedDial_Sip", R.array.IntegratedDialtype_values, R.array.IntegratedDialtype_display_values);
		// The four dial-type checks run one after another, so when several flags are true the last
		// one wins; SIP, checked last, disables all four dependent entries. With the integrated
		// dial type enabled but no flag set, those entries keep their previous states.
		if(AppSettings.m_bUseIntegratedDialType == true)
		{	
			getPreferenceScreen().findPreference("IntegratedDialType").setEnabled(true);
			if(AppSettings.m_bUseCallBack == true)
			{
				getPreferenceScreen().findPreference("callback_sourcenum").setEnabled(true);
				getPreferenceScreen().findPreference("callthrough_servercallnum").setEnabled(false);
				getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setEnabled(false);
				getPreferenceScreen().findPreference("VCC_3GOnly").setEnabled(false);
			}
			if(AppSettings.m_bUseCallThrough == true)
			{
				getPreferenceScreen().findPreference("callback_sourcenum").setEnabled(false);
				getPreferenceScreen().findPreference("callthrough_servercallnum").setEnabled(true);
				getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setEnabled(false);
				getPreferenceScreen().findPreference("VCC_3GOnly").setEnabled(false);
			}
			if(AppSettings.m_bUseVCC == true)
			{
				// VCC enables the call-through number and both VCC entries but leaves the
				// call-back number disabled.
				getPreferenceScreen().findPreference("callback_sourcenum").setEnabled(false);
				getPreferenceScreen().findPreference("callthrough_servercallnum").setEnabled(true);
				getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setEnabled(true);
				getPreferenceScreen().findPreference("VCC_3GOnly").setEnabled(true);
			}
			if(AppSettings.m_bUseSIP == true)
			{
				getPreferenceScreen().findPreference("callback_sourcenum").setEnabled(false);
				getPreferenceScreen().findPreference("callthrough_servercallnum").setEnabled(false);
				getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setEnabled(false);
				getPreferenceScreen().findPreference("VCC_3GOnly").setEnabled(false);
			}
		}
		else
		{
			getPreferenceScreen().findPreference("IntegratedDialType").setEnabled(false);
			
			getPreferenceScreen().findPreference("callback_sourcenum").setEnabled(false);
			getPreferenceScreen().findPreference("callthrough_servercallnum").setEnabled(false);
			getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setEnabled(false);
			getPreferenceScreen().findPreference("VCC_3GOnly").setEnabled(false);
		}
		
		// Wi-Fi WhiteList -------------------------------
		if(AppSettings.m_bUseWLAN == true)
		{
			getPreferenceScreen().findPreference("WhiteList").setEnabled(true);
		}	
		else
		{	
			getPreferenceScreen().findPreference("WhiteList").setEnabled(false);
		}	
		if(AppSettings.m_bUseMobile == true)
		{
			getPreferenceScreen().findPreference("use_mobile_alert").setEnabled(true);
		}	
		else
			getPreferenceScreen().findPreference("use_mobile_alert").setEnabled(false);
		if(AppSettings.m_bUseWhiteList == true)
		{	
			getPreferenceScreen().findPreference("addWhiteList").setEnabled(true);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[0]).setEnabled(true);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[1]).setEnabled(true);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[2]).setEnabled(true);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[3]).setEnabled(true);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[4]).setEnabled(true);							
		}
		else
		{	
			getPreferenceScreen().findPreference("addWhiteList").setEnabled(false);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[0]).setEnabled(false);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[1]).setEnabled(false);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[2]).setEnabled(false);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[3]).setEnabled(false);
			getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[4]).setEnabled(false);
		}
		
		getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[0]).setSummary(AppSettings.m_strWifiWhiteList[0]);
		getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[1]).setSummary(AppSettings.m_strWifiWhiteList[1]);
		getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[2]).setSummary(AppSettings.m_strWifiWhiteList[2]);
		getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[3]).setSummary(AppSettings.m_strWifiWhiteList[3]);
		getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[4]).setSummary(AppSettings.m_strWifiWhiteList[4]);
		
		// Slot titles mark the action available: plus for an empty slot, minus for one already
		// holding an SSID.
		for(i = 0; i<5; i++)
		{
			if(AppSettings.m_strWifiWhiteList[i].equals(""))
			{
				getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[i]).setTitle("+");
			} else {
				getPreferenceScreen().findPreference(AppSettings.STRWifiWhiteListKey[i]).setTitle("-");
			}	
		}	
		
		// Call back source number
		getPreferenceScreen().findPreference("callback_sourcenum").setSummary(AppSettings.m_strSourceNum);
		
		// Call through server number
		getPreferenceScreen().findPreference("callthrough_servercallnum").setSummary(AppSettings.m_strCallThroughServerNum);
		
		// VCC Setting
		if(!AppSettings.m_strVCC_WiFiRSSI.equals(""))
		{
			// The RSSI is shown with a minus sign put in front, so a stored 75 shows as -75(dbm);
			// an empty value shows -70(dbm).
			Log.i(TAG, "born m_strVCC_WiFiRSSI = " + AppSettings.m_strVCC_WiFiRSSI);
			getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setSummary("-" + AppSettings.m_strVCC_WiFiRSSI + "(dbm)");
		} else {
			getPreferenceScreen().findPreference("VCC_WiFi_RSSI").setSummary("-70(dbm)");
		}
		
		getPreferenceScreen().findPreference(AppSettings.STRCall_B_TKey).setSummary(AppSettings.m_strCall_b_tServer);

		// Access Code Summary
		getPreferenceScreen().findPreference("setAccess_Code0").setSummary(AppSettings.m_strAccessCode0);
		getPreferenceScreen().findPreference("setPrefix_Code0").setSummary(m_clsSetup.m_strPrefixCode0);
		getPreferenceScreen().findPreference("setPrefix_Code1").setSummary(m_clsSetup.m_strPrefixCode1);
		getPreferenceScreen().findPreference("setPrefix_Code2").setSummary(m_clsSetup.m_strPrefixCode2);
		getPreferenceScreen().findPreference("setPrefix_Code3").setSummary(m_clsSetup.m_strPrefixCode3);
		getPreferenceScreen().findPreference("setPrefix_Code4").setSummary(m_clsSetup.m_strPrefixCode4);
		getPreferenceScreen().findPreference("setPrefix_Code5").setSummary(m_clsSetup.m_strPrefixCode5);
		getPreferenceScreen().findPreference("setPrefix_Code6").setSummary(m_clsSetup.m_strPrefixCode6);
		getPreferenceScreen().findPreference("setPrefix_Code7").setSummary(m_clsSetup.m_strPrefixCode7);
		getPreferenceScreen().findPreference("setPrefix_Code8").setSummary(m_clsSetup.m_strPrefixCode8);
		getPreferenceScreen().findPreference("setPrefix_Code9").setSummary(m_clsSetup.m_strPrefixCode9);

		// Prefix codes are editable only when access code 0 has at least one character.
		if(AppSettings.m_strAccessCode0.length() > 0)
		{
			getPreferenceScreen().findPreference("setPrefix_Code0").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code1").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code2").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code3").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code4").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code5").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code6").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code7").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code8").setEnabled(true);
			getPreferenceScreen().findPreference("setPrefix_Code9").setEnabled(true);
		}
		else
		{
			getPreferenceScreen().findPreference("setPrefix_Code0").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code1").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code2").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code3").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code4").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code5").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code6").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code7").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code8").setEnabled(false);
			getPreferenceScreen().findPreference("setPrefix_Code9").setEnabled(false);
		}
		
		if(AppSettings.m_bNotifySMSRecv == true)
		{
			getPreferenceScreen().findPreference("notifysound_smsrecv").setEnabled(true);
		}	
		else
		{	
			getPreferenceScreen().findPreference("notifysound_smsrecv").setEnabled(false);
		}	
		
		getPreferenceScreen().findPreference("UseProvisioning").setEnabled(true);
		getPreferenceScreen().findPreference("PorvisioningServer").setEnabled(true);
		
		// The TLS option is enabled only while the transport is TLS, compared without regard to
		// case.
		if(AppSettings.m_strTransport.equalsIgnoreCase("TLS") == true)
		{
			getPreferenceScreen().findPreference("TLS").setEnabled(true);
		}	
		else
		{	
			getPreferenceScreen().findPreference("TLS").setEnabled(false);
		}
		
		// With provisioning in use, the summary reports success or failure from the static
		// SipStack.m_bProvisioning flag; with it off, the summary is blank.
		if(AppSettings.m_bUseProvisioning == true)
		{
			SipStack mSipStack  = Receiver.getInstance().mSipStack; 
			if(SipStack.m_bProvisioning)
			{
				getPreferenceScreen().findPreference("UseProvisioning").setSummary(getString(R.string.SucceededProvisioning));
			}	
			else
				getPreferenceScreen().findPreference("UseProvisioning").setSummary(getString(R.string.FailProvisioning));
		} else {
			getPreferenceScreen().findPreference("UseProvisioning").setSummary(""); 
		}	
		
		getPreferenceScreen().findPreference("PorvisioningServer").setSummary(AppSettings.m_strProvisioningServer);
		
		// Do-not-disturb and call forwarding exclude each other: DND disables the forward type and
		// number, and a forward type above zero disables DND. The forward-type block runs second,
		// so it decides the number entry's enabled state.
		if(AppSettings.m_bDoNotDisturb)
		{
			getPreferenceScreen().findPreference("CallForwardType").setEnabled(false);
			getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(false);
			
		}else{
			getPreferenceScreen().findPreference("CallForwardType").setEnabled(true);
			getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(true);
		}
		fillString("CallForwardType", "None", R.array.callforwardtype_values, R.array.callforwardtype_display_values);
		if(AppSettings.m_eCallForwardType.getType() > 0)
		{
			getPreferenceScreen().findPreference("DoNotDisturb").setEnabled(false);
			getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(true);
		}
		else{
			getPreferenceScreen().findPreference("DoNotDisturb").setEnabled(true);
			getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(false);
			getPreferenceScreen().findPreference("CallForwardNumber").setSummary("");
			EditPhoneNumberPreference phonenumberPreference = (EditPhoneNumberPreference) getPreferenceScreen().findPreference("CallForwardNumber");
		}
		
		// The forward number summary is set here in every case, replacing the blank set just
		// above.
		getPreferenceScreen().findPreference("CallForwardNumber").setSummary(AppSettings.m_strCallForwardNumber);
	
		if(AppSettings.m_bVadEnable == true)
		{
			getPreferenceScreen().findPreference("VadMode").setEnabled(true);
			getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(true);
		}	
		else
		{	
			getPreferenceScreen().findPreference("VadMode").setEnabled(false);
			getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(false);
		}	
		getPreferenceScreen().findPreference("VadMode").setSummary(String.valueOf(AppSettings.m_iVadMode));
		
		if(AppSettings.m_bNsEnable == true)
			getPreferenceScreen().findPreference("NsMode").setEnabled(true); 
		else
			getPreferenceScreen().findPreference("NsMode").setEnabled(false);
		
		getPreferenceScreen().findPreference("NsMode").setSummary(String.valueOf(AppSettings.m_iNsMode));
		
		if(AppSettings.m_bAgcEnable == true)
			getPreferenceScreen().findPreference("AgcMode").setEnabled(true);
		else
			getPreferenceScreen().findPreference("AgcMode").setEnabled(false);
		
		getPreferenceScreen().findPreference("AgcMode").setSummary(String.valueOf(AppSettings.m_iAgcMode));
		
		if(AppSettings.m_bEcEnable == true)
		{
			getPreferenceScreen().findPreference("EcMode").setEnabled(true);
			getPreferenceScreen().findPreference("EcAesMode").setEnabled(true);
			getPreferenceScreen().findPreference("EcAesAttn").setEnabled(true);
		}	
		else
		{	
			getPreferenceScreen().findPreference("EcMode").setEnabled(false);
			getPreferenceScreen().findPreference("EcAesMode").setEnabled(false);
			getPreferenceScreen().findPreference("EcAesAttn").setEnabled(false);
		}	
		getPreferenceScreen().findPreference("VolumeScaling").setSummary(String.valueOf(AppSettings.m_fVolumeScaling));
		getPreferenceScreen().findPreference("EcMode").setSummary(String.valueOf(AppSettings.m_iEcMode));
		getPreferenceScreen().findPreference("EcAesMode").setSummary(String.valueOf(AppSettings.m_iEcAesMode));
		getPreferenceScreen().findPreference("EcAesAttn").setSummary(String.valueOf(AppSettings.m_iEcAesAttn));
		getPreferenceScreen().findPreference("AECMMode").setSummary(String.valueOf(AppSettings.m_iAECMMode));	
		
		getPreferenceScreen().findPreference("ScreenMaxCallLog").setSummary(String.valueOf(AppSettings.m_iScreenMaxCallLog));
		getPreferenceScreen().findPreference("ScreenMaxContacts").setSummary(String.valueOf(AppSettings.m_iScreenMaxContacts));
		getPreferenceScreen().findPreference("ScreenMaxSMSBox").setSummary(String.valueOf(AppSettings.m_iScreenMaxSMSBox));
		
		fillString("DtmfType", "E_INFO", R.array.dtmftype_values, R.array.dtmftype_display_values);
		fillString("EarpieceGain", "102", R.array.eargain_values, R.array.eargain_display_values);
		// the IM-A830K uses a lower default microphone gain
		if(Build.MODEL.equalsIgnoreCase("IM-A830K"))
			fillString("MicrophoneGain", "51", R.array.eargain_values, R.array.eargain_display_values);
		else
			fillString("MicrophoneGain", "204", R.array.eargain_values, R.array.eargain_display_values);
		fillString("HeadsetGain", "102", R.array.eargain_values, R.array.eargain_display_values);
		fillString("HeadsetMic", "102", R.array.eargain_values, R.array.eargain_display_values);
		fillString("CodecSeq", "18", R.array.codecseq_values, R.array.codecseq_display_values);

		// IPv6 address is shown on a second line
		if((AppSettings.m_strAddress_IPv6 != null) && (AppSettings.m_strAddress_IPv6.length() > 1))
		{
			// The IPv6 address goes on a second line after the local address, but only when it is
			// longer than one character.
			getPreferenceScreen().findPreference("LocalIPAddress").setSummary(m_clsSetup.getLocalIpAddress() +
				String.valueOf(new StringBuilder("\n").append(AppSettings.m_strAddress_IPv6)));
		} else {
			getPreferenceScreen().findPreference("LocalIPAddress").setSummary(String.valueOf(m_clsSetup.getLocalIpAddress()));
		} 

		getPreferenceScreen().findPreference(AppSettings.STRWiFiMacAddressKey).setSummary(String.valueOf(AppSettings.m_strWiFiMac));
		
		// The server model name is shown only when the stack, its setup and the server info all
		// exist; otherwise the summary keeps its previous text.
		if((Receiver.getInstance().mSipStack != null) && (Receiver.getInstance().mSipStack.m_clsSetup != null) && (Receiver.getInstance().mSipStack.m_clsSetup.m_clsServerInfo != null))
		{
			PreferenceScreen serverInfoScreen = (PreferenceScreen)getPreferenceScreen().findPreference("ServerInfo");
			serverInfoScreen.setSummary(Receiver.getInstance().mSipStack.m_clsSetup.m_clsServerInfo.m_strModelName);
		}
		getPreferenceScreen().findPreference(AppSettings.STRUsimInfoKey).setSummary(String.valueOf(AppSettings.m_strPhoneNumber[0]));
		
		if(AppSettings.m_bUseLockPreference)
          {
          	 getPreferenceScreen().findPreference("PrefLockPWD").setEnabled(true);	
          }
          else
          {
          	getPreferenceScreen().findPreference("PrefLockPWD").setEnabled(false);
          }
		
		// This summary is replaced below by an asterisk mask of the same length, so the password
		// itself does not stay on screen.
		getPreferenceScreen().findPreference("PrefLockPWD").setSummary(AppSettings.m_strPreferenceLockPassword);
		if( AppSettings.m_strPreferenceLockPassword.equals("") || (AppSettings.m_strPreferenceLockPassword.length() == 0))
		{
			getPreferenceScreen().findPreference("PrefLockPWD").setDefaultValue(false);
		}
		
		StringBuffer PrefPWD = new StringBuffer(); 
		for(i=0; i<AppSettings.m_strPreferenceLockPassword.length(); i++)
        {
			PrefPWD.append("*");
        }
		getPreferenceScreen().findPreference("PrefLockPWD").setSummary(PrefPWD.toString());
		
		// Only one local call tag summary is written: the first tag when it is set, else the
		// second; the other entry keeps its old summary unless both are empty.
		if((AppSettings.m_strLocalCallTag[0] != null) && (!AppSettings.m_strLocalCallTag[0].equals(""))	)
		{
			getPreferenceScreen().findPreference("LocalCallTag").setSummary(AppSettings.m_strLocalCallTag[0]);
		} else if ((AppSettings.m_strLocalCallTag[1] != null) && (!AppSettings.m_strLocalCallTag[1].equals("")))
		{	
			getPreferenceScreen().findPreference("LocalCallTag2").setSummary(AppSettings.m_strLocalCallTag[1]);
		} else {
			getPreferenceScreen().findPreference("LocalCallTag").setSummary("");
			getPreferenceScreen().findPreference("LocalCallTag2").setSummary("");
		}	
			
		if(AppSettings.m_strRemoteCallTag != null)
			getPreferenceScreen().findPreference("RemoteCallTag").setSummary(AppSettings.m_strRemoteCallTag);
		else
			getPreferenceScreen().findPreference("RemoteCallTag").setSummary("");
		
		if(AppSettings.m_strChallenge != null)
			getPreferenceScreen().findPreference("Challenge").setSummary(AppSettings.m_strChallenge);
		else
			getPreferenceScreen().findPreference("Challenge").setSummary("");
		
		// Sequence numbers are shown only when positive; zero or below leaves a blank summary.
		if(AppSettings.m_iLocalSeq > 0)
			getPreferenceScreen().findPreference("LocalSeq").setSummary(String.valueOf(AppSettings.m_iLocalSeq));
		else
			getPreferenceScreen().findPreference("LocalSeq").setSummary("");

		if(AppSettings.m_iRegiSeq > 0)
			getPreferenceScreen().findPreference("RegiSeq").setSummary(String.valueOf(AppSettings.m_iRegiSeq));
		else
			getPreferenceScreen().findPreference("RegiSeq").setSummary("");
		
		if(AppSettings.m_strCall_Id.length() > 0)
			getPreferenceScreen().findPreference("Call_Id").setSummary(AppSettings.m_strCall_Id);
		else
			getPreferenceScreen().findPreference("Call_Id").setSummary("");
		getPreferenceScreen().findPreference("WiFiState").setSummary(String.valueOf(AppSettings.m_bWiFiLastState));
		Log.i(TAG, "20140312 Pref tag= " + AppSettings.m_strLocalCallTag);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume: ");
		// Registered here and removed in onPause, so stored changes reach
		// onSharedPreferenceChanged only while the screen is in the foreground; changes made while
		// paused do not refresh the summaries.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}  

	@Override
    protected void onPause() 
    {
		super.onPause();
		
		Log.d(TAG, "onPause: ");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Dialog button handler for dialogs that use this activity as their listener: saves the
	 * settings and applies them to the SIP stack at once, without a restart.
	 */
	public void onClick(DialogInterface dialog, int whichButton)
	{
		Log.v(TAG, "onClick() 1");
		m_clsSetup.SetSetting();
		m_clsSetup.UpdateSipStackSetup();
	}

	/**
	 * Saving comes first so that a restart or stack update works from the stored values. A restart
	 * is sent if any change during this visit asked for re-registration; otherwise the setup is
	 * only pushed into the SIP stack. The engine, when present, is then told to subscribe again,
	 * the notify flag and screen reference set in onCreate are undone, and the main screen is
	 * asked to refresh.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "onDestory()");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		m_clsSetup.SetSetting();
		if(m_bNeedReregister == true)
		{
			Receiver.getInstance().displayToast(R.string.message_restart, Toast.LENGTH_SHORT);
			Receiver.getInstance().prepareHandle();
			Receiver.getInstance().sendMessage("restart", "");	
		}
		else
			m_clsSetup.UpdateSipStackSetup();
		
		if( Receiver.getInstance().engine() != null )
		{
			Receiver.getInstance().engine().ExecuteSubscribe(0);
		}
		
		AppSettings.m_bReceiveNotify = true;
		AppSettings.mPreferenceScreen = null;
		
		Receiver.getInstance().sendMessage("MainReflash", "MainReflash");
	}
	    
	/**
	 * Forwards each stored change to m_clsSetup, which returns whether it needs re-registration; a
	 * true result sets the sticky flag, which is never cleared here. Every change then refreshes
	 * all summaries, since one setting can change the enabled state of others.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean bNeedReregister = false;
		
		bNeedReregister = m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);
		if(bNeedReregister == true)
		{
			m_bNeedReregister = true;
		}

		Log.i(TAG, "born updateSummaries");
		updateSummaries();
		Log.v(TAG, "onSharedPreferenceChanged");
	}
	
	public void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		Log.d(TAG, "onUserLeaveHint: ");
	}

	/**
	 * Background LTE-only probe. doInBackground returns the text true or false rather than a
	 * boolean, and onPostExecute turns true into a restart request when a SIP stack exists and
	 * false into the LTE-only warning.
	 */
	private class ProgDialog extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {	// AsyncTask
			Log.d(TAG, "doInBackground: ");
			NetworkInfo.State state = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE_HIPRI).getState();
			NetworkInfo.State state2 = Receiver.getInstance().connectivity.getNetworkInfo(Receiver.getInstance().connectivity.TYPE_MOBILE).getState();
			Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + state + ", state2 = " + state2);
			
			// A high-priority mobile network that is already connected or connecting counts as
			// success with no probe; unlike the click handlers, the normal mobile network is not
			// consulted for this early return.
			if(state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0 )
			{
				return "true";
			}	
			
			if(Receiver.getInstance().connectivity == null)
			{
				
				return "false";
			}
			
			Log.i(TAG, "20151111 start forceMobileConnectionForAddress 2");
			// The forced connection is started and then stopped at once; the result of the start
			// alone decides the checkbox and the returned text.
			boolean bResult = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "start");
			Log.i(TAG, "20150709 forceMobileConnectionForAddress = " + bResult);
			
			Log.i(TAG, "20151110 stop forceMobileConnectionForAddress 5");
			boolean bMobile = Receiver.getInstance().forceMobileConnectionForAddress(Receiver.getInstance().mContext, "", "stop");
			Log.i(TAG, "20150709 bMobile = " + bMobile);
			if(bResult)
			{
				lteonly.setChecked(true);
			} else {
				lteonly.setChecked(false);
			}
			
			return bResult ? "true" : "false";
		}

		@Override
		protected void onPostExecute(final String errMsg) {	// AsyncTask
			Log.d(TAG, "onPostExecute: "+"errMsg="+errMsg);
			if( errMsg.equals("true") )
			{
				if( Receiver.getInstance().mSipStack != null)
				{
					Log.i(TAG, "sendMessage(restart) 3");
					Receiver.getInstance().sendMessage("restart", "");
				}	
			}
			else
			{		
				Receiver.getInstance().displayToast(R.string.LTEOnlywarning, Toast.LENGTH_SHORT);
			}	
		}

	}
}
