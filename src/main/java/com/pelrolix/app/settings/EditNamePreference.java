/*
 * Text preference for a name. Its edit box takes plain text and cuts input at 32 characters.
 * Setting the filter array replaces any filters the edit box had, so this length limit is the only
 * one applied.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

public class EditNamePreference extends EditTextPreference {

	private static final String TAG = "EditNamePreference";
	
	public EditNamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	public EditNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		InitFilter();
	}

	public EditNamePreference(Context context) {
		super(context);
		InitFilter();
	}
	
	private InputFilter[] mFilter = null;
	
	private void InitFilter() {
		mFilter = new InputFilter[1];
        // Apply the length filter.
        mFilter[0] = new InputFilter.LengthFilter(32);
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        getEditText().setFilters(mFilter);
	}
	
}
