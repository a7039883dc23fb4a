/*
 * Edits a decimal number kept as a string in shared preferences. The constructors install input
 * filters and read limits from the edit box hint, written as "min ~ max". setText replaces empty
 * or unparsable text with 0 and clamps the result to those limits. When it had to change the input
 * it shows the range in a toast, then stores the normalised value as both the persisted string and
 * the summary. getText reads the stored string directly and returns an empty string when none is
 * saved.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

import com.pelrolix.common.ToastPlayer;

public class EditFloatPreference extends EditTextPreference {

	private static final String TAG = "EditFloatPreference";

	public EditFloatPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		InitFilter();
	}

	public EditFloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		InitFilter();
	}

	public EditFloatPreference(Context context) {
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

		// Empty input becomes 0 and still triggers the range toast.
		if (text.length() == 0) {
			text = "0";
			bOverLimit = true;
		}

		// Text that is not a number, such as "." or "1.2.3", is treated like empty input.
		try {
			Float.parseFloat(text);
		} catch (NumberFormatException e) {
			text = "0";
			bOverLimit = true;
		}

		// A limit of -1 means none was parsed, so clamping is skipped; a real range with -1 as a
		// bound is treated the same way. With limits 0.5 ~ 10, "12" becomes "10.0" and "0.1"
		// becomes "0.5".
		if (m_fMin != -1 && m_fMax != -1) {
			if (Float.parseFloat(text) < m_fMin) {
				text = String.valueOf(m_fMin);
				bOverLimit = true;
			} 
			else if (Float.parseFloat(text) > m_fMax) {
				text = String.valueOf(m_fMax);
				bOverLimit = true;
			}
		}

		if (bOverLimit) {
			ToastPlayer toastPlayer = new ToastPlayer(getContext());

			String strHint = String.valueOf(m_fMin) + " ~ " + String.valueOf(m_fMax);
			toastPlayer.displayToast(strHint, 0);
		}
		
		// Parsing and printing the value again gives it a standard form, so "3" is stored as "3.0"
		// and ".5" as "0.5".
		Float fSettingValue = Float.valueOf(text).floatValue();
		text = String.valueOf(fSettingValue);
		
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
	float m_fMin = -1;
	float m_fMax = -1;

	private void InitFilter() {
		mFilter = new InputFilter[2];
		// Apply the length filter.
		mFilter[0] = new InputFilter.LengthFilter(32);
		mFilter[1] = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				String strAvalible = "";
				// Keeps only digits and dots from each typed or pasted span and drops everything
				// else.
				for (int i = start; i < end; i++) {
					if ("0123456789."
							.indexOf(source.charAt(i)) >= 0) {
						strAvalible += source.charAt(i);
					}
				}

				return strAvalible;
			}
		};
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		getEditText().setFilters(mFilter);
		
		
		// The hint must split on "~" into exactly two numbers. A part that is not a number throws
		// NumberFormatException in the constructor. A hint with no "~" leaves both limits at -1.
		String strLimit[] = getEditText().getHint().toString().split("~");
		if (strLimit != null && strLimit.length == 2) {
			m_fMin = Float.parseFloat(strLimit[0].trim());
			m_fMax = Float.parseFloat(strLimit[1].trim());
		}
		
		// The hint is rewritten from the parsed floats, so "1 ~ 5" shows as "1.0 ~ 5.0", and the
		// dialog message repeats it after the title.
		String strNewHint = String.valueOf(m_fMin) + " ~ " + String.valueOf(m_fMax);
		getEditText().setHint(strNewHint);
		
		setDialogMessage(getDialogTitle() 
				+ " (" + strNewHint+")");
	}
}
