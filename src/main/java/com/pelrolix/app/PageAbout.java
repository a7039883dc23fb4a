/*
 * Shows a static about screen; onCreate logs and inflates the pageabout layout, with no other
 * logic or state.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PageAbout extends Activity {
	public static final String TAG = "PageAbout";
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d(TAG, "onCreate: ");	
setContentView(R.layout.pageabout);


		

	}
	
}
