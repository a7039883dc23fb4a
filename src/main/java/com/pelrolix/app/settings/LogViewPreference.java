/*
 * Settings entry with no stored value. Clicking it asks the Receiver singleton to show its list
 * state, using the context the preference was created with.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelrolix.callmanager.Receiver;

public class LogViewPreference extends Preference{
	private Context mContext;
	
	private static final String TAG = "LogViewPreference";
	
	public LogViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
	}

	public LogViewPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LogViewPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onClick() {
		Receiver.getInstance().showListState(mContext);
	}
	
}
