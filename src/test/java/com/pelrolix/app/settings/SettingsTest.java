package com.pelrolix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.callmanager.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screens: what the user enters on the advanced settings screen is what
 * the SIP stack registers with, a change that needs a new registration restarts the stack, and
 * an integer entry outside the hint's "min~max" is held to the limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void tearDown() {
		TestPhone.shutdown();
	}

	@Test
	public void accountEnteredOnAdvancedScreenIsRegisteredAfterRestart() {
		// 1017 on a port where no SIP server answers
		TestPhone.setAccount("1017");
		TestPhone.preferences().edit().putString("SipServerPort", "5061").commit();
		TestPhone.setLoopbackNetwork();
		ActivityController<PhoneanApp> app = TestPhone.launch();
		assertTrue("first REGISTER sent", TestPhone.waitFor(() ->
				TestPhone.count(TestPhone.sent(), "REGISTER sip:127.0.0.1 SIP/2.0", "sip:1017@127.0.0.1") > 0, 10000));

		ActivityController<PageAdvancedSettings> screen = SettingsDriver.openSettings(app);
		PageAdvancedSettings page = screen.get();
		enterText(page, "UserId", "1018");
		enterText(page, "AuthId", "1018");
		enterText(page, "UserPassWord", "pass1018");
		enterText(page, "SipServerIp", "localhost");
		chooseValue(page, "SipServerPort", page.getString(R.string.customport));
		enterText(page, "CustomerSipServerPort", "5060");
		chooseValue(page, "Transport", "TCP");
		assertEquals("1018", page.findPreference("UserId").getSummary());
		int iSent = TestPhone.sent().size();
		int iReceived = TestPhone.received().size();
		screen.pause().stop().destroy();
		assertEquals(page.getString(R.string.message_restart), SettingsDriver.toastText());

		// the restarted stack registers the new account over TCP with the server and port entered
		assertTrue("REGISTER of 1018 over TCP sent", TestPhone.waitFor(() -> TestPhone.count(since(TestPhone.sent(), iSent),
				"REGISTER sip:localhost SIP/2.0", "Via: SIP/2.0/TCP", "sip:1018@localhost") > 0, 15000));
		assertTrue("kamailio took the new account's password", TestPhone.waitFor(() -> TestPhone.count(since(TestPhone.received(), iReceived),
				"SIP/2.0 200", "REGISTER", "sip:1018@localhost") > 0, 10000));
	}

	@Test
	public void integerEntryOutsideHintIsHeldToLimit() {
		// the screen alone, with the context PhoneanApp gives Receiver at its start
		Receiver.getInstance().setContext(TestPhone.app());
		ActivityController<PageAdvancedSettings> screen = Robolectric.buildActivity(PageAdvancedSettings.class).setup();
		PageAdvancedSettings page = screen.get();
		chooseValue(page, "SipServerPort", page.getString(R.string.customport));

		enterText(page, "CustomerSipServerPort", "70000");
		assertEquals("1 ~ 65535", SettingsDriver.toastText());
		assertEquals("65535", TestPhone.preferences().getString("CustomerSipServerPort", ""));
		assertEquals("65535", page.findPreference("CustomerSipServerPort").getSummary());

		// an empty entry counts as 0, below the minimum
		enterText(page, "CustomerSipServerPort", "");
		assertEquals("1", TestPhone.preferences().getString("CustomerSipServerPort", ""));

		// within the limits it is kept as entered, without leading zeros
		ShadowToast.reset();
		enterText(page, "CustomerSipServerPort", "05080");
		assertEquals("5080", TestPhone.preferences().getString("CustomerSipServerPort", ""));
		assertEquals(0, ShadowToast.shownToastCount());

		// a number too long for an int leaves the value as it was
		enterText(page, "CustomerSipServerPort", "99999999999");
		assertEquals("5080", TestPhone.preferences().getString("CustomerSipServerPort", ""));
		screen.pause().stop().destroy();
	}

	private static List<String> since(List<String> listMessages, int iFrom) {
		return listMessages.subList(iFrom, listMessages.size());
	}

	/** Clicks the entry, types the text into its dialog and presses OK. */
	private static void enterText(PreferenceActivity screen, String strKey, String strText) {
		EditTextPreference pref = (EditTextPreference) screen.findPreference(strKey);
		assertTrue(strKey + " enabled", pref.isEnabled());
		SettingsDriver.click(screen, pref);
		pref.getEditText().setText(strText);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle();
	}

	/** Clicks the list entry and picks the item with that value. */
	private static void chooseValue(PreferenceActivity screen, String strKey, String strValue) {
		ListPreference pref = (ListPreference) screen.findPreference(strKey);
		SettingsDriver.click(screen, pref);
		int iIndex = Arrays.asList(pref.getEntryValues()).indexOf(strValue);
		assertTrue(strKey + " offers " + strValue, iIndex >= 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, iIndex, iIndex);
		// the pick posts the dialog's dismissal to its window, which Robolectric never attaches
		dialog.dismiss();
		TestPhone.idle();
	}
}
