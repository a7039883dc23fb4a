/*
 * Loads ten prefix codes from the app's shared preferences into a static list shared by every
 * caller. The constructor captures AppSettings.mSettings, and getPrefix_Code then reads keys
 * setPrefix_Code0 to setPrefix_Code9, defaulting each to an empty string.
 */
package com.pelrolix.app;

import android.content.SharedPreferences;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

import java.util.ArrayList;

public class PrefixCode {
	public static String TAG = "PrefixCode";

	public static ArrayList<Prefix_code> mPrefixcode = new ArrayList<Prefix_code>();
	
	public static class Prefix_code{
		public String NUM;
		Prefix_code(String num)
		{
			this.NUM = new String();
			this.NUM = num;
		}
	}
	
	public SharedPreferences prefer;
	
	public PrefixCode() {
		prefer = AppSettings.mSettings;
	}
	
	public void getPrefix_Code() {
		
		// Entries are inserted at positions 0 to 9, so a second call places a new ten ahead of the
		// earlier ones.
		mPrefixcode.add(0,new Prefix_code(prefer.getString("setPrefix_Code0", "")));
		Log.i(TAG, "mAccesscode = " + mPrefixcode.get(0).NUM);
		mPrefixcode.add(1,new Prefix_code(prefer.getString("setPrefix_Code1", "")));
		mPrefixcode.add(2,new Prefix_code(prefer.getString("setPrefix_Code2", "")));
		mPrefixcode.add(3,new Prefix_code(prefer.getString("setPrefix_Code3", "")));
		mPrefixcode.add(4,new Prefix_code(prefer.getString("setPrefix_Code4", "")));
		mPrefixcode.add(5,new Prefix_code(prefer.getString("setPrefix_Code5", "")));
		mPrefixcode.add(6,new Prefix_code(prefer.getString("setPrefix_Code6", "")));
		mPrefixcode.add(7,new Prefix_code(prefer.getString("setPrefix_Code7", "")));
		mPrefixcode.add(8,new Prefix_code(prefer.getString("setPrefix_Code8", "")));
		mPrefixcode.add(9,new Prefix_code(prefer.getString("setPrefix_Code9", "")));
	}
}
