/*
 * Text preference for a phone number. The edit box shows the phone keypad, stops input at 32
 * characters, and lets through only digits and the characters #, * and +. Setting the filter array
 * replaces any filters the edit box already had.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

public class EditPhoneNumberPreference extends EditTextPreference {

	private static final String TAG = "EditPhoneNumberPreference";
	
	public EditPhoneNumberPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	public EditPhoneNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditPhoneNumberPreference(Context context) {
		super(context);
		InitFilter();
	}

	private InputFilter[] mFilter = null;
	
	private void InitFilter() {
		mFilter = new InputFilter[2];
        // Apply the length filter.
        mFilter[0] = new InputFilter.LengthFilter(32);
        mFilter[1] = new InputFilter() {  
			public CharSequence filter(CharSequence source,
					int start, int end, Spanned dest, int dstart, int dend) {
				
				String strAvalible = "";
				// Each character outside the allowed set is dropped from the inserted span, so
				// pasting "(555) 12-34" yields "5551234". A plain string is returned even when
				// nothing was removed, so any styling on the span is lost.
				for (int i = start; i < end; i++)  
				{  
				  if ("0123456789#*+".indexOf(source.charAt(i)) >= 0)  
					  strAvalible += source.charAt(i);  
				}  

				return strAvalible;  
			}  
        };
        getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        getEditText().setFilters(mFilter);
	}
	
}
