/*
 * Activity that logs its creation and shows the calldialer layout; it has no other behaviour.
 */
package com.pelrolix.callmanager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelrolix.app.R;

public class CallDialer extends Activity {
	public static final String TAG = "CallDialer";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
    	setContentView(R.layout.calldialer);
    }
}
