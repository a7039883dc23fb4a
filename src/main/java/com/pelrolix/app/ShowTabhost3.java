/*
 * Resets PhoneanApp's SMS box selection type to 0 and flags the SMS box as changed, then opens
 * PhoneanApp on tab 3 and finishes immediately so it never stays on the back stack.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelrolix.database.PhoneanDbAdapter;

public class ShowTabhost3 extends Activity
{

	public static final String	TAG	= ShowTabhost3.class.getSimpleName();
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG , "onCreate: ");
		PhoneanApp.m_iSMSBoxSelectType = 0;
		PhoneanDbAdapter.m_bChangedSMSBox = true;
		Intent intent = new Intent();
		intent.setClass(ShowTabhost3.this, PhoneanApp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("InitialTab", 3);
		startActivity(intent);
		finish();
	}	

}
