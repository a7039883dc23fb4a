/*
 * Edits an integer kept as a string in shared preferences, with limits read from the edit box hint
 * "min ~ max". For three record-limit keys, the minimum is replaced by the number of matching
 * records already stored. setText clamps the value to the limits and shows a toast when it had to
 * change it. Empty input becomes 0, but text that is not an integer is ignored, and the stored
 * value stays as it was.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.pelrolix.common.ToastPlayer;
import com.pelrolix.database.DatabaseManager;

public class EditIntegerPreference extends EditTextPreference {

	private static final String TAG = "EditIntegerPreference";

	public EditIntegerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	public EditIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditIntegerPreference(Context context) {
		super(context);

		InitFilter();
	}

	@Override
	public String getText() {
		return getSharedPreferences().getString(getKey(), "");
	}

	@Override
	public void setText(String text) {

		boolean bOverLimit = false;

		if (text.length() == 0) {
			text = "0";
			bOverLimit = true;
		}

		try {
			Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// Non-numeric text, including numbers beyond the int range, leaves the stored value
			// and summary untouched and shows no toast.
			return;
		}

		// With hint "10 ~ 500" on ScreenMaxCallLog and 42 calls stored, the range is 42 ~ 500, so
		// "20" becomes "42" and a toast appears.
		if (m_iMin != -1 && m_iMax != -1) {
			if (Integer.parseInt(text) < m_iMin) {
				text = String.valueOf(m_iMin);
				bOverLimit = true;
			} 
			else if (Integer.parseInt(text) > m_iMax) {
				text = String.valueOf(m_iMax);
				bOverLimit = true;
			}
		}

		if (bOverLimit) {
			ToastPlayer toastPlayer = new ToastPlayer(getContext());

			String strHint = String.valueOf(m_iMin) + " ~ " + String.valueOf(m_iMax);
			toastPlayer.displayToast(strHint, 0);
		}
		
		// Round-tripping through Integer drops leading zeros, so "007" is stored as "7".
		Integer iSettingValue = Integer.valueOf(text).intValue();
		text = String.valueOf(iSettingValue);
		
		getSharedPreferences().edit().putString(getKey(), text);

		persistString(text);

		setSummary(text);
		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			getEditText().setText(getText());
		} 
		else {
			super.onSetInitialValue(restoreValue, defaultValue);
		}
	}

	private InputFilter[] mFilter = null;
	int m_iMin = -1;
	int m_iMax = -1;

	private void InitFilter() {
		// Integer.valueOf throws if either part is not an integer, for example "1.5".
		String strLimit[] = getEditText().getHint().toString().split("~");
		if (strLimit != null && strLimit.length == 2) {
			m_iMin = Integer.valueOf(strLimit[0].trim());
			m_iMax = Integer.valueOf(strLimit[1].trim());
		}
		
		// The lower limit can't go below the number of entries already stored
		if (getKey().equalsIgnoreCase("ScreenMaxCallLog")) {
			m_iMin = DatabaseManager.engine(null).getCountCalls();
		}
		else if (getKey().equalsIgnoreCase("ScreenMaxContacts")) {
			m_iMin = DatabaseManager.engine(null).getCountContacts();
		}
		else if (getKey().equalsIgnoreCase("ScreenMaxSMSBox")) {
			m_iMin = DatabaseManager.engine(null).getCountSMS(0, 0);
		}
		
		String strNewHint = String.valueOf(m_iMin) + " ~ " + String.valueOf(m_iMax);
		getEditText().setHint(strNewHint);
		
		setDialogMessage(getDialogTitle() 
				+ " (" + strNewHint+")");
	}
}
