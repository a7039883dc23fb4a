/*
 * Preference row that, when tapped, opens the ShortCut activity for a result with request code
 * 100. It keeps no value of its own: the initial-value hook does nothing, and the default is only
 * read as a string.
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

import com.pelrolix.app.ShortCut;

public class ShortcutPreference extends Preference implements PreferenceManager.OnActivityResultListener {
	private static final String TAG = "SipRingtonePreference";
	private final int mRequestCode = 100;
	private Context mContext;

	public ShortcutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	public ShortcutPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ShortcutPreference(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onClick() {
		Intent intentShortcut = new Intent();
		intentShortcut.setClass(mContext, ShortCut.class);
		((Activity) mContext).startActivityForResult(intentShortcut, mRequestCode);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		return;
	}
	
	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
	}
	

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG,"onActivityResult()");
		if (requestCode == mRequestCode) {
			return true;
		}
		return false;
	}

}
