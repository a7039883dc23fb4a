/*
 * Trampoline activity that brings PhoneanApp forward as a single-top new-task launch with
 * InitialTab 2, then finishes at once so it never stays on the back stack.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ShowTabhost2 extends Activity
{

	public static final String	TAG	= ShowTabhost2.class.getSimpleName();
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG , "onCreate: ");
		Intent intent = new Intent();
		intent.setClass(ShowTabhost2.this, PhoneanApp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("InitialTab", 2);
		startActivity(intent);
		finish();
	}	

}
