/*
 * Admin settings screen built from the preferences_admin resource and backed by a named private
 * shared-preferences file. onCreate loads the screen and gets the app settings object from the
 * Receiver singleton. It then points the preference manager at that file and reloads, so the
 * preferences bind to it, before filling in the summaries and the title. While the activity is
 * resumed, it passes each preference change to AppSettings and refreshes the server info and
 * restart send time summaries. A dialog click writes the current SIP-log flag back to the file.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.pelrolix.app.R;
import com.pelrolix.callmanager.Receiver;

public class PageAdminSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener {
	private AppSettings m_clsSetup;

	/**
	 * Static, so it is shared by every instance of this screen. It is set in setDefaultValues and
	 * read in onClick, which relies on onCreate having run first.
	 */
	static private SharedPreferences settings;

	private static final String TAG = "PageAdminSettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate: ");

		addPreferencesFromResource(R.layout.preferences_admin);

		m_clsSetup = Receiver.getInstance().getAppSetting(this);

		setDefaultValues();

		setSettingsTitle();
	}

	void reload() {
		Log.d(TAG, "reload: ");

		// Clearing the screen first makes the next load replace it, instead of adding a second
		// copy of its preferences.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.preferences_admin);
	}

	private void setDefaultValues() {
		Log.d(TAG, "setDefaultValues: ");

		settings = getSharedPreferences("com.phonean.app_preferences",
				Context.MODE_PRIVATE);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesName(
				"com.phonean.app_preferences");
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(
				Context.MODE_PRIVATE);
		// The screen loaded in onCreate was bound before the file name was set, so it is rebuilt
		// here to use the named file.
		reload();

		updateSummaries();
	}

	private DialogInterface.OnClickListener profileOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichItem) {
			setDefaultValues();
			setSettingsTitle();
			reload();
			updateSummaries();
		}
	};

	private void setSettingsTitle() {
		Log.d(TAG, "setSettingsTitle: ");

		setTitle(getString(R.string.settings_admin_title));
	}

	void fill(String pref, String def, int val, int disp) {
		Log.d(TAG, "fill: pref=" + pref + ", def=" + def + ", val=" + val
				+ ", disp=" + disp);
		// For each entry in the val array that equals the stored value of pref, the summary
		// becomes the disp entry at the same index. The two arrays must be the same length, and if
		// nothing matches the summary is left unchanged.
		for (int i = 0; i < getResources().getStringArray(val).length; i++) {
			if (m_clsSetup.getString(pref, def).equals(
					getResources().getStringArray(val)[i]))
				getPreferenceScreen().findPreference(pref)
						.setSummary(
								getResources().getStringArray(disp)[i]);
		}
	}

	public void updateSummaries() {
		Log.d(TAG, "updateSummaries: ");

		// Server info is shown only when the SIP stack, its setup and its server info all exist;
		// otherwise the summary keeps its previous text.
		if (Receiver.mSipStack != null && Receiver.mSipStack.m_clsSetup != null
				&& Receiver.mSipStack.m_clsSetup.m_clsServerInfo != null) {
			getPreferenceScreen().findPreference(
					"ServerInfo").setSummary(Receiver.mSipStack.m_clsSetup.m_clsServerInfo.toString());
		}
		
		getPreferenceScreen().findPreference(
				"RestartSendTime").setSummary(String.valueOf(AppSettings.m_iRestartSendTime));
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume: ");

		// The listener is registered only between onResume and onPause, so changes made while
		// paused do not reach AppSettings.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause: ");

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * on Click dialog method
	 */
	public void onClick(DialogInterface dialog, int which) {
		Log.v(TAG, "onClick()");
		// Commits at once, writing m_bShowSIPLog as AppSettings holds it rather than any value
		// taken from the dialog; which is not used.
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("ShowSIPLog",
				m_clsSetup.m_bShowSIPLog);
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy: ");

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * on sharePref change listener
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// AppSettings receives the change before the summaries are rebuilt from its fields.
		m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);

		setSettingsTitle();

		updateSummaries();

		Log.v(TAG, "onSharedPreferenceChanged");
	}

	/**
	 * delete ok button
	 */
	private DialogInterface.OnClickListener deleteOkButtonClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

		}
	};
}
