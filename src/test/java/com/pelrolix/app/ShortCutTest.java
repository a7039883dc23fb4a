/*
 * Reads the launcher install broadcasts the app sends. The first test opens the shortcut
 * preference in Settings, names the shortcut, and checks the broadcast's name, its icon resource
 * and a MAIN intent for PhoneanApp, then the toast and that the page finishes. The second logs
 * account 1010 in, stores a contact Bob with number 1011, and goes from the Contacts tab to Bob's
 * page and the shortcut icon of his number. It checks that broadcast, then launches PhoneanApp
 * with the shortcut's intent and waits for an INVITE to 1011.
 */
package com.pelrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrolix.app.settings.PageAdvancedSettings;
import com.pelrolix.app.settings.SettingsDriver;
import com.pelrolix.app.settings.ShortcutPreference;
import com.pelrolix.callmanager.CallSelectionDialog;
import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Home-screen shortcuts: the launcher's install broadcast the app sends for itself (Settings →
 * Storage → Home screen shortcut) and for a contact's number (the contact's page), and the
 * contact shortcut opening PhoneanApp, which dials its number.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortCutTest {
	/**
	 * This action string is compared against every recorded broadcast's action in lastInstall.
	 */
	private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	@After
	public void tearDown() {
		TestPhone.shutdown();
		// The contact test writes through DatabaseManager.engine, so the database is closed as
		// well, after TestPhone's shutdown.
		DatabaseManager.close();
	}

	/** The last install broadcast sent. */
	private static Intent lastInstall() {
		// Each match overwrites the one before, so the last install broadcast in recorded order is
		// returned. When there is none, the test fails with the action named instead of returning
		// null.
		Intent install = null;
		for (Intent intent : shadowOf(TestPhone.app()).getBroadcastIntents()) {
			if (INSTALL_SHORTCUT.equals(intent.getAction()))
				install = intent;
		}
		assertNotNull("no " + INSTALL_SHORTCUT, install);
		return install;
	}

	@Test
	public void appShortcutFromSettings() {
		ActivityController<PhoneanApp> app = TestPhone.start("1010");
		ActivityController<PageAdvancedSettings> settings = SettingsDriver.openSettings(app);
		ShortCut shortcut = SettingsDriver.open(settings, ShortcutPreference.class, ShortCut.class).get();

		((EditText) shortcut.findViewById(R.id.change_shortcut_name)).setText("My phone");
		shortcut.findViewById(R.id.create_shortcut).performClick();
		TestPhone.idle();

		Intent install = lastInstall();
		assertEquals("My phone", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// Compared by resource name, the package:type/name string that ShortcutIconResource
		// carries, rather than by numeric id.
		assertEquals(shortcut.getResources().getResourceName(R.drawable.icon64), icon.resourceName);
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(PhoneanApp.class.getName(), target.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, target.getAction());
		assertEquals(shortcut.getString(R.string.Create_Shortcut), SettingsDriver.toastText());
		// Creating the shortcut ends the page as well as sending the broadcast.
		assertTrue(shortcut.isFinishing());
	}

	@Test
	public void contactShortcutDialsItsNumber() {
		ActivityController<PhoneanApp> app = TestPhone.start("1010");
		// RegisterService restarts the engine just after starting it: forceLogin waits for the restart's 200
		assertTrue("logged in", TestPhone.forceLogin(20000));
		// Of the four number slots, only the first is filled, with "1011" and the type value 3.
		// The other slots are empty with type 0.
		DatabaseManager.engine(null).insertContacts("Bob", "", "", new String[] { "1011", "", "", "" },
				new int[] { 3, 0, 0, 0 }, 0, "", 0, "", "");

		// Contacts tab → Bob → the shortcut icon of his number
		app.get().getTabHost().setCurrentTab(PhoneanApp.TAB_CONTACTS);
		PageContacts contacts = (PageContacts) app.get().getCurrentActivity();
		ListView lvContacts = contacts.findViewById(R.id.contactList);
		// The contacts page fills its list off the main thread, so the test waits until the
		// adapter holds exactly one row, Bob, before clicking it.
		assertTrue(TestPhone.waitFor(() -> lvContacts.getAdapter() != null && lvContacts.getAdapter().getCount() == 1, 5000));
		// The clicked row is a fresh view taken from the adapter, at position 0 with id 0, so it
		// does not depend on the list having laid out its children.
		lvContacts.performItemClick(lvContacts.getAdapter().getView(0, null, lvContacts), 0, 0);
		PageContactsView view = SettingsDriver.startOver(app, PageContactsView.class).get();
		ListView lvNumbers = view.findViewById(R.id.contactsviewlist);
		assertTrue(TestPhone.waitFor(() -> lvNumbers.getChildCount() > 0, 5000));
		View icon = null;
		// Stops at the first laid-out row that has a view with the shortcut icon's id.
		// findViewById returns null for rows without one.
		for (int i = 0; icon == null && i < lvNumbers.getChildCount(); i++)
			icon = lvNumbers.getChildAt(i).findViewById(R.id.shortcutIcon);
		assertNotNull(icon);
		icon.performClick();
		TestPhone.idle();

		Intent install = lastInstall();
		assertEquals("Bob", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's intent carries the number in its "Number" extra, which PhoneanApp reads
		// when the launcher opens it.
		assertEquals("1011", target.getStringExtra("Number"));

		// the launcher opens the shortcut's intent
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Notes how many messages were already sent, so that only traffic after the launch is
		// searched through subList and the earlier REGISTERs are not counted.
		int iSent = TestPhone.sent().size();
		Robolectric.buildActivity(PhoneanApp.class, target).setup();
		// The launch is expected to ask first for CallSelectionDialog; startNext checks that and
		// starts it before the INVITE is awaited.
		SettingsDriver.startNext(CallSelectionDialog.class);
		assertTrue("INVITE to 1011", TestPhone.waitFor(() -> {
			List<String> listSent = TestPhone.sent();
			return TestPhone.count(listSent.subList(iSent, listSent.size()), "INVITE sip:1011@127.0.0.1") > 0;
		}, 10000));
	}
}
