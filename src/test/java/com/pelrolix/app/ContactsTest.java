/*
 * Drives the app's own contact screens on its database. It covers adding through the form,
 * refusing bad input, editing from the list's row menu, searching, deleting, and showing contacts
 * that have no name. The tabs are paused while the form or a contact's page covers them and
 * resumed afterwards, and that resume is what makes the list reload. Rows then waits for both the
 * row count and the header's count before reading the names.
 */
package com.pelrolix.app;

import static com.pelrolix.app.PageDriver.chooseContextItem;
import static com.pelrolix.app.PageDriver.chooseMenuItem;
import static com.pelrolix.app.PageDriver.clickDialogButton;
import static com.pelrolix.app.PageDriver.latestToast;
import static com.pelrolix.app.PageDriver.rowTexts;
import static com.pelrolix.app.PageDriver.startNext;
import static com.pelrolix.app.PageDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own contacts: the contacts tab (PageContacts), the form (PageContactAdder) and the
 * contact's page (PageContactsView), on the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private ActivityController<PhoneanApp> m_clsApp;
	private PageContacts m_clsPage;
	private ListView m_lvContacts;
	private TextView m_tvHeader;

	@Before
	public void Launch() throws InterruptedException
	{
		m_clsApp = PageDriver.launch();
		m_clsPage = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CONTACTS, PageContacts.class);
		m_lvContacts = m_clsPage.findViewById(R.id.contactList);
		m_tvHeader = m_clsPage.findViewById(R.id.tvListHeader);
		// The list's adapter can be set after the tab opens, so each test starts only once it
		// exists.
		waitFor("the contact list", () -> m_lvContacts.getAdapter() != null, 5000);
	}

	@After
	public void Close()
	{
		DatabaseManager.close();
	}

	/** The form the app opened over the tabs. */
	private PageContactAdder OpenForm()
	{
		// Pausing the tabs first matches Android covering them with the form; startNext then
		// builds the form that the menu or row item asked for.
		m_clsApp.pause();
		return startNext(PageContactAdder.class).get();
	}

	private static void Fill(PageContactAdder clsAdder, String strName, String[] arrNumber, int[] arrTypePos, String strEmail)
	{
		// The two arrays are parallel: index 0 is work, 1 is mobile, 2 is home and 3 is other.
		// arrTypePos[i] is the spinner position for field i.
		int[] arrField = { R.id.contactWorkEditText, R.id.contactMobileEditText, R.id.contactHomeEditText, R.id.contactOtherEditText };
		int[] arrSpinner = { R.id.contactWorkTypeSpinner, R.id.contactMobileTypeSpinner, R.id.contactHomeTypeSpinner, R.id.contactOtherTypeSpinner };
		((EditText) clsAdder.findViewById(R.id.contactNameEditText)).setText(strName);
		// Only the first arrNumber.length slots are set, and the other fields keep whatever the
		// form already shows.
		for (int i = 0; i < arrNumber.length; i++) {
			((EditText) clsAdder.findViewById(arrField[i])).setText(arrNumber[i]);
			((Spinner) clsAdder.findViewById(arrSpinner[i])).setSelection(arrTypePos[i]);
		}
		((EditText) clsAdder.findViewById(R.id.contactEmailEditText)).setText(strEmail);
	}

	/** Saves; when the form closes, the tab comes back and reloads. */
	private boolean Save(PageContactAdder clsAdder)
	{
		clsAdder.findViewById(R.id.contactSaveButton).performClick();
		// A refused save leaves the form open and the tabs paused, so the tabs are resumed only
		// when the form finishes.
		if (clsAdder.isFinishing()) m_clsApp.resume();
		return clsAdder.isFinishing();
	}

	/** Back to the tab, as after a visit to another tab: the list reloads from the database. */
	private void Reshow()
	{
		// Contacts inserted straight into the database show up only after this pause and resume.
		m_clsApp.pause();
		m_clsApp.resume();
	}

	private List<String> Rows(int iCount) throws InterruptedException
	{
		// Both the count and the header are awaited, for up to 5 s, since the adapter and the
		// header text can change at different moments of a reload.
		waitFor(iCount + " contacts", () -> m_lvContacts.getAdapter() != null
				&& m_lvContacts.getAdapter().getCount() == iCount
				&& m_tvHeader.getText().toString().equals("Showing " + iCount + " contacts"), 5000);
		return Shown();
	}

	private List<String> Shown()
	{
		return rowTexts(m_lvContacts, R.id.contactEntryText);
	}

	private static long Insert(String strName, String... arrNumber)
	{
		String[] arrSlot = { "", "", "", "" };
		// Numbers fill the slots starting from the first; for example, two numbers give {"2001",
		// "2002", "", ""}. At most four numbers fit.
		System.arraycopy(arrNumber, 0, arrSlot, 0, arrNumber.length);
		// Every inserted contact gets the same slot types, so the second slot is always the one
		// the form shows as mobile.
		return DatabaseManager.engine(null).insertContacts(strName, "", "", arrSlot, new int[] { 3, 2, 1, 7 }, 0, "", 1, "", "");
	}

	/** The contact's page lists "type label|number" for each number, then the e-mail (always labelled "Other"). */
	private static List<String> ViewRows(PageContactsView clsView)
	{
		return rowTexts((ListView) clsView.findViewById(R.id.contactsviewlist), R.id.phoneNumberType, R.id.phoneNumber);
	}

	@Test
	public void AddWithSeveralNumbersThenView() throws InterruptedException
	{
		chooseMenuItem(m_clsPage, PhoneanApp.MENU_ADDCONTACT_ID);
		PageContactAdder clsAdder = OpenForm();
		// the third field is given the "Mobile" type instead of its default "Home"
		Fill(clsAdder, "Alice", new String[] { "1001", "010-2222-3333", "7000" }, new int[] { 0, 1, 1 }, "alice@example.com");
		assertTrue(Save(clsAdder));
		assertEquals(Arrays.asList("Alice"), Rows(1));

		m_lvContacts.performItemClick(null, 0, 0);
		PageContactsView clsView = startNext(PageContactsView.class).get();
		assertEquals("Alice", ((TextView) clsView.findViewById(R.id.contactsName)).getText().toString());
		// Numbers are listed in slot order with their labels and with the dashes dropped, and the
		// e-mail comes last.
		assertEquals(Arrays.asList("Work|1001", "Mobile|01022223333", "Mobile|7000", "Other|alice@example.com"), ViewRows(clsView));
	}

	@Test
	public void SaveRefusesMissingNameAndRepeatedNumber() throws InterruptedException
	{
		Insert("Alice", "1001");
		chooseMenuItem(m_clsPage, PhoneanApp.MENU_ADDCONTACT_ID);
		PageContactAdder clsAdder = OpenForm();
		Fill(clsAdder, "", new String[] { "1001" }, new int[] { 0 }, "");
		// A missing name is refused with a toast, and the form stays open.
		assertTrue(!Save(clsAdder));
		assertEquals("Please enter a contact name.", latestToast());
		Fill(clsAdder, "Bob", new String[] { "1001" }, new int[] { 0 }, "");
		// A number that another contact already holds is refused the same way; only a new number
		// lets the save through.
		assertTrue(!Save(clsAdder));
		assertEquals("This number is already saved.", latestToast());
		Fill(clsAdder, "Bob", new String[] { "2001" }, new int[] { 0 }, "");
		assertTrue(Save(clsAdder));
		assertEquals(Arrays.asList("Alice", "Bob"), Rows(2));
	}

	@Test
	public void EditFromTheList() throws InterruptedException
	{
		// The second number lands in the mobile slot, which is why the form later shows it in the
		// mobile field.
		long lRowId = Insert("Bob", "2001", "2002");
		Reshow();
		assertEquals(Arrays.asList("Bob"), Rows(1));

		chooseContextItem(m_lvContacts, 0, "Edit");
		PageContactAdder clsAdder = OpenForm();
		assertEquals("Bob", ((EditText) clsAdder.findViewById(R.id.contactNameEditText)).getText().toString());
		assertEquals("2002", ((EditText) clsAdder.findViewById(R.id.contactMobileEditText)).getText().toString());
		((EditText) clsAdder.findViewById(R.id.contactNameEditText)).setText("Bobby");
		((EditText) clsAdder.findViewById(R.id.contactMobileEditText)).setText("2999");
		assertTrue(Save(clsAdder));
		assertEquals(Arrays.asList("Bobby"), Rows(1));
		// The edit changes the same row in place: number2, the mobile slot, now holds the new
		// number.
		Cursor C = DatabaseManager.engine(null).fetchContacts(lRowId);
		assertEquals("2999", C.getString(C.getColumnIndex("number2")));
		C.close();
	}

	@Test
	public void SearchByNameNumberAndHangulInitials() throws InterruptedException
	{
		Insert("홍길동", "1001");
		Insert("김철수", "2002");
		Insert("Carol", "3003");
		Reshow();
		assertEquals(3, Rows(3).size());

		EditText etSearch = m_clsPage.findViewById(R.id.name_edittext);
		etSearch.setText("ㅎㄱ");
		// Each search waits for the list to match, because filtering follows the text change.
		// Hangul initials match a name, digits match a number, and letters match inside a name.
		waitFor("the Hangul initials' match", () -> Shown().equals(Arrays.asList("홍길동")), 5000);
		etSearch.setText("200");
		waitFor("the number's match", () -> Shown().equals(Arrays.asList("김철수")), 5000);
		etSearch.setText("aro");
		waitFor("the name's match", () -> Shown().equals(Arrays.asList("Carol")), 5000);
	}

	@Test
	public void DeleteOneThenAll() throws InterruptedException
	{
		Insert("Alice", "1001");
		Insert("Bob", "2001");
		Insert("Carol", "3001");
		Reshow();
		assertEquals(Arrays.asList("Alice", "Bob", "Carol"), Rows(3));

		chooseContextItem(m_lvContacts, 1, "Delete");
		// Deleting one contact asks before acting; the positive button confirms it.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alice", "Carol"), Rows(2));

		chooseMenuItem(m_clsPage, PhoneanApp.MENU_DELETEALLCONTACTS_ID);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Rows(0).size());
		// Delete all empties the table as well as the list.
		assertEquals(0, DatabaseManager.engine(null).getCountContacts());
	}

	@Test
	public void TwoContactsShowTheirOwnNumbers() throws InterruptedException
	{
		// a contact without a name (as a backup's import can bring) shows its first number
		Insert("", "1111");
		Insert("", "2222");
		Reshow();
		// Each nameless contact shows its own first number in place of a name.
		assertEquals(Arrays.asList("1111", "2222"), Rows(2));
	}
}
