/*
 * Adds a settings entry that opens the BackupDatabase activity when clicked and receives the
 * result through the preference manager. The click starts that activity for a result with request
 * code 100. onActivityResult claims only that code and returns false for any other, which leaves
 * those results to other listeners. No value is kept: the default is read as a string, but
 * restoring an initial value does nothing.
 */
package com.pelrolix.app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.pelrolix.database.BackupDatabase;

public class BackupDatabasePreference extends Preference implements PreferenceManager.OnActivityResultListener {

	private Context mContext;
	private final int mRequestCode = 100;
	
	private static final String TAG = "SipRingtonePreference";
	
	public BackupDatabasePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public BackupDatabasePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackupDatabasePreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onClick() {
		Intent intentSound = new Intent();
		intentSound.setClass(mContext, BackupDatabase.class);
		((Activity) mContext).startActivityForResult(intentSound, mRequestCode);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValueObj) {

	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult()");
		
		switch (requestCode) {
		// mRequestCode is a final int set from a constant, which makes it a constant variable and
		// so legal as a case label.
		case mRequestCode:
			
			break;
		default:
			return false;
		}

		return true;
	}

}
