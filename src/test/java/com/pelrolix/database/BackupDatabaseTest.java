/*
 * In @Before each test mounts external storage, starts the phone as 1010 and opens BackupDatabase
 * from the settings, and every helper then acts on that one screen. Helpers click its buttons and
 * wait on a toast, a file, a row count or a preference, since the work behind a click is not done
 * when performClick returns. importAndReregister takes the count of CSeq 1 REGISTERs before the
 * click and waits for it to grow, so an import passes only when both its data and the new
 * registration arrive. tearDown shuts the phone down before closing DatabaseManager.
 */
package com.pelrolix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.BackupDatabasePreference;
import com.pelrolix.app.settings.SettingsDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The backup screen (Settings → Storage → Backup and restore → BackupDatabase): contacts, calls
 * and the SMS box, the system settings and the account settings, written to and read back from
 * XML files on external storage. Each import stops the registration and starts it again, which
 * kamailio sees as a new registration (a new Call-ID, CSeq 1).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupDatabaseTest {
	/**
	 * Set in openBackupScreen and used by every helper and test.
	 */
	private BackupDatabase m_clsBackup;
	/**
	 * The folder where the exports write and the imports read, under external storage.
	 */
	private File m_clsDir;

	@Before
	public void openBackupScreen() {
		// Set before the screen opens, so storage is mounted from the screen's first moment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_clsBackup = SettingsDriver.open(SettingsDriver.openSettings(TestPhone.start("1010")),
				BackupDatabasePreference.class, BackupDatabase.class).get();
		m_clsDir = new File(Environment.getExternalStorageDirectory(), "iPECS_Communicator");
	}

	@After
	public void tearDown() {
		TestPhone.shutdown();
		DatabaseManager.close();
	}

	/** Clicks a button of the screen and waits for the toast of its export. */
	private void export(int iButton) {
		// All three exports show the same ExportSuccess text, so without this reset the toast left
		// by the previous export would end the wait at once.
		ShadowToast.reset();
		m_clsBackup.findViewById(iButton).performClick();
		String strExpected = m_clsBackup.getString(R.string.ExportSuccess);
		assertTrue("toast " + strExpected + ", last " + SettingsDriver.toastText(),
				TestPhone.waitFor(() -> strExpected.equals(SettingsDriver.toastText()), 10000));
	}

	private static int registrations() {
		// A count of the sent REGISTERs with CSeq 1, which marks each new registration: it grows
		// by one each time an import restarts the registration.
		return TestPhone.count(TestPhone.sent(), "REGISTER sip:", "CSeq: 1 REGISTER");
	}

	/**
	 * Clicks an import button (answering its file dialog, if any) and waits until the import
	 * shows in done and a new registration has gone out.
	 */
	private void importAndReregister(int iButton, boolean bDialog, BooleanSupplier done) {
		// Baseline taken before the click; if one registration has gone out so far, the wait below
		// needs a second one.
		int iRegistrations = registrations();
		m_clsBackup.findViewById(iButton).performClick();
		// The settings imports open a file dialog; it is answered without typing a name, pressing
		// OK on it as it opened.
		if (bDialog)
			answerDialog(null);
		// Both conditions sit in one wait, because the data check alone can come true before the
		// re-registration has gone out.
		assertTrue("imported and registered again", TestPhone.waitFor(() -> done.getAsBoolean() && registrations() > iRegistrations, 15000));
	}

	/** Types the file name (if given) into the open dialog and presses OK. */
	private static void answerDialog(String strName) {
		// The latest dialog is the one the click just before opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Exports pass a name for the savefilename field; imports pass null and leave the dialog
		// as it is.
		if (strName != null)
			((EditText) dialog.findViewById(R.id.savefilename)).setText(strName);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the OK click run before the caller goes on checking.
		TestPhone.idle();
	}

	@Test
	public void backupAndRestoreContactsCallsSms() {
		// a contact without e-mail, in a group
		DatabaseManager.engine(null).insertContacts("Alice", "", "", new String[] { "1011", "", "", "" },
				new int[] { 3, 0, 0, 0 }, 0, null, 0, "Friends", "note & <text>");
		// A fixed epoch time in milliseconds, so the date read back can be compared exactly.
		DatabaseManager.engine(null).insertCalls("1011", "Alice", new Date(1700000000000L), 42L, 1, 0, "", 0, "", "k1");
		// The SMS body holds markup, and the contact's note above holds & and <, so the XML export
		// and import must escape and restore them.
		DatabaseManager.engine(null).insertSMSBox("1011", "Alice", new Date(1700000001000L), "hi <b>there</b>", 814, 1, "s1");

		export(R.id.exportcontactstosdbutton);
		export(R.id.exportcallstosdbutton);
		export(R.id.exportsmsboxtosdbutton);
		assertTrue(new File(m_clsDir, "User_Contacts_Data.xml").isFile());
		assertTrue(new File(m_clsDir, "User_Calls_Data.xml").isFile());
		assertTrue(new File(m_clsDir, "User_Smsbox_Data.xml").isFile());

		// The tables are emptied, so the row count of 1 after each import can only come from the
		// files.
		for (String strTable : new String[] { "contacts", "calls", "smsbox" })
			DatabaseManager.engine(null).GetDatabase().delete(strTable, null, null);

		// These imports ask for no file; they read the fixed-name files the exports wrote.
		importAndReregister(R.id.importcontactsfromsdbutton, false, () -> SettingsDriver.rows("contacts") == 1);
		importAndReregister(R.id.importcallsfromsdbutton, false, () -> SettingsDriver.rows("calls") == 1);
		importAndReregister(R.id.importsmsboxfromsdbutton, false, () -> SettingsDriver.rows("smsbox") == 1);

		Cursor c = DatabaseManager.engine(null).GetDatabase().rawQuery("select * from contacts", null);
		c.moveToFirst();
		assertEquals("Alice", c.getString(c.getColumnIndex("account_name")));
		assertEquals("1011", c.getString(c.getColumnIndex("number1")));
		assertEquals(3, c.getInt(c.getColumnIndex("number1_type")));
		assertEquals("Friends", c.getString(c.getColumnIndex("groupname")));
		assertEquals("note & <text>", c.getString(c.getColumnIndex("notes")));
		// The contact went in without an e-mail, and after the round trip the column must be NULL.
		assertTrue("a missing e-mail stays missing", c.isNull(c.getColumnIndex("email")));
		c.close();

		c = DatabaseManager.engine(null).GetDatabase().rawQuery("select * from calls", null);
		c.moveToFirst();
		assertEquals("1011", c.getString(c.getColumnIndex("number")));
		assertEquals(1700000000000L, c.getLong(c.getColumnIndex("date")));
		assertEquals(42L, c.getLong(c.getColumnIndex("duration")));
		c.close();

		c = DatabaseManager.engine(null).GetDatabase().rawQuery("select * from smsbox", null);
		c.moveToFirst();
		assertEquals("hi <b>there</b>", c.getString(c.getColumnIndex("message")));
		assertEquals(814, c.getInt(c.getColumnIndex("type")));
		c.close();
	}

	@Test
	public void exportAndImportSystemAndAccountSettings() {
		// "9" is what gets exported; the change to "0" below makes the import's effect visible.
		TestPhone.preferences().edit().putString("setAccess_Code0", "9").commit();

		m_clsBackup.findViewById(R.id.exportsettingxmlfromsdbutton).performClick();
		answerDialog("office");
		assertTrue(TestPhone.waitFor(() -> new File(m_clsDir, "Systemconfig_office (127.0.0.1).xml").isFile(), 5000));
		m_clsBackup.findViewById(R.id.exportsettingxmlfromaccountbutton).performClick();
		answerDialog("me");
		assertTrue(TestPhone.waitFor(() -> new File(m_clsDir, "Account_me (127.0.0.1).xml").isFile(), 5000));

		// meanwhile the settings change: another access code, another user
		TestPhone.preferences().edit().putString("setAccess_Code0", "0").commit();
		// Switching to 1011 means only the account import can bring back 1010.
		TestPhone.setAccount("1011");

		importAndReregister(R.id.importsettingxmlfromsdbutton, true,
				() -> "9".equals(TestPhone.preferences().getString("setAccess_Code0", null)));
		// The static AppSettings copy has to follow the imported preference as well.
		assertEquals("9", AppSettings.m_strAccessCode0);

		// Marks how many messages had been sent, so the check below looks only at REGISTERs sent
		// after the account import.
		int iSent = TestPhone.sent().size();
		importAndReregister(R.id.importsettingxmlfromaccountbutton, true,
				() -> "1010".equals(TestPhone.preferences().getString("UserId", null)));
		assertTrue("registers as 1010 again", TestPhone.waitFor(() ->
				TestPhone.count(TestPhone.sent().subList(iSent, TestPhone.sent().size()), "REGISTER sip:", "From: ", "sip:1010@127.0.0.1") > 0, 5000));
	}

	@Test
	public void aSaveDialogLeftWithBackLeavesItsListingOutOfTheNextDialog() throws IOException {
		// Empty files are enough, since the dialogs only list the file names.
		m_clsDir.mkdirs();
		new File(m_clsDir, "Systemconfig_office (127.0.0.1).xml").createNewFile();
		new File(m_clsDir, "Account_me (127.0.0.1).xml").createNewFile();

		m_clsBackup.findViewById(R.id.exportsettingxmlfromsdbutton).performClick();
		// Cancel stands for leaving the save dialog with Back, without pressing OK.
		ShadowDialog.getLatestDialog().cancel();
		m_clsBackup.findViewById(R.id.importsettingxmlfromaccountbutton).performClick();
		ListAdapter names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		// Two files are on disk, but only the account file may be listed; the system listing of
		// the cancelled save dialog must not carry over.
		assertEquals(1, names.getCount());
		// The item is the file name without "Account_" and ".xml".
		assertEquals("me (127.0.0.1)", names.getItem(0));
	}
}
