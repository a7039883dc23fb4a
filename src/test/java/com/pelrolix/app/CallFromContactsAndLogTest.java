/*
 * Runs real calls from the app against a SIP server and sipp far ends. A test places a call from a
 * contact or from the log, or accepts one from a sipp caller, and then checks the call log that
 * the call screen writes. Activities the app starts are caught through Robolectric's
 * started-activity queue and recorded, so that teardown can wait for the call screen to close
 * before destroying them. The sipp processes are recorded too, and they are killed last.
 */
package com.pelrolix.app;

import static com.pelrolix.app.PageDriver.chooseContextItem;
import static com.pelrolix.app.PageDriver.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.pelrolix.callmanager.CallSelectionDialog;
import com.pelrolix.callmanager.PageCallControl;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Calls from the contacts and the call log, and the log the call screen writes, for test user 1009
 * logged in at kamailio (stubs/kamailio.cfg). The far ends are sipp: the test number 7000 (a sipp
 * uas on 127.0.0.1:5070), and the caller 7000 of sipp/caller-hangs-up.xml on 127.0.0.1:5090.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFromContactsAndLogTest
{
	private static final String USER = "1009";
	private ActivityController<PhoneanApp> m_clsApp;
	private final List<Process> m_listSipp = new ArrayList<Process>();
	private final List<ActivityController<? extends Activity>> m_listStarted = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void Login()
	{
		// a device has a contacts provider; the call screen looks the caller up in it
		DeviceContactsProvider.install();
		m_clsApp = TestPhone.start(USER);
		String strRefused = TestPhone.app().getString(R.string.notify_loginerror);
		// Login first waits up to 15 s for Receiver's notice to show the app's login-error text.
		// forceLogin must then bring the phone to logged in within 5 s. Both must hold before any
		// test runs.
		assertTrue("200 not refused", TestPhone.waitFor(() -> strRefused.equals(Receiver.getInstance().m_strNotifyText), 15000));
		assertTrue("not logged in", TestPhone.forceLogin(5000));
	}

	@After
	public void Shutdown()
	{
		// the call screen closes once its call is over, and Android destroys what finished (the
		// call screen leaves Receiver's static call-state listener set until then)
		for (ActivityController<? extends Activity> clsStarted : m_listStarted) {
			// A call screen gets up to 10 s to finish once its call is over. Only finished
			// activities are taken down, through pause, stop and destroy, in the order Android
			// uses.
			if (clsStarted.get() instanceof PageCallControl) TestPhone.waitFor(() -> clsStarted.get().isFinishing(), 10000);
			if (clsStarted.get().isFinishing()) clsStarted.pause().stop().destroy();
		}
		// The phone and the database are closed before the sipp processes are killed.
		TestPhone.shutdown();
		DatabaseManager.close();
		for (Process sipp : m_listSipp) sipp.destroy();
	}

	private static long Contact(String strName, String strNumber)
	{
		// Puts the number in the first of four slots. The type array gives each slot its type, in
		// the same order as the form's work, mobile, home and other fields.
		return DatabaseManager.engine(null).insertContacts(strName, "", "", new String[] { strNumber, "", "", "" },
				new int[] { 3, 2, 1, 7 }, 0, "", 1, "", "");
	}

	/** The next activity the app starts that is of class cls, started as Android would. */
	private <T extends Activity> ActivityController<T> Started(Class<T> cls)
	{
		Intent[] intent = new Intent[1];
		// getNextStartedActivity takes one intent off the queue on each call, so intents for other
		// classes are passed over while polling. The loop stops on the first intent for cls, or
		// the assertion fails after 10 s.
		assertTrue("no " + cls.getSimpleName(), TestPhone.waitFor(() ->
				(intent[0] = shadowOf(TestPhone.app()).getNextStartedActivity()) != null
				&& cls.getName().equals(intent[0].getComponent().getClassName()), 10000));
		// setup takes the activity through create, start and resume using the caught intent. The
		// controller is kept so that Shutdown can take it down later.
		ActivityController<T> clsStarted = Robolectric.buildActivity(cls, intent[0]).setup();
		m_listStarted.add(clsStarted);
		return clsStarted;
	}

	/** The call step the pages share: DialogSelectOptions opens CallSelectionDialog, which dials. */
	private void Dialled(String strNumber)
	{
		Started(CallSelectionDialog.class);
		// The INVITE is counted among the messages the phone has sent, so this step passes once
		// the request leaves, whether or not the far end answers.
		assertTrue("no INVITE to " + strNumber, TestPhone.waitFor(() ->
				TestPhone.count(TestPhone.sent(), "INVITE sip:" + strNumber + "@127.0.0.1") > 0, 5000));
	}

	/** sipp with its SIP on 127.0.0.1:iPort and its media on iPort + 4, for one call. */
	private Process Sipp(int iPort, String... arrArgs) throws Exception
	{
		File dir = Files.createTempDirectory("sipp").toFile();
		// Each sipp runs a single call (-m 1), gives up after 40 s and reads nothing from stdin.
		// For port 5070, its media goes to port 5074.
		List<String> command = new ArrayList<String>(Arrays.asList("sipp", "-i", TestPhone.SERVER, "-p", String.valueOf(iPort),
				"-mi", TestPhone.SERVER, "-mp", String.valueOf(iPort + 4), "-m", "1", "-timeout", "40s", "-nostdin"));
		command.addAll(Arrays.asList(arrArgs));
		// Each sipp runs in its own temporary directory, with stdout and stderr merged into
		// sipp.out there.
		Process sipp = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "sipp.out")).start();
		m_listSipp.add(sipp);
		return sipp;
	}

	private static String Scenario(String strName) throws Exception
	{
		File file = File.createTempFile("scenario", ".xml");
		// sipp takes its scenario as a file path, so the classpath resource is copied out to a
		// temporary file. A missing resource fails the test with the scenario's name.
		try (InputStream in = CallFromContactsAndLogTest.class.getResourceAsStream("/sipp/" + strName)) {
			assertNotNull("no scenario " + strName, in);
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}

	/** The types and numbers of the logged calls, e.g. "2 7000". */
	private static List<String> Logged()
	{
		List<String> list = new ArrayList<String>();
		// Each row is read as its type and its number joined by a space; for example, type 2 with
		// number 7000 gives "2 7000".
		Cursor C = DatabaseManager.engine(null).fetchAllCalls(0, 0);
		while (C.moveToNext()) list.add(C.getInt(C.getColumnIndex("type")) + " " + C.getString(C.getColumnIndex("number")));
		C.close();
		return list;
	}

	@Test
	public void CallFromAContactIsLoggedAsDialled() throws Exception
	{
		Process callee = Sipp(5070, "-sn", "uas");
		Contact("Seven", "7000");
		PageContacts clsContacts = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CONTACTS, PageContacts.class);
		ListView lv = clsContacts.findViewById(R.id.contactList);
		assertTrue(TestPhone.waitFor(() -> rowTexts(lv, R.id.contactEntryText).equals(Arrays.asList("Seven")), 5000));

		lv.performItemClick(null, 0, 0);
		PageContactsView clsView = Started(PageContactsView.class).get();
		ListView lvView = clsView.findViewById(R.id.contactsviewlist);
		lvView.performItemClick(null, 0, 0);
		Dialled("7000");

		PageCallControl clsScreen = Started(PageCallControl.class).get();
		// The first entry of Receiver's call state must reach 3 within 10 s before the hang-up
		// button is pressed.
		assertTrue("call not up", TestPhone.waitFor(() -> Receiver.getInstance().m_iCallState[0] == 3, 10000));
		clsScreen.findViewById(R.id.btnCancelHangup).performClick();
		// The uas exits once its single call has ended, so its exit shows that the hang-up reached
		// it.
		assertTrue("callee still in the call", TestPhone.waitFor(() -> !callee.isAlive(), 10000));
		// The result of this wait is not checked. The assertion after it is what fails, and it
		// reports the actual log.
		TestPhone.waitFor(() -> Logged().equals(Arrays.asList("2 7000")), 5000);
		assertEquals(Arrays.asList("2 7000"), Logged());
	}

	@Test
	public void CallBackFromTheLog() throws Exception
	{
		// One logged call from 1099 gives the log a row to call back from.
		DatabaseManager.engine(null).insertCalls("1099", "", new Date(), 20, 1, 0, "", 0, "", "call-1099@127.0.0.1");
		PageCalls clsCalls = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CALLS, PageCalls.class);
		ListView lv = clsCalls.findViewById(R.id.callslist);
		assertTrue(TestPhone.waitFor(() -> rowTexts(lv, R.id.phonenumber).equals(Arrays.asList("1099")), 5000));

		chooseContextItem(lv, 0, "Call");
		Dialled("1099");
		// Only the start of the call screen is checked here; Shutdown then waits for that screen
		// to finish.
		Started(PageCallControl.class);
	}

	@Test
	public void ReceivedCallIsLogged() throws Exception
	{
		// The scenario's caller, on port 5090, calls USER through the server's port 5060.
		Process caller = Sipp(5090, "-sf", Scenario("caller-hangs-up.xml"), "-s", USER, TestPhone.SERVER + ":5060");
		PageCallControl clsScreen = Started(PageCallControl.class).get();
		// Accept is pressed only after the call screen has enabled it.
		assertTrue("Accept not ready", TestPhone.waitFor(() -> clsScreen.findViewById(R.id.btnCallAccept).isEnabled(), 10000));
		clsScreen.findViewById(R.id.btnCallAccept).performClick();
		assertTrue("caller still in the call", TestPhone.waitFor(() -> !caller.isAlive(), 15000));
		// An exit value of 0 means sipp completed its scenario.
		assertEquals(0, caller.exitValue());
		TestPhone.waitFor(() -> Logged().equals(Arrays.asList("1 7000")), 5000);
		assertEquals(Arrays.asList("1 7000"), Logged());
	}
}
