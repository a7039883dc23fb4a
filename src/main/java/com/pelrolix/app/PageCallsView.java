/*
 * Shows one call-log entry, chosen by the "rowid" intent extra, and offers actions on it. Each
 * onResume runs reloadView, which reads the entry from DatabaseManager, fills the header views
 * with the call's type, date and duration, and looks up a matching contact. It then builds a
 * three-row list: call, send SMS, and view or add contact. A row click is dispatched on the item's
 * row id. Calling and texting go ahead only when the SIP stack is registered and the user is
 * logged in; otherwise they show a toast and ask Receiver to start registration.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.AppUtils;
import com.pelrolix.common.BulletedCallsViewAdapter;
import com.pelrolix.common.CallType;
import com.pelrolix.common.CallsViewItem;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;

import java.util.ArrayList;

public class PageCallsView extends Activity {

	/**
	 * Menu.FIRST is 1, so these ids are 2 and 3; applyMenuChoice switches on them.
	 */
	public static final int MENU_VIEWADDCONTACT_ID = Menu.FIRST + 1;
	public static final int MENU_DELETE_ID = Menu.FIRST + 2;
	private final String TAG = "PageCallsView";
	/**
	 * Key of the call entry, used by fetchCalls, deleteCalls and the address-book lookup; it
	 * defaults to 0 when the extra is absent.
	 */
	private long mRowId ;
	private String mstrRowid; 
	/**
	 * Filled only by reloadView from the cursor, so it stays null if the entry could not be
	 * loaded.
	 */
	private String mNumber ; 
	private ListView mListView;
	private ArrayList<CallsViewItem> mCallsView = new ArrayList<CallsViewItem>();
	/**
	 * Contact matched to mNumber. When it is null, showContact opens PageContactAdder instead of
	 * PageContactsView.
	 */
	PhoneType m_clsPhoneType = null;
	private int nSelecteditemNum = 0;
	private boolean result = true;
	public String strSrcNum = new String();
	/**
	 * Starts from the intent extra but is reset by reloadView: 1 only when the contact came from
	 * the address-book lookup, else 0.
	 */
	private int mnAddressBookType;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		


		setContentView(R.layout.calls_view);

		mListView = (ListView) findViewById(R.id.callsviewlist);
		mListView.setBackgroundColor(Color.WHITE);

		mRowId = getIntent().getLongExtra("rowid", 0);
		mstrRowid = getIntent().getStringExtra("strRowid"); 
		Log.v(TAG, "onCreate mRowId = " + mRowId);	
		Log.v(TAG, "onCreate mstrRowId = " + mstrRowid);	
		mnAddressBookType = getIntent().getIntExtra("mbAddressBookType", 0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				// Dispatch uses the item's own row id (0 call, 1 SMS, 2 contact), not the list
				// position.
				CallsViewItem item = (CallsViewItem) mCallsView.get(position);
				String strNumber = mNumber;
				Log.v(TAG, "mListView onItemClick 1 = " + strNumber);						
				Log.v(TAG, "mListView onItemClick 2 = " + strNumber);	
				
				if(item.getRowId() == 0) {
	
					if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()|| !Receiver.getInstance().m_bLogin) {
		   				// Display information message
		   				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
		   				Receiver.getInstance().StateEvent(0,"startRegisterService");	
					} else {
						dialogSelectOption(strNumber);
					}
				} else if(item.getRowId() == 1) {
					if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()|| !Receiver.getInstance().m_bLogin) {
		   				// Display information message
		   				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
		   				Receiver.getInstance().StateEvent(0,"startRegisterService");
					} else {
						Intent i = new Intent(PageCallsView.this, PageSMSWrite.class);
						i.putExtra("number", strNumber); 
						startActivity(i);
					}
				} else if(item.getRowId() == 2) {
					showContact();
				}
			}
		});
		Log.d(TAG," on Create !!!");
	}

	public void onNewIntent(Intent intent) {
		Log.d(TAG,"onNewIntent: ");
		// Only mRowId is refreshed here; the other extras keep their values from onCreate. The
		// onResume that follows reloads the view for the new row.
		mRowId = intent.getLongExtra("rowid", 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(TAG,"onCreateOptionsMenu: ");
		menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact).setIcon(R.drawable.namecard);
		menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"onOptionsItemSelected: " + item.getItemId());
		// applyMenuChoice always returns false, so the super call runs after every selection, even
		// a handled one.
		return applyMenuChoice(item) || super.onContextItemSelected(item);

	}

	private void showContact() {
		Log.d(TAG,"showContact: ");
		Intent i;
		if (m_clsPhoneType != null) {
			i = new Intent(this, PageContactsView.class);
			i.putExtra("rowid", m_clsPhoneType.getRowId() );
			
			Log.v(TAG, "PageCallsView showContact() mnAddressBookType = " + mnAddressBookType);
			Log.v(TAG, "PageCallsView showContact() mstrRowid = " + mstrRowid);	
			i.putExtra("mbAddressBookType", mnAddressBookType);
			i.putExtra("strRowid", mstrRowid);			
			i.putExtra("number", mNumber);
			startActivity(i);
		} else {
			i = new Intent(this, PageContactAdder.class);
			String strNumber = mNumber;
			// Hyphens are stripped only on the add-contact path, for example "010-1234-5678"
			// becomes "01012345678".
			if (strNumber != null) strNumber = strNumber.replace("-", "");
			i.putExtra("number", strNumber);
			startActivity(i);
		}	
	}	
	
    private boolean applyMenuChoice(MenuItem item) {
		Log.d(TAG,"applyMenuChoice: " + item.getItemId());
		switch (item.getItemId()) {
        case MENU_VIEWADDCONTACT_ID:
        	showContact();
        	break;
		case MENU_DELETE_ID:
			// The entry is deleted and the activity closes at once, so the view is never reloaded
			// for a removed row.
			DatabaseManager.engine(null).deleteCalls(mRowId);
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	
	private void reloadView() {
		Log.d(TAG,"reloadView: ");
		// The list is emptied and pushed to any existing adapter before the query. If the cursor
		// is null or empty, the method returns with an empty list, and the header views keep their
		// old text.
		mCallsView.clear();
		BulletedCallsViewAdapter current = (BulletedCallsViewAdapter) mListView.getAdapter();
		if (current != null) {
			current.setListItems(mCallsView);
			current.notifyDataSetChanged();
		}
		
		Cursor cursor = DatabaseManager.engine(null).fetchCalls(mRowId);
		Log.v(TAG, "Address reloadView nRowID = " + mRowId);				
		
		if ( cursor == null ) return;
		if ( cursor.isAfterLast() ) {
			cursor.close();
			return;
		}
		
		// The fields are read from the cursor's current row without moving it, so this relies on
		// fetchCalls returning a cursor already on a row.
		ImageView ivType = (ImageView) findViewById(R.id.callTypeImg);
		TextView callDate = (TextView) findViewById(R.id.callDate);
		TextView callDuration = (TextView) findViewById(R.id.callDuration);
		TextView callType  = (TextView) findViewById(R.id.callType);
		CallType clsCallType = new CallType( this );
		
		int nColNumber = cursor.getColumnIndex("number");
		int nColDisplayName = cursor.getColumnIndex("display_name");
		int nColDate = cursor.getColumnIndex("date");
		int nColDuration = cursor.getColumnIndex("duration");
		int nColType = cursor.getColumnIndex("type");

		callType.setText(clsCallType.GetString(cursor.getInt(nColType)));
		
		mNumber = cursor.getString(nColNumber);
		
		String strDisplayName = cursor.getString(nColDisplayName);
		long ldate = cursor.getLong(nColDate);
		callDate.setText( AppUtils.DateToString(ldate) );
		
		long lDuration = cursor.getLong(nColDuration);
		// The duration is split into minutes and seconds, with plural "s" only above 1. For
		// example, 125 gives "2 mins 5 secs", 61 gives "1 min 1 sec", and 0 gives "0 sec".
		long Min = lDuration/60;
		long Sec = lDuration % 60;
		Log.v(TAG,"lMin="+Min+",lSec="+Sec+",displayname="+strDisplayName);
		
		if ( Min > 0 ) {
			callDuration .setText(String.format("%d min%s %d sec%s", Min, (Min>1?"s":""), Sec, (Sec>1?"s":"")));
		} else {
			callDuration .setText(String.format("%d sec%s", Sec, (Sec>1?"s":"")));
		}
		
		ivType.setImageResource( clsCallType.GetResource(cursor.getInt(nColType)) );
		
		// The phone contacts are looked up first; the address-book lookup, which also uses mRowId,
		// runs only when that finds nothing.
		mnAddressBookType = 0;

		m_clsPhoneType =   DatabaseManager.engine(null).getContactsPhoneType(mNumber) ;
		if ( m_clsPhoneType == null ) {
			m_clsPhoneType =   DatabaseManager.engine(null).getAddressBookContactsPhoneType(mNumber, mRowId) ;
			if ( m_clsPhoneType != null ) {
				mnAddressBookType = 1;
			}
		}
		

		// With a contact and a stored display name, the label is "contact(display)". With a
		// contact but no display name, it is the contact's name, or empty if that is blank. With
		// no contact, it is the btnCall string.
		String strName = "";
		if ( m_clsPhoneType != null ) {
			if ( strDisplayName == null || strDisplayName.length() <=0 ) {
				if ( m_clsPhoneType != null && 
			       ( m_clsPhoneType.getName() != null && m_clsPhoneType.getName().length() > 0 ) ) 
					strName = m_clsPhoneType.getName();
			} else strName = m_clsPhoneType.getName() + "("+  strDisplayName + ")" ;
		} else strName = this.getString(R.string.btnCall).toString();
		mCallsView.add(new CallsViewItem(0, strName, mNumber, R.drawable.ic_call ));
		mCallsView.add(new CallsViewItem(1, getString(R.string.sendtextmessage).toString(), "", R.drawable.main_send_sms ));
		mCallsView.add(new CallsViewItem(2, getString(R.string.btnViewAddContact).toString(), "", R.drawable.namecard ));

		// A new adapter is built on every reload, replacing the one that was cleared above.
		BulletedCallsViewAdapter flag = new BulletedCallsViewAdapter(this);
		flag.setListItems(mCallsView);
		flag.notifyDataSetChanged();
        mListView.setAdapter(flag);
        BulletedCallsViewAdapter adapter = (BulletedCallsViewAdapter) mListView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }	
        if(cursor != null)
			cursor.close();		
	}
	
	//select options
		public boolean dialogSelectOption(String Number)
		{
			Log.d(TAG,"dialogSelectOption: "+Number);
			// The outgoing flag is set before the login check, so it stays true even when this
			// returns false.
			Receiver.getInstance().m_bLocalOutgoing = true;
			final DialogSelectOptions dialog  = new DialogSelectOptions();
            if ( Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()|| !Receiver.getInstance().m_bLogin) {
       			Receiver.getInstance().displayToast(R.string.login_first, 0);
       			Receiver.getInstance().StateEvent(0, "startRegisterService");
            	return false;
            } 
			// The dialog's return value is stored in the field and also returned.
			result = dialog.dialogSelectOptions(Number,this);
            
		 	return result;
		}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume: ");
		// Reloading here, rather than in onCreate, picks up a row id from onNewIntent and any
		// contact added while this activity was in the background.
		reloadView();		
		Receiver.getInstance().ResumeCheck();
	}

}
