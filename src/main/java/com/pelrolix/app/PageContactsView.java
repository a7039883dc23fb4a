/*
 * Shows one contact's phone numbers and email as a list, loaded either from the app's own database
 * or from the platform contacts provider, depending on the address-book type passed in the
 * launching intent. The intent extras pick the record, onResume rebuilds the list through
 * reloadList, and the list rows drive every action. Tapping a phone row opens DialogSelectOptions.
 * A long press offers call, write SMS or home shortcut, each checked against the SIP registration
 * state held in Receiver. For local contacts only, the options menu edits or deletes the record,
 * and the activity finishes itself whenever it is paused.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.BulletedContactsViewListAdapter;
import com.pelrolix.common.ContactsViewListItem;
import com.pelrolix.database.DatabaseManager;

import java.util.ArrayList;

/**
 * Every action below reads the list, name and row id that reloadList filled in, so reloadList must
 * have run (it does in onResume) before any list or menu callback.
 */
public class PageContactsView extends Activity
{
	private final String TAG = "ContactsView";

	/**
	 * Options menu ids; the edit and delete ids are added only for local-database contacts.
	 */
	public static final int MENU_EDIT_ID = 2;

	public static final int MENU_SHORTCUT_ID = 52;
	public static final int MENU_DELETE_ID = 3;


	/**
	 * Context menu ids; applyContextMenuChoice switches on these, so they must stay distinct from
	 * each other and from the options ids.
	 */
	public static final int MENU_CALL_ID = 12;
	public static final int MENU_WIRTESMS_ID = 22;

	private ListView mListView;
	private ArrayList<ContactsViewListItem> mContactsViewList = new ArrayList<ContactsViewListItem>();
	/**
	 * Row id in the app database, from the "rowid" extra (0 if absent); used for the local fetch,
	 * for edit and delete, and for tagging each list item.
	 */
	private long mRowId;
	/**
	 * 0 means the app's own database; any other value means the platform contacts provider. It is
	 * static, so every instance shares the last value read.
	 */
	public static long mnAddressBookType;

	private int nSelecteditemNum = 0;


	private boolean result = true;

	public String strSrcNum     = new String();

	private String  mstrNumber;
	/**
	 * Static display name; reloadList replaces it with the name it reads, and the shortcut action
	 * uses it as the label.
	 */
	private static String   mstrName = null;
	/**
	 * Raw contact id, used as the provider query argument only when no "number" extra was given.
	 */
	private String  mstrRowid;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		setContentView(R.layout.contacts_view);
		mListView = (ListView)findViewById(R.id.contactsviewlist);


		mRowId = getIntent().getLongExtra("rowid", 0);	
		mstrRowid = getIntent().getStringExtra("strRowid");			
		mstrNumber = getIntent().getStringExtra("number");
		mstrName  = getIntent().getStringExtra("Name");	
		// The extra is read with getIntExtra into a long field, so the sender must store it as an
		// int or the default 0 (local database) is used.
		mnAddressBookType = getIntent().getIntExtra("mbAddressBookType", 0);
		Log.v(TAG, "PageContactsView mbAddressBookType = " + mnAddressBookType);
		Log.v(TAG, "PageContactsView mRowId = " + mRowId);
		Log.v(TAG, "PageContactsView mstrRowid = " + mstrRowid);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Log.v(TAG, "parent=" + parent + ", view=" + view + ", position=" + position + ", id=" + id);				
				// Position indexes mContactsViewList directly; this works because reloadList
				// builds the adapter from this same list in the same order.
				ContactsViewListItem list = (ContactsViewListItem)mContactsViewList.get(position);
				// When not registered, this shows a toast and asks Receiver to start registration,
				// but it does not return, so the option dialog below still opens.
				if(Receiver.mSipStack == null)
				{
					Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
				}
				else if(Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin != true)
				{
					Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
				}
				// Phone rows carry types 1, 2, 3 or 7, which are the only types reloadList adds
				// for phones; the email row uses type 1003, so tapping it does nothing.
				if(list.getType() == 3||list.getType() == 2||list.getType() == 1||list.getType() == 7)
				{
					dialogSelectOption(list.getNumber());
				}
			}
		});
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The header title is set only on API level M and below.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					menu.setHeaderTitle(R.string.selectLabel);
				}
				menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
				menu.add(0, MENU_WIRTESMS_ID, 0, R.string.writemsg);
				menu.add(0, MENU_SHORTCUT_ID, 0, R.string.ShortCut_Home); 
			}
		});

		Log.v(TAG, "mRowId=" + mRowId);
	}

	public String getName()
	{
		Log.d(TAG, "getName: ");
				if (mstrName != null){

			return mstrName;
		}
		else{
			return null;
		}
	}
	/**
	 * Only mRowId is refreshed; the name, number, row-id string and address-book type keep their
	 * earlier values, and the next reloadList reads the new mRowId.
	 */
	public void onNewIntent(Intent intent)
	{
		Log.d(TAG, "onNewIntent: ");
		mRowId = intent.getLongExtra("rowid", 0);

		Log.v(TAG, "mRowId=" + mRowId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d(TAG, "onContextItemSelected: "+ item.getItemId());
		Log.v(TAG, "MENU_WIRTESMS_ID"+ " = ");
		// applyContextMenuChoice returns false for every id, so the superclass handler is always
		// consulted as well.
		return applyContextMenuChoice(item) || super.onContextItemSelected(item);
	}

	/**
	 * Strips spaces, parentheses and hyphens, so "(02) 123-4567" becomes "021234567". The input
	 * must be non-null; reloadList only adds rows with non-empty values.
	 */
	public String SetReplaceStartCallNumber(String strCallee)
	{
		String strNumber = strCallee;
			Log.v(TAG, "StartCall onItemClick 1 = " + strNumber);
			strNumber = strNumber.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll("", "");
			Log.v(TAG, "StartCall onItemClick 2 = " +strNumber);
		return strNumber;
	}

	private boolean applyContextMenuChoice(MenuItem item)
	{
		Log.d(TAG, "applyContextMenuChoice: "+ item.getItemId());
		// The menu info position is the long-pressed row, the same index used in
		// mContactsViewList.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		ContactsViewListItem list = (ContactsViewListItem)mContactsViewList.get(menuInfo.position);
		String strNumber = SetReplaceStartCallNumber(list.getNumber());
		// Later edit or delete actions then act on this row's id. Every item is created with
		// mRowId, so in practice the value is unchanged.
		mRowId = list.getRowId(); 
		switch (item.getItemId())
		{
		case MENU_CALL_ID:
			// Calling requires all three: a SIP stack, a registered stack and Receiver's login
			// flag. Otherwise the user is prompted and registration is started.
			if (Receiver.mSipStack == null || Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin != true){
				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}
			else {
				if (Receiver.getInstance().engine() != null){
					Receiver.getInstance().engine().StartCall(0, strNumber, false);
				}
			}
			break;

		case MENU_WIRTESMS_ID:
			if (Receiver.mSipStack == null || Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin != true){
				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}
			else {
				// The SMS page gets the cleaned number, not the raw one, through the "number"
				// extra.
				Intent i = new Intent(this, PageSMSWrite.class);
				i.putExtra("number", strNumber);
				startActivity(i);
			}
			break;

		case MENU_SHORTCUT_ID:
			if(strNumber == null) break;
			// Removes any shortcut under the contact name first, then adds one with the raw,
			// uncleaned number.
			ShortCut CheckShortCut = new ShortCut();
			CheckShortCut.removeShortcut(mstrName);
			CheckShortCut.addShortcut(mstrName, list.getNumber());

			break;		
		}

		return false;
	}
	/**
	 * Rebuilds the list from scratch. Local mode reads one database row with up to four number
	 * slots plus an email. Provider mode reads matching phone rows and then the contact's email. A
	 * new adapter is attached at the end.
	 */
	public void reloadList()
	{
		Log.v(TAG, "reloadList mRowId=" + mRowId);

		// Clearing first keeps repeated onResume calls from appending duplicates.
		mContactsViewList.clear();
		if(mnAddressBookType == 0)
		{	
			Cursor cursor = DatabaseManager.engine(null).fetchContacts(mRowId);

			// Only the first cursor row is used; a local contact is a single row.
			if (cursor != null && !cursor.isAfterLast())
			{
				int[] iNumberColumn = new int[4];
				int[] iNumberTypeColumn = new int[4];
				String[] strNumber = new String[4];
				int[] iNumberType = new int[4];
				int iIDColumn = cursor.getColumnIndex("_id");
				int iNameColumn = cursor.getColumnIndex("account_name");
				int iGroupidColumn = cursor.getColumnIndex("contact_id");
				iNumberColumn[0] = cursor.getColumnIndex("number1");
				iNumberTypeColumn[0] = cursor.getColumnIndex("number1_type");
				iNumberColumn[1] = cursor.getColumnIndex("number2");
				iNumberTypeColumn[1] = cursor.getColumnIndex("number2_type");
				iNumberColumn[2] = cursor.getColumnIndex("number3");
				iNumberTypeColumn[2] = cursor.getColumnIndex("number3_type");
				iNumberColumn[3] = cursor.getColumnIndex("number4");
				iNumberTypeColumn[3] = cursor.getColumnIndex("number4_type");
				int iMainNumberColumn = cursor.getColumnIndex("main_phone");
				int iEmailColumn = cursor.getColumnIndex("email");
				int iGroupnameColumn = cursor.getColumnIndex("groupname");

				// getColumnIndex returns -1 for a missing column, so these columns must exist in
				// fetchContacts' result.
				String strName = cursor.getString(iNameColumn);
				String strGroupId = cursor.getString(iGroupidColumn);
				int iMainNumber = cursor.getInt(iMainNumberColumn);
				String strEmail = cursor.getString(iEmailColumn);
				String strGroupname = cursor.getString(iGroupnameColumn);

				ImageView NamesummaryImg = (ImageView) findViewById(R.id.contactsImg);
				TextView NamesummaryName = (TextView) findViewById(R.id.contactsName);
				NamesummaryImg.setImageResource(R.drawable.namecard);
				NamesummaryName.setText(strName);
				mstrName = strName;
				for (int i = 0; i < 4; i++){
					// Hyphens are removed, so "010-1234-5678" becomes "01012345678". Null slots
					// stay null and, like empty ones, are skipped below.
					strNumber[i] = cursor.getString(iNumberColumn[i]) == null ? null : cursor.getString(iNumberColumn[i]).replaceAll("-","");
					iNumberType[i] = cursor.getInt(iNumberTypeColumn[i]);
					Log.v(TAG, "number=" + strNumber[i] + ",type="+iNumberType[i]);
					if (strNumber[i] != null && strNumber[i].length()>0){
						mContactsViewList.add(new ContactsViewListItem(mRowId, iNumberType[i], strNumber[i]));
					}

				}
				if (strEmail != null && strEmail.length()>0){
					// The email is always appended after the phones, so it is the last row.
					mContactsViewList.add(new ContactsViewListItem(mRowId,1003, strEmail));
				}
			}
			if(cursor!=null)
			{cursor.close();}
		}

		else
		{   

			String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, 
					ContactsContract.CommonDataKinds.Phone.TYPE};			
			Cursor NumberCursor;
			Cursor eMailCursor;
			String[] strNumber = new String[4];
			int[] iNumberType = new int[4];
			String strEmail = null;
			String strContactId = null;
			// The selection keeps only rows with a non-empty display name that have a phone
			// number.
			String select = "((" + ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME+ " NOTNULL) AND "
					+ "(" + ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER + "=1) AND "
					+ "(" + ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + " != '' ))";
			Log.i(TAG, "born " + ContactsContract.CommonDataKinds.Phone.CONTENT_URI+", "+ ContactsContract.RawContacts._ID + " " + mstrRowid+", "+ mstrNumber);
			Log.i(TAG, "select = " + select);            
			// A "number" extra takes precedence: lookup is by exact number, otherwise by the raw
			// contact id string.
			if(mstrNumber != null)
				NumberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						select + "AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
						new String[]{mstrNumber},
						null);
			else
			NumberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					select + "AND " + ContactsContract.RawContacts._ID + " = ?",
					new String[]{mstrRowid},
					null);
			// The header name and image are reset on every row, so the last matching row's name is
			// what stays displayed and stored.
			if(NumberCursor.moveToFirst()) {
				int nAddressCount = 0;
				while (!NumberCursor.isAfterLast()) {
					// This overwrites mstrRowid on every row. The email lookup below uses the
					// contact id from the last phone row read.
					mstrRowid = NumberCursor.getString(NumberCursor.getColumnIndex(ContactsContract.RawContacts._ID));
					strContactId = NumberCursor.getString(NumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					String strAddress_Name = NumberCursor.getString(NumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME));
					String strAddress_Number = NumberCursor.getString(NumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("-","");
					int nAddress_NumberType = NumberCursor.getInt(NumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					ImageView NamesummaryImg = (ImageView) findViewById(R.id.contactsImg);
					TextView NamesummaryName = (TextView) findViewById(R.id.contactsName);
					NamesummaryImg.setImageResource(R.drawable.contacts);
					NamesummaryName.setText(strAddress_Name);
					mstrName = strAddress_Name;
					// Keep at most four home/mobile/work/other numbers
					if (nAddressCount < 4  && (nAddress_NumberType ==1 || nAddress_NumberType ==2 ||nAddress_NumberType ==3||nAddress_NumberType ==7))
					{
						strNumber[nAddressCount] = strAddress_Number;
						iNumberType[nAddressCount] = nAddress_NumberType;
						// In provider mode each item is tagged with mRowId from the intent, not
						// with a provider id.
						mContactsViewList.add(new ContactsViewListItem(mRowId, iNumberType[nAddressCount],strNumber[nAddressCount]));
						nAddressCount++;
					}
					NumberCursor.moveToNext();
				}
			}
			if(NumberCursor!=null)
			{NumberCursor.close();}

			// Email is looked up only if at least one phone row was read, using the contact id
			// from the last row.
			eMailCursor = strContactId == null ? null : getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{strContactId}, null);

			if(eMailCursor != null && eMailCursor.moveToFirst()) 
			{   
				while (!eMailCursor.isAfterLast()) {
					int nAddress_eMail_Type = eMailCursor.getInt(eMailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					// Only type 2 emails are kept; if there are several, the last one read wins.
					if (nAddress_eMail_Type ==2)
					{
						String streAddress_eMaile = eMailCursor.getString(eMailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
						strEmail = streAddress_eMaile;
					}
					eMailCursor.moveToNext();
				}
			}
			if (strEmail != null && strEmail.length()>0){
				mContactsViewList.add(new ContactsViewListItem(mRowId,1003,strEmail));
			}
			if(eMailCursor!=null)
			{eMailCursor.close();}
		}
		// A fresh adapter is created and attached on each reload, then notified.
		BulletedContactsViewListAdapter itla = new BulletedContactsViewListAdapter(this);
		itla.setListItems(mContactsViewList);
		mListView.setAdapter(itla);
		itla.notifyDataSetChanged();

		BulletedContactsViewListAdapter adapter = (BulletedContactsViewListAdapter) mListView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The activity finishes on every pause, so it never stays in the back stack; returning to it
	 * needs a new launch with extras.
	 */
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "20151208 onPause finish!!");
		finish();
	}

	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume: ");
		reloadList();

		// The list is rebuilt before Receiver's resume check runs.
		Receiver.getInstance().ResumeCheck();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		Log.d(TAG, "onCreateOptionsMenu: ");
		// Edit and delete act on the app database by mRowId, so they are offered only in local
		// mode.
		if(mnAddressBookType == 0){
			menu.add(Menu.NONE, MENU_EDIT_ID, Menu.NONE,
					R.string.btnEdit).setIcon(android.R.drawable.ic_menu_edit);

			menu.add(Menu.NONE, MENU_DELETE_ID, Menu.NONE,
					R.string.btnDelete).setIcon(android.R.drawable.ic_menu_delete);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(TAG, "View onOptionsItemSelected");
		return applyOptionMenuChoice(item) || super.onContextItemSelected(item);
	}

	private boolean applyOptionMenuChoice(MenuItem item)
	{
		Log.d(TAG, "applyOptionMenuChoice: "+item.getItemId());
		switch (item.getItemId()) {
		case MENU_DELETE_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_confirmdeletecontact)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Deletes the local row and closes the activity, since the record it shows is
					// gone.
					DatabaseManager.engine(null).deleteContacts(mRowId);
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setTitle(android.R.string.dialog_alert_title);

			AlertDialog alert = builder.create();
			alert.show();
			break;
		case MENU_EDIT_ID:
			Intent i = new Intent(this, PageContactAdder.class);
			// The editor receives the current row id under the same "rowid" key that this page
			// reads.
			i.putExtra("rowid", mRowId);
			startActivity(i);
			break;
		}

		return false;
	}

	public boolean dialogSelectOption(String Number)
	{

		Log.d(TAG, "dialogSelectOption: "+Number);
		// Receiver's local-outgoing flag is set before the dialog opens; the dialog's return value
		// is kept in result and returned.
		Receiver.getInstance().m_bLocalOutgoing = true;
		DialogSelectOptions DlgSO = new DialogSelectOptions();
		result = DlgSO.dialogSelectOptions(Number, this);

		return result;
	}
}
