/*
 * Launches PhoneanApp, selects item id 2 of the dialer's options menu, takes the PageAbout that
 * selection started, then gathers the text of every TextView in the page's window and checks it
 * holds both the app name and the package's versionName.
 */
package com.pelrolix.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrolix.app.settings.SettingsDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About, from the dialer's menu: the page names the app and its version. */
@RunWith(RobolectricTestRunner.class)
public class PageAboutTest {
	@Test
	public void aboutFromDialerMenuShowsVersion() throws Exception {
		ActivityController<PhoneanApp> app = Robolectric.buildActivity(PhoneanApp.class).setup();
		// SettingsDriver.dialer gives the dialer page, and id 2 is the menu item whose selection
		// should start PageAbout, which startOver then brings up.
		SettingsDriver.chooseMenuItem(SettingsDriver.dialer(app), 2);
		PageAbout about = SettingsDriver.startOver(app, PageAbout.class).get();

		// Read from the package manager, so the check follows whatever version the build declares
		// instead of a fixed string.
		String strVersion = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		String strShown = texts(about.getWindow().getDecorView());
		// The whole gathered text is the failure message, so a failing run prints what the page
		// did show.
		assertTrue(strShown, strShown.contains(about.getString(R.string.app_name)));
		assertTrue(strShown, strShown.contains(strVersion));
	}

	/**
	 * Walks depth-first: a TextView gives its text plus a newline and is not descended into, a
	 * ViewGroup joins its children in order, and any other view gives "". For example, a layout
	 * holding TextViews "A" and "B" gives "A\nB\n".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
