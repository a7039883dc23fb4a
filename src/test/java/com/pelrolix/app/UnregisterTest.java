/*
 * Two tests log in as account 1003 through TestPhone.forceLogin and then act from the options
 * menu: one chooses Exit and confirms it, and the other opens Settings and changes the display
 * name. Each first records how many SIP messages had been sent, then inspects only the messages
 * sent after that mark, so the REGISTERs from start-up are not counted. tearDown shuts the phone
 * down after each test.
 */
package com.pelrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;

import com.pelrolix.app.settings.PageAdvancedSettings;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.callmanager.RegisterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Unregistering and registering again from the app, logged in as a passed vendor check would
 * have left it (TestPhone.forceLogin; kamailio's 200 itself is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {
	@After
	public void tearDown() {
		TestPhone.shutdown();
	}

	@Test
	public void exitUnregistersAndCloses() {
		PhoneanApp app = TestPhone.start("1003").get();
		assertTrue(TestPhone.forceLogin(15000));
		// This count marks where the test's own traffic begins. listAfter below is cut from this
		// index on.
		int iSent = TestPhone.sent().size();

		Activity dialer = app.getCurrentActivity();
		TestPhone.clickOptionsMenuItem(dialer, PhoneanApp.MENU_EXIT_ID);
		TestPhone.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		List<String> listSent = TestPhone.sent();
		List<String> listAfter = listSent.subList(iSent, listSent.size());
		// Confirming Exit must send exactly one REGISTER with Expires 0 and no refreshing REGISTER
		// with Expires 300.
		assertEquals(1, TestPhone.count(listAfter, "REGISTER sip:127.0.0.1", "Expires: 0"));
		assertEquals(0, TestPhone.count(listAfter, "REGISTER sip:127.0.0.1", "Expires: 300"));
		assertNull("status notification removed", TestPhone.statusNotification());
		assertFalse(TestPhone.isRunning(RegisterService.class));
		assertTrue(app.isFinishing());
		assertFalse(Receiver.m_bLogin);
	}

	@Test
	public void accountChangeInTheSettingsRegistersAgain() {
		PhoneanApp app = TestPhone.start("1003").get();
		assertTrue(TestPhone.forceLogin(15000));
		int iSent = TestPhone.sent().size();

		TestPhone.clickOptionsMenuItem(app.getCurrentActivity(), PhoneanApp.MENU_SETTING_ID);
		Intent intent = TestPhone.nextStartedActivity();
		assertEquals(PageAdvancedSettings.class.getName(), intent.getComponent().getClassName());
		ActivityController<PageAdvancedSettings> settings = Robolectric.buildActivity(PageAdvancedSettings.class, intent).setup();
		((EditTextPreference) settings.get().findPreference("DisplayName")).setText("Desk 1003");
		// The screen is paused, stopped and destroyed before any traffic is checked, so the new
		// registration is awaited only once the screen has closed.
		settings.pause().stop().destroy();

		// logged out (REGISTER with Expires 0), then registered again with the new name
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(after(iSent), "REGISTER sip:127.0.0.1", "From: \"Desk 1003\"", "Expires: 300") > 0, 8000));
		// The first REGISTER after the mark is taken as the logout. It must have Expires 0 and the
		// old name "1003" in From, which shows the unregister went out under the old account
		// before the new name was registered.
		String strLogout = null;
		for (String strMessage : after(iSent)) {
			if (strLogout == null && strMessage.startsWith("REGISTER "))
				strLogout = strMessage;
		}
		assertEquals("0", TestPhone.header(strLogout, "Expires"));
		assertTrue(TestPhone.header(strLogout, "From").startsWith("\"1003\""));
		String strError = app.getString(R.string.notify_loginerror);
		// After registering again, the status notification settles on the login-error text while
		// RegisterService keeps running.
		assertTrue(TestPhone.waitFor(() -> strError.equals(TestPhone.statusNotification()), 5000));
		assertTrue(TestPhone.isRunning(RegisterService.class));
	}

	/**
	 * This is called inside the waitFor lambda, so TestPhone.sent() is read again on every
	 * evaluation instead of one list being kept.
	 */
	private static List<String> after(int iSent) {
		List<String> listSent = TestPhone.sent();
		return listSent.subList(iSent, listSent.size());
	}
}
