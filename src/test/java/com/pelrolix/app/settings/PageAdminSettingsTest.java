/*
 * Each test starts the app as account 1010 with external storage reported as mounted. It reaches
 * the admin screen through SettingsDriver and checks database rows, toasts and started intents.
 * One test clicks the add-test-data entry, waits for three tables to reach their counts, then
 * shows the contacts tab and reads its last row. The other waits for the day's SIP log file to
 * hold a sent REGISTER and a received 401, checks the state-log toast, then opens Settings and
 * checks that the send-log intent points at that same file. tearDown shuts the phone down and
 * closes DatabaseManager after each test.
 */
package com.pelrolix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The admin screen (the code *#747 dialled on the dialer): test data for the lists, and the SIP
 * log that the "Save SIP log" setting writes to a file, the state log shown on demand, and the
 * log file handed to an e-mail app from Settings → Storage → Send log file.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAdminSettingsTest {
	/**
	 * The controller is kept from start() so a test can resume the app after pausing the admin
	 * screen.
	 */
	private ActivityController<PhoneanApp> m_clsApp;

	@Before
	public void start() {
		// Storage is marked as mounted before the app starts because the SIP log file is expected
		// under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_clsApp = TestPhone.start("1010");
	}

	@After
	public void tearDown() {
		TestPhone.shutdown();
		DatabaseManager.close();
	}

	@Test
	public void addTestDataFillsListsToTheirLimits() {
		ActivityController<PageAdminSettings> admin = SettingsDriver.openAdminSettings(m_clsApp);
		SettingsDriver.click(admin.get(), SettingsDriver.find(admin.get().getPreferenceScreen(), AddTestDataPreference.class));

		// the limits: 100 messages, 100 calls; contacts up to 10 (the limit of 1000 less 990)
		assertTrue(TestPhone.waitFor(() -> SettingsDriver.rows("smsbox") == 100 && SettingsDriver.rows("calls") == 100 && SettingsDriver.rows("contacts") == 10, 20000));
		// Once the counts are reached, the app is run on and the counts are checked again, so an
		// insert past the limits would still show up.
		TestPhone.run(500);
		assertEquals(100, SettingsDriver.rows("smsbox"));
		assertEquals(100, SettingsDriver.rows("calls"));
		assertEquals(10, SettingsDriver.rows("contacts"));

		// the contacts tab lists them
		admin.pause().stop();
		m_clsApp.resume();
		m_clsApp.get().getTabHost().setCurrentTab(PhoneanApp.TAB_CONTACTS);
		ListView lvContacts = m_clsApp.get().getCurrentActivity().findViewById(R.id.contactList);
		assertTrue(TestPhone.waitFor(() -> lvContacts.getAdapter() != null && lvContacts.getAdapter().getCount() == 10, 5000));
		// Position 9 is the tenth and last of the 10 contacts, so its text must contain "name 9".
		View row = lvContacts.getAdapter().getView(9, null, lvContacts);
		String strRow = ((TextView) row.findViewById(R.id.contactEntryText)).getText().toString();
		assertTrue(strRow, strRow.contains("name 9"));
	}

	@Test
	public void sipLogSavedViewedAndSent() throws Exception {
		// The file name carries today's date in yyyy-MM-dd form, so the test looks for the file of
		// the day it runs.
		String strToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File log = new File(Environment.getExternalStorageDirectory(), "iPECS_Communicator/Log/SIPLog_" + strToday + ".txt");
		assertTrue("REGISTER and its 401 in the log file", TestPhone.waitFor(() -> {
			String strLog = read(log);
			// Each logged message starts with a "Send" or "Recv" line, followed by its first SIP
			// line.
			return strLog.contains("Send\nREGISTER sip:127.0.0.1 SIP/2.0") && strLog.contains("Recv\nSIP/2.0 401");
		}, 15000));

		ActivityController<PageAdminSettings> admin = SettingsDriver.openAdminSettings(m_clsApp);
		assertTrue(((CheckBoxPreference) admin.get().findPreference("ShowSIPLog")).isChecked());

		// the state log, newest first
		ShadowToast.reset();
		List<String> listStates = new ArrayList<String>(Receiver.getInstance().mlistState);
		Collections.reverse(listStates);
		assertTrue(listStates.size() > 0);
		SettingsDriver.click(admin.get(), SettingsDriver.find(admin.get().getPreferenceScreen(), LogViewPreference.class));
		assertTrue(TestPhone.waitFor(() -> SettingsDriver.toastText() != null, 2000));
		assertTrue(SettingsDriver.toastText().startsWith(String.join("\n", listStates)));

		admin.pause().stop();
		m_clsApp.resume();
		ActivityController<PageAdvancedSettings> settings = SettingsDriver.openSettings(m_clsApp);
		SettingsDriver.click(settings.get(), settings.get().findPreference("send_logfile"));
		// The intent is read from the shadow directly rather than through
		// SettingsDriver.startNext, because it names an action and not one of the app's classes,
		// which startNext asserts.
		Intent send = shadowOf(TestPhone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * A missing file or an IOException gives "", so the polling lambda keeps waiting instead of
	 * throwing.
	 */
	private static String read(File file) {
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
