/*
 * Checks the call-log screens using rows written straight into the app's database. It covers the
 * calls tab with its type filter, row menu and delete-all, a call's own page, and the dialer's
 * list filtered by typed digits. Log stamps each call one minute earlier than the one before, so
 * the rows inserted first are the newest. Rows waits for the expected count before reading the
 * numbers shown.
 */
package com.pelrolix.app;

import static com.pelrolix.app.PageDriver.chooseContextItem;
import static com.pelrolix.app.PageDriver.chooseMenuItem;
import static com.pelrolix.app.PageDriver.clickDialogButton;
import static com.pelrolix.app.PageDriver.rowTexts;
import static com.pelrolix.app.PageDriver.startNext;
import static com.pelrolix.app.PageDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The call log: the calls tab (PageCalls) with PhoneanApp's "Show calls" and "Delete all" items,
 * a call's page (PageCallsView) and the dialer's list. The rows are written as the call screen
 * writes them, through PhoneanDbAdapter.insertCalls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest
{
	private ActivityController<PhoneanApp> m_clsApp;
	/**
	 * Starts at the test's start time and only moves back, one minute for each logged call.
	 */
	private long m_lNow = System.currentTimeMillis();

	@Before
	public void Launch()
	{
		m_clsApp = PageDriver.launch();
	}

	@After
	public void Close()
	{
		DatabaseManager.close();
	}

	/** Logs a call; each one is a minute older than the one before. */
	private long Log(String strNumber, String strDisplayName, int iType, int iNew, long lDuration)
	{
		// For example, the first call is dated one minute before the test starts and the second
		// two minutes before. The lists therefore show the calls in the order they were inserted.
		m_lNow -= 60000;
		return DatabaseManager.engine(null).insertCalls(strNumber, strDisplayName, new Date(m_lNow), lDuration, iType, iNew,
				"", 0, "", "call-" + strNumber + "@127.0.0.1");
	}

	private static List<String> Rows(ListView lv, int iCount) throws InterruptedException
	{
		// Waits up to 5 s for exactly iCount rows, because the list can reload after a filter or a
		// delete.
		waitFor(iCount + " calls", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == iCount, 5000);
		return rowTexts(lv, R.id.phonenumber);
	}

	private static void ShowCalls(PageCalls clsPage, int iChoice)
	{
		chooseMenuItem(clsPage, PhoneanApp.MENU_CALLLOGTYPE_ID);
		// The latest dialog is the type menu that was just opened; the item position picks the
		// filter.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(iChoice);
	}

	@Test
	public void ListAllMissedDialledReceived() throws InterruptedException
	{
		Log("1001", "", 1, 0, 30);
		Log("1002", "", 2, 0, 40);
		Log("1003", "", 3, 1, 0);
		Log("1004", "", 4, 1, 0);
		PageCalls clsPage = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CALLS, PageCalls.class);
		ListView lv = clsPage.findViewById(R.id.callslist);
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), Rows(lv, 4));

		// Choice 1 keeps only type 3, choice 2 only type 2, and choice 3 only type 1. Choice 0
		// brings back all four rows, type 4 included.
		ShowCalls(clsPage, 1);
		assertEquals(Arrays.asList("1003"), Rows(lv, 1));
		ShowCalls(clsPage, 2);
		assertEquals(Arrays.asList("1002"), Rows(lv, 1));
		ShowCalls(clsPage, 3);
		assertEquals(Arrays.asList("1001"), Rows(lv, 1));
		ShowCalls(clsPage, 0);
		assertEquals(4, Rows(lv, 4).size());
	}

	@Test
	public void ViewThenDeleteFromIt() throws InterruptedException
	{
		Log("1001", "Alice", 1, 0, 125);
		Log("1003", "", 3, 1, 0);
		PageCalls clsPage = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CALLS, PageCalls.class);
		ListView lv = clsPage.findViewById(R.id.callslist);
		assertEquals(Arrays.asList("1001", "1003"), Rows(lv, 2));

		lv.performItemClick(null, 0, 0);
		// The tabs are paused while the call's page covers them, and resumed after it closes so
		// that the list reloads.
		m_clsApp.pause();
		PageCallsView clsView = startNext(PageCallsView.class).get();
		assertEquals("Incoming call", ((TextView) clsView.findViewById(R.id.callType)).getText().toString());
		// The 125 s duration is shown as 2 mins and 5 secs (2 × 60 + 5), and type 1 reads as an
		// incoming call.
		assertEquals("2 mins 5 secs", ((TextView) clsView.findViewById(R.id.callDuration)).getText().toString());
		ListView lvView = clsView.findViewById(R.id.callsviewlist);
		// The page's rows are its actions, and only the Call row carries the number.
		assertEquals(Arrays.asList("Call|1001", "Send text message|", "View or add contact|"), rowTexts(lvView, R.id.phonenumber, R.id.phonenumber2));

		chooseMenuItem(clsView, PageCallsView.MENU_DELETE_ID);
		// Deleting from the call's page also closes the page.
		assertTrue(clsView.isFinishing());
		m_clsApp.resume();
		assertEquals(Arrays.asList("1003"), Rows(lv, 1));
	}

	@Test
	public void DeleteOneThenAll() throws InterruptedException
	{
		Log("1001", "", 1, 0, 30);
		Log("1002", "", 2, 0, 40);
		Log("1003", "", 2, 0, 50);
		PageCalls clsPage = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CALLS, PageCalls.class);
		ListView lv = clsPage.findViewById(R.id.callslist);
		assertEquals(3, Rows(lv, 3).size());

		// Row 1 is the middle call, 1002; the rows before and after it stay.
		chooseContextItem(lv, 1, "Delete");
		assertEquals(Arrays.asList("1001", "1003"), Rows(lv, 2));

		chooseMenuItem(clsPage, PhoneanApp.MENU_DELETEALLCALLS_ID);
		// Delete all asks before acting. The positive button confirms it, and both the list and
		// the table end up empty.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Rows(lv, 0).size());
		assertEquals(0, DatabaseManager.engine(null).getCountCalls());
	}

	@Test
	public void DialerListFiltersAsYouType() throws InterruptedException
	{
		Log("1001", "Alice", 1, 0, 30);
		Log("2002", "Bob", 2, 0, 40);
		Log("1003", "Carol", 3, 1, 0);
		DatabaseManager.engine(null).insertContacts("Dora", "", "", new String[] { "1009", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 1, "", "");
		DeviceContactsProvider.install().addContact("Eve", "1005", Phone.TYPE_MOBILE);
		PageDialer clsDialer = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_DIALER, PageDialer.class);
		ListView lv = clsDialer.findViewById(R.id.callslist);
		// Before any digit is typed, the dialer lists the logged calls, newest first.
		assertEquals(Arrays.asList("1001", "2002", "1003"), Rows(lv, 3));

		// Pressing 1, 0, 0 types "100". The logged calls 1001 and 1003 match and show their names,
		// while 2002 does not. The app contact's 1009 and the device contact's 1005 follow, each
		// with its type label.
		for (int iKey : new int[] { R.id.dial1_button, R.id.dial0_button, R.id.dial0_button }) {
			clsDialer.findViewById(iKey).performClick();
		}
		// the log's numbers that hold the digits, then the app's contacts and the phone's that do
		List<String> expected = Arrays.asList("Alice", "Carol", "Work 1009", "Mobile 1005");
		waitFor("the list for 100", () -> expected.equals(rowTexts(lv, R.id.phonenumber2)), 5000);

		chooseContextItem(lv, 0, "Delete");
		waitFor("1001 gone from the list", () -> !rowTexts(lv, R.id.phonenumber).contains("1001"), 5000);
		// Deleting from the filtered list removes the logged call itself, so the three logged
		// calls become two.
		assertEquals(2, DatabaseManager.engine(null).getCountCalls());
	}
}
