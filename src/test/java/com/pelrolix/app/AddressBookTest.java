/*
 * Drives the phone-contacts screen under Robolectric. Each test starts from three device contacts,
 * two of them sharing a name but with different numbers and types. It opens the screen from the
 * contacts tab's menu, then reads its rows, types searches, or hands a row to the app's contact
 * form. Row checks go through Rows, which waits for the adapter's count before reading, because
 * the list can fill after the screen has opened.
 */
package com.pelrolix.app;

import static com.pelrolix.app.PageDriver.chooseContextItem;
import static com.pelrolix.app.PageDriver.chooseMenuItem;
import static com.pelrolix.app.PageDriver.rowTexts;
import static com.pelrolix.app.PageDriver.startNext;
import static com.pelrolix.app.PageDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The phone's contacts (PageAddressBook), opened from the contacts tab's "Phone contacts" item,
 * over a device contacts provider holding the contacts the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest
{
	private ActivityController<PhoneanApp> m_clsApp;
	private PageAddressBook m_clsBook;
	private ListView m_lvBook;

	@Before
	public void OpenPhoneContacts() throws InterruptedException
	{
		DeviceContactsProvider clsDevice = DeviceContactsProvider.install();
		clsDevice.addContact("홍길동", "010-1111-2222", Phone.TYPE_MOBILE);
		clsDevice.addContact("Anna", "555-0101", Phone.TYPE_WORK);
		clsDevice.addContact("Anna", "555-0102", Phone.TYPE_HOME);

		m_clsApp = PageDriver.launch();
		PageContacts clsContacts = PageDriver.openTab(m_clsApp.get(), PhoneanApp.TAB_CONTACTS, PageContacts.class);
		chooseMenuItem(clsContacts, PhoneanApp.MENU_PHONECONTACTS_ID);
		// The tabs are paused before the next activity is built, as Android does when a new screen
		// covers them; startNext then builds the activity that the menu item asked for.
		m_clsApp.pause();
		m_clsBook = startNext(PageAddressBook.class).get();
		m_lvBook = m_clsBook.findViewById(R.id.addressbookList);
	}

	@After
	public void Close()
	{
		DatabaseManager.close();
	}

	/** "name|type label number" of each row, once the list shows iCount rows. */
	private List<String> Rows(int iCount) throws InterruptedException
	{
		// Waits up to 10 s for exactly iCount rows, so a read never sees a list that is still
		// loading or filtering. Each row is then joined from its name view and its type-and-number
		// view.
		waitFor(iCount + " phone contacts", () -> m_lvBook.getAdapter() != null && m_lvBook.getAdapter().getCount() == iCount, 10000);
		return rowTexts(m_lvBook, R.id.callName, R.id.callNUmber);
	}

	@Test
	public void ListAndSearch() throws InterruptedException
	{
		// Each number's type label comes before the number, and the two contacts with the same
		// name each get their own row.
		assertEquals(Arrays.asList("Anna|Work 555-0101", "Anna|Home 555-0102", "홍길동|Mobile 010-1111-2222"), Rows(3));

		EditText etSearch = m_clsBook.findViewById(R.id.EditText01);
		// Hangul initial consonants alone are enough to match the Hangul name. Below, a Latin
		// prefix matches both of the same-named rows.
		etSearch.setText("ㅎㄱ");
		assertEquals(Arrays.asList("홍길동|Mobile 010-1111-2222"), Rows(1));
		etSearch.setText("Ann");
		assertEquals(Arrays.asList("Anna|Work 555-0101", "Anna|Home 555-0102"), Rows(2));
	}

	@Test
	public void SecondPhoneContactsScreenListsAndSearches()
	{
		PageAddressBook2 clsBook2 = Robolectric.buildActivity(PageAddressBook2.class).setup().get();
		ListView lvBook2 = clsBook2.findViewById(R.id.contactList);
		// This screen's rows are read straight after setup and again after the text change, with
		// no wait in between.
		assertEquals(Arrays.asList("Anna", "Anna", "홍길동"), rowTexts(lvBook2, R.id.toptext));

		((EditText) clsBook2.findViewById(R.id.name_edittext)).setText("ㅎㄱ");
		assertEquals(Arrays.asList("홍길동"), rowTexts(lvBook2, R.id.toptext));
	}

	@Test
	public void AddOneToTheAppContacts() throws InterruptedException
	{
		assertEquals(3, Rows(3).size());
		// Row 2 is the third row listed above, the Hangul contact.
		chooseContextItem(m_lvBook, 2, "View or add contact");

		PageContactAdder clsAdder = startNext(PageContactAdder.class).get();
		assertEquals("홍길동", ((EditText) clsAdder.findViewById(R.id.contactNameEditText)).getText().toString());
		// The form gets the number with its dashes stripped, placed in the mobile field, with
		// spinner position 1 selected for its type.
		assertEquals("01011112222", ((EditText) clsAdder.findViewById(R.id.contactMobileEditText)).getText().toString());
		assertEquals(1, ((Spinner) clsAdder.findViewById(R.id.contactMobileTypeSpinner)).getSelectedItemPosition());
		clsAdder.findViewById(R.id.contactSaveButton).performClick();
		assertTrue(clsAdder.isFinishing());

		Cursor C = DatabaseManager.engine(null).fetchContactsByName("홍길동");
		assertEquals(1, C.getCount());
		// The saved row holds the number in its number2 column with Android's mobile type, which
		// matches the form's mobile slot.
		assertEquals("01011112222", C.getString(C.getColumnIndex("number2")));
		assertEquals(Phone.TYPE_MOBILE, C.getInt(C.getColumnIndex("number2_type")));
		C.close();
	}
}
