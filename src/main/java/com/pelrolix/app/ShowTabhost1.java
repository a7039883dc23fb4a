/*
 * Resets PhoneanApp's call-log selection type to 0 and flags the call log as changed, then opens
 * PhoneanApp on tab 1 and finishes at once, so no result ever reaches it.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelrolix.database.PhoneanDbAdapter;

public class ShowTabhost1 extends Activity
{
	public static final String	TAG	= ShowTabhost1.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG , "onCreate: ");
		PhoneanApp.m_iCallLogSelectType = 0;
		PhoneanDbAdapter.m_bChangedCallLog2 = true;
		Intent intent = new Intent();
		intent.setClass(ShowTabhost1.this, PhoneanApp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("InitialTab", 1);
		startActivityForResult(intent, 0);
		finish();
	}
}
