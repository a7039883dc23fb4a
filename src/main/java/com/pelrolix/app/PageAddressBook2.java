/*
 * Shows the phone's contacts with phone numbers in a list filtered by the typed name, and opens
 * the viewer, editor or a delete prompt for the chosen entry. Each change to the name field or the
 * show-invisible check box, and each resume, calls reloadList. reloadList queries the contacts
 * provider again and rebuilds both mContactsList and a new adapter. mContactsList is the list that
 * click and context-menu positions index into. applyMenuChoice stores the chosen row in mRowId,
 * and DeleteClickListener later reads it to delete that row and reload.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrolix.common.AddressBookListItemAdapter;
import com.pelrolix.common.ContactsListItem;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.database.DatabaseManager;

import java.util.ArrayList;

public final class PageAddressBook2 extends Activity {
	public static final String TAG = "PageAddressBook2";

	public static String PBCONTACT;

	public static final int MENU_EDIT_ID = 32;
	public static final int MENU_DELETE_ID = 33;

	public static final int ACTIVITY_EDIT = 1;

	private EditText mEditTextName;
	private ListView mListView;

	private ArrayList<ContactsListItem> mContactsList = new ArrayList<ContactsListItem>();

	/**
	 * Row id of the item whose context menu was last used; set in applyMenuChoice and read by
	 * DeleteClickListener when the delete is confirmed.
	 */
	private long mRowId = 0;

	/**
	 * When false the query keeps only rows in a visible group; starts false and follows the check
	 * box.
	 */
	private boolean mShowInvisible;

	private CheckBox mShowInvisibleControl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagecontacts);

		mEditTextName = (EditText) this.findViewById(R.id.name_edittext);
		mListView = (ListView) this.findViewById(R.id.contactList);

		mShowInvisibleControl = (CheckBox) this.findViewById(R.id.showInvisible);
		mShowInvisible = false;
		mShowInvisibleControl.setChecked(mShowInvisible);

		mEditTextName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke runs a full provider query and filter again.
				reloadList();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions match mContactsList because the adapter is built from that same list
				// in reloadList.
				ContactsListItem list = mContactsList.get(position);
				Intent i = new Intent(PageAddressBook2.this, PageContactsView.class);
				i.putExtra("rowid", list.getRowId());
				startActivity(i);
			}
		});

		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				ContactsListItem list = mContactsList.get(info.position);
				
				String strNumber = list.getName();
				
				// The header title is set only on API level 23 and lower; newer devices show the
				// menu without it.
				if (Build.VERSION.SDK_INT <= 23) {
					menu.setHeaderTitle(strNumber);
				}
				menu.add(0, MENU_EDIT_ID, 0, R.string.btnEdit);
				menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
			}
		});

		mShowInvisibleControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "mShowInvisibleControl changed: " + isChecked);
				mShowInvisible = isChecked;
				reloadList();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.v(TAG, "onCreateOptionsMenu()");
		final MenuItem delete = menu.add(0, 36, 0, R.string.btnDeleteAll);
		delete.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected: " + item.getItemId());
		// applyMenuChoice always returns false, so after handling an item this always falls
		// through to the superclass.
		if (!applyMenuChoice(item)) {
			return (super.onContextItemSelected(item));	
		} else {
			return true;
			
		}

	}

	private boolean applyMenuChoice(MenuItem item) {
		Log.d(TAG, "applyMenuChoice: " + item.getItemId());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The row id is captured before the switch, because the delete dialog's listener runs
		// later and reads mRowId rather than this local item.
		ContactsListItem list = mContactsList.get(info.position);
		mRowId = list.getRowId();
		switch (item.getItemId()) {
		case MENU_EDIT_ID:
			Intent i = new Intent(PageAddressBook2.this, PageContactAdder.class);
			i.putExtra("rowid", mRowId);
			startActivity(i);
			break;
		case MENU_DELETE_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Confirming runs DeleteClickListener, which deletes and reloads; the negative button
			// only cancels the dialog.
			builder.setMessage(R.string.message_confirmdeletecontact)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DeleteClickListener())
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setTitle(android.R.string.dialog_alert_title);
			AlertDialog alert = builder.create();
			alert.show();
			// This reload runs as soon as the dialog is shown, before the user answers; the reload
			// after the actual delete comes from DeleteClickListener.
			reloadList();
			break;
		default:
			break;
		}
		return false;
	}

	private void reloadList() {
		Log.d(TAG, "reloadList: ");
			// The list is cleared first, so rows from the previous query or filter never remain.
			mContactsList.clear();
			
			String strName = mEditTextName.getText().toString();
			
			Uri uContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String strProjection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

			// A null selection returns every phone row, including contacts outside visible groups.
			String strSelection = mShowInvisible ? null : ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = '1'";
			// Rows are sorted by display name ascending; passing a null projection returns all
			// columns, so _ID and DISPLAY_NAME can be read below.
			Cursor C = getContentResolver().query(uContactsUri, null, strSelection, null, strProjection + " ASC");
			
			if (C != null) {

				// The cursor stops being managed before it is closed, so the activity does not act
				// on it again later.
				startManagingCursor(C);
				int colRowId;
				int colName;
				
				colRowId = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
				colName = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						 
				if (C.moveToFirst()) {
					String strDisplayName;

					do {
						long lRowId = C.getLong(colRowId);
						strDisplayName = C.getString(colName);
						boolean isAdd = true;
				
						// An empty query adds every row; otherwise a row is kept only when the
						// query text occurs in the string HangulUtils.getHangulInitialSound
						// returns for the display name and query.
						if (strName.length() != 0) {
							String inisName =  HangulUtils.getHangulInitialSound(strDisplayName,strName);
							isAdd = inisName.indexOf(strName) >= 0;
						}
						// phone contacts pass 1 as the address type, as in PageContacts
						if (isAdd) {
							mContactsList.add(new ContactsListItem(lRowId, "", strDisplayName, new String[4], new int[4], null, 0, 1));
						}
					} while (C.moveToNext());
				}

				stopManagingCursor(C);
				C.close();
				C = null;

				// A fresh adapter over mContactsList is set on every reload.
				AddressBookListItemAdapter itla = new AddressBookListItemAdapter(this);
				itla.setListItems(mContactsList);
				
				mListView.setAdapter(itla);
				itla.notifyDataSetChanged();

				if (mListView.getAdapter() != null) {
					((AddressBookListItemAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
			}
	}

	protected void launchContactAdder() {
		Log.d(TAG, "launchContactAdder: ");
		Intent i = new Intent(this, PageContactAdder.class);
		startActivity(i);
	}

	private class DeleteClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			// Deletes the row in mRowId, i.e. the item whose menu opened this dialog.
			DatabaseManager.engine(null).deleteContacts(mRowId);

			reloadList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");

		// Reloading here shows edits or deletions made in the contact viewer or adder once the
		// user comes back.
		reloadList();
	}
}
