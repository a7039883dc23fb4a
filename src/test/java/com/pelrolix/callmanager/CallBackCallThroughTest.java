package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrolix.app.PageDialer;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.SettingsDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * Call-back and call-through: with integrated dialing set to one of them, a call from the dialer
 * offers it, CallService asks the call-service server (the stand-in stubs/callservice, run here
 * on a free port of 127.0.0.1) and the app shows what the server's result code means; a
 * call-through the server accepts dials the PBX's access number over the cellular network.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBackCallThroughTest {
	private Process m_clsServer;
	private File m_clsAccounts;
	private final List<String> m_listServerLog = new Vector<String>();

	@After
	public void tearDown() {
		TestPhone.shutdown();
		if (m_clsServer != null)
			m_clsServer.destroy();
		if (m_clsAccounts != null)
			m_clsAccounts.delete();
	}

	@Test
	public void callBackAndCallThroughAskTheServerAndShowItsAnswer() throws Exception {
		String strUrl = startServer("1012 pass1012 callback,callthrough 00\n");
		TestPhone.preferences().edit()
				.putBoolean("use_IntegratedDialType", true)
				.putString("IntegratedDialType", "E_IntegratedDial_CallBack")
				.putString("callback_sourcenum", "0105550112")
				.putString("callthrough_servercallnum", "15881012#")
				.putString(AppSettings.STRCall_B_TKey, strUrl)
				.commit();
		shadowOf((TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0105551012");
		PhoneanApp app = CallJob.login("1012").get();

		// Call-back from the stored number: the server rings it, then connects it to 7000.
		dial(app, "7000");
		choose("0105550112");
		assertEquals(app.getString(R.string.CallbackRequest), SettingsDriver.toastText());
		assertServerLogged("callback id=1012 src=0105550112 dest=7000 -> 100");

		// A call abroad is barred for this account.
		dial(app, "0044201234");
		choose("0105550112");
		assertEquals(app.getString(R.string.call_b_t_error_CallRestricted), SettingsDriver.toastText());
		assertServerLogged("callback id=1012 src=0105550112 dest=0044201234 -> 103");

		// Call-through, as the settings screen stores it: the SIM's number is the source, and the
		// accepted request dials the access number ('#' escaped).
		TestPhone.preferences().edit().putString("IntegratedDialType", "E_IntegratedDial_CallThrough").commit();
		Receiver.getInstance().mAppSetting.GetSetting();
		dial(app, "7000");
		choose(app.getString(R.string.callthrough_name));
		assertServerLogged("callthrough id=1012 src=0105551012 dest=7000 -> 100");
		Intent call = shadowOf(TestPhone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:15881012%23", call.getDataString());
	}

	/** Runs the call-service stand-in with the accounts given; returns its URL. */
	private String startServer(String strAccounts) throws IOException {
		m_clsAccounts = File.createTempFile("accounts", ".txt");
		Files.write(m_clsAccounts.toPath(), strAccounts.getBytes(StandardCharsets.UTF_8));
		m_clsServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/callservice/CallServiceServer.java", "0", m_clsAccounts.getPath()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(m_clsServer.getInputStream(), StandardCharsets.UTF_8));
		String strFirst = reader.readLine();
		assertTrue(strFirst, strFirst != null && strFirst.startsWith("call service on http://127.0.0.1:"));
		Thread thread = new Thread(() -> {
			try {
				String strLine;
				while ((strLine = reader.readLine()) != null)
					m_listServerLog.add(strLine);
			} catch (IOException e) {
				// the server ended
			}
		});
		thread.setDaemon(true);
		thread.start();
		return strFirst.substring("call service on ".length());
	}

	/** The server printed the line (its log of a request and its answer). */
	private void assertServerLogged(String strLine) {
		assertTrue(strLine + " in " + m_listServerLog, TestPhone.waitFor(() -> m_listServerLog.contains(strLine), 2000));
	}

	/** Types the number on the dialer tab and presses call: the app opens CallSelectionDialog. */
	private void dial(PhoneanApp app, String strNumber) {
		app.getTabHost().setCurrentTab(PhoneanApp.TAB_DIALER);
		TestPhone.idle();
		PageDialer dialer = (PageDialer) app.getCurrentActivity();
		assertTrue("call button enabled", TestPhone.waitFor(() -> dialer.findViewById(R.id.dialsipcall_button).isEnabled(), 3000));
		((EditText) dialer.findViewById(R.id.dial_edittext)).setText(strNumber);
		dialer.findViewById(R.id.dialsipcall_button).performClick();
		CallJob.start(CallSelectionDialog.class, 2000);
	}

	/** Picks the entry of the dialog's choice list, then OK. */
	private void choose(String strEntry) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		int iIndex = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (strEntry.equals(String.valueOf(list.getAdapter().getItem(i))))
				iIndex = i;
		}
		assertTrue("no entry " + strEntry, iIndex >= 0);
		shadowOf(dialog).clickOnItem(iIndex);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle();
	}
}
