/*
 * Shows the audio preference screen and keeps it in step with the app's settings object and the
 * call engine. The screen is inflated from preferences_audio and bound to the private preference
 * file that the static settings field also opens. While the activity is resumed it listens for
 * changes. The recording toggle goes straight to Receiver.RecordToFile. Any other key goes to the
 * settings object, then the summaries are redrawn and Receiver.SetAudioParam is called. Settings
 * are saved through SetSetting from the dialog click and on destroy.
 */
package com.pelrolix.app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelrolix.app.R;
import com.pelrolix.callmanager.Receiver;

public class PageAudioSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, android.content.DialogInterface.OnClickListener
{
	private final String TAG = "PageAudioSettings";
	private AppSettings m_clsSetup;
	public boolean m_bNeedReregister = false;
	private DialogInterface.OnClickListener profileOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichItem) {
			Log.v(TAG, "onClick() 2");
			setDefaultValues();
			setSettingsTitle();	
			reload();
			updateSummaries();
		}
	};
	private DialogInterface.OnClickListener deleteOkButtonClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		addPreferencesFromResource(R.layout.preferences_audio);
		// Must come before setDefaultValues, because its updateSummaries call reaches fillString,
		// which reads through this object.
		m_clsSetup = Receiver.getInstance().getAppSetting(PageAudioSettings.this);
		setDefaultValues();
		setSettingsTitle();
     	// Logs the engine's microphone volume, then sets it to 255 and logs what the setter
     	// returns.
     	Log.v(TAG, "Get MicVolume="+Receiver.getInstance().m_clsGipsFactory.GIPSVE_GetMicVolume());
     	Log.v(TAG, "Set MicVolume="+Receiver.getInstance().m_clsGipsFactory.GIPSVE_SetMicVolume(255));
	}

	static SharedPreferences settings;
	
/**
 * Drops the current screen and inflates the layout again, so the new preferences are bound to the
 * file name and mode now set on the PreferenceManager.
 */
void reload() {
        Log.d(TAG, "reload: ");
		setPreferenceScreen(null);    
		addPreferencesFromResource(R.layout.preferences_audio);
	}


	private void setDefaultValues() {
        Log.d(TAG, "setDefaultValues: ");
		// Opens the same private file that the screen's PreferenceManager is pointed at below, so
		// this static field and the widgets share one store.
		settings = getSharedPreferences("com.phonean.app_preferences", MODE_PRIVATE);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesName("com.phonean.app_preferences");
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);

		Log.v(TAG, "getPreferenceScreen().getPreferenceManager().getSharedPreferencesName="+getPreferenceScreen().getPreferenceManager().getSharedPreferencesName());
		Log.v(TAG, "PreferenceManager.getSharedPreferencesName="+PreferenceManager.getDefaultSharedPreferences(this).getString("SipServerIp", ""));
		Log.v(TAG, "SipServerIp="+settings.getString("SipServerIp", ""));
	
		
		reload();	
		updateSummaries();	
	}
	

	
	private void setSettingsTitle() {
        Log.d(TAG, "setSettingsTitle: ");
		setTitle(getString(R.string.settings_a_options));
	}

	/**
	 * Sets the summary of the preference keyed pref_string to the label for its stored value. It
	 * compares m_clsSetup.getString(pref_string, pref_default) with each pref_array entry. At the
	 * first match, at index i, it uses pref_display[i], so the two arrays must be in the same
	 * order. With no match the summary stays unchanged.
	 */
	void fillString (String pref_string, String pref_default, int pref_array, int pref_display) {
        Log.d(TAG, "fillString: pref=" + pref_string + ", def=" + pref_default + ", val=" + pref_array + ", disp=" + pref_display);
		
		for (int i=0;i<getResources().getStringArray(pref_array).length;i++) {
			if (m_clsSetup.getString(pref_string, pref_default).equals(getResources().getStringArray(pref_array)[i])) {
				getPreferenceScreen().findPreference(pref_string).setSummary(getResources().getStringArray(pref_display)[i]);
				Log.v(TAG, "fillString("+pref_string+", "+pref_default+", "+m_clsSetup.getString(pref_string, pref_default)+", "+getResources().getStringArray(pref_display)[i]+")");
				break;
			}
		}
	}
	
	/**
	 * Enables each mode entry only while its feature flag in AppSettings is on, but always writes
	 * the current value into the summary, so a disabled entry still shows it. Each key used here
	 * must exist in preferences_audio, since findPreference returns null for an unknown key.
	 */
	public void updateSummaries() {
        Log.d(TAG, "updateSummaries: ");
		
		if (AppSettings.m_bVadEnable) {
			getPreferenceScreen().findPreference("VadMode").setEnabled(true);
			getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(true);
		} else {
			getPreferenceScreen().findPreference("VadMode").setEnabled(false);
			getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(false);
		}
		getPreferenceScreen().findPreference("VadMode").setSummary(String.valueOf(AppSettings.m_iVadMode));
		if (AppSettings.m_bNsEnable) {
			getPreferenceScreen().findPreference("NsMode").setEnabled(true);
		} else {
			getPreferenceScreen().findPreference("NsMode").setEnabled(false);
		}
		getPreferenceScreen().findPreference("NsMode").setSummary(String.valueOf(AppSettings.m_iNsMode));
		if (AppSettings.m_bAgcEnable) {
			getPreferenceScreen().findPreference("AgcMode").setEnabled(true);
		} else {
			getPreferenceScreen().findPreference("AgcMode").setEnabled(false);
		}
		getPreferenceScreen().findPreference("AgcMode").setSummary(String.valueOf(AppSettings.m_iAgcMode));
		if (AppSettings.m_bEcEnable) {
			getPreferenceScreen().findPreference("EcMode").setEnabled(true);
			getPreferenceScreen().findPreference("EcAesMode").setEnabled(true);
			getPreferenceScreen().findPreference("EcAesAttn").setEnabled(true);
		} else {
			getPreferenceScreen().findPreference("EcMode").setEnabled(false);
			getPreferenceScreen().findPreference("EcAesMode").setEnabled(false);
			getPreferenceScreen().findPreference("EcAesAttn").setEnabled(false);
		}
		getPreferenceScreen().findPreference("EcMode").setSummary(String.valueOf(AppSettings.m_iEcMode));
		getPreferenceScreen().findPreference("EcAesMode").setSummary(String.valueOf(AppSettings.m_iEcAesMode));
		getPreferenceScreen().findPreference("EcAesAttn").setSummary(String.valueOf(AppSettings.m_iEcAesAttn));
		getPreferenceScreen().findPreference("AECMMode").setSummary(String.valueOf(AppSettings.m_iAECMMode));
		getPreferenceScreen().findPreference("VolumeScaling").setSummary(String.valueOf(AppSettings.m_fVolumeScaling));
		fillString("EarpieceGain", "102", R.array.eargain_values, R.array.eargain_display_values);
		
		// On the IM-A830K model the microphone gain gets 51 as its fallback instead of 204.
		if (Build.MODEL.equalsIgnoreCase("IM-A830K")) {
			fillString("MicrophoneGain", "51", R.array.eargain_values, R.array.eargain_display_values);
		} else {
			fillString("MicrophoneGain", "204", R.array.eargain_values, R.array.eargain_display_values);
		}
		fillString("HeadsetGain", "102", R.array.eargain_values, R.array.eargain_display_values);

		fillString("HeadsetMic", "102", R.array.eargain_values, R.array.eargain_display_values);
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.d(TAG, "onResume: ");
		// Listening only between resume and pause keeps change callbacks from reaching a screen
		// that is not in front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        Log.d(TAG, "onPause: ");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		Log.v(TAG, "onClick() 1");

		m_clsSetup.SetSetting();
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d(TAG, "onDestroy: ");
		// Repeats the removal done in onPause, then saves the settings as the activity is
		// destroyed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		m_clsSetup.SetSetting();
	
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The recording toggle only starts or stops recording to file; it bypasses the settings
        // object, the summaries and the audio parameters.
        if (key.equals("RecordToWave")) {
            boolean bStart = sharedPreferences.getBoolean(key, false);
            Receiver.getInstance().RecordToFile(bStart, 0);	
        } else {
            m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);
            updateSummaries();
            Receiver.getInstance().SetAudioParam();
            Log.v(TAG, "onSharedPreferenceChanged");
        }
	}

}
