/*
 * Shows a searchable contact list that merges rows from the app's own database with phone-number
 * rows from the platform contacts provider when AppSettings.m_bUsePhoneContactInterlockOnOff is
 * set. Typing in the search box schedules a reload 500 ms after the last change. reloadList either
 * starts doReloadList or, if the static worker thread t is still running, only sets bReloadList so
 * the worker starts one more load when it ends. The worker fills mContactsList and mCount, then
 * sends MSG_REFRESHLIST_NEW to mHandler, which hands the list to the adapter on the UI thread and
 * updates the header count. PhoneanDbAdapter.m_bChangedContacts decides in onResume whether to
 * reload or only refresh.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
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
import android.widget.TextView;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.BulletedContactsListAdapter;
import com.pelrolix.common.ContactsListItem;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

import java.util.ArrayList;

public final class PageContacts extends Activity {

	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME,
		Contacts.STARRED,
		Contacts.TIMES_CONTACTED,
		Contacts.CONTACT_PRESENCE,
		Contacts.PHOTO_ID,
		Contacts.LOOKUP_KEY,
		Contacts.HAS_PHONE_NUMBER,
	};
	
    public static final String TAG = "PageContacts";

    public static String PBCONTACT;
    
    public static final int ACTIVITY_EDIT=1;
    
    public static final int MENU_EDIT_ID = 32;
    public static final int MENU_DELETE_ID = 33;

    /**
     * When set, each onResume also opens PageContactAdder on top of this list.
     */
    static public boolean m_bShowWriter = false; 
    
    
    /**
     * set instead of starting a second load while the worker thread t is still running; the worker
     * clears it when it finishes and then starts the requested load
     */
    private static boolean bReloadList = false;
    
    /**
     * Static, so the worker reference is shared by every instance of this activity; reloadList and
     * onDestroy check it to see whether a load is still running.
     */
    private static Thread t = null;
    /**
     * Database cursor the worker reads from; onDestroy closes it when it interrupts a running
     * load, and the worker closes it and sets it back to null when the database part is done.
     */
    private static Cursor C = null;
    
    
    /**
     * Rows in display order, database matches first and then phone-provider entries; the click and
     * context-menu handlers index it directly with the list view position.
     */
    private ArrayList<ContactsListItem> mContactsList = new ArrayList<ContactsListItem>();
    
    BulletedContactsListAdapter itla = null;
    
    /**
     * Count of items added by the last load, written on the worker and shown in the header by the
     * MSG_REFRESHLIST handling.
     */
    private int mCount;

    /**
     * Row id of the entry chosen from the context menu, kept in a field because the delete
     * dialog's OK handler runs later and reads it then.
     */
    private long mRowId= 0;
    
    private ListView mListView;
    private EditText mEditTextName;
    private TextView mTvListHeader;
   
    private boolean mShowInvisible;
    private CheckBox mShowInvisibleControl;
     

    @Override
	public void onCreate(Bundle savedInstanceState) {
    
    	Log.v(TAG, "Activity State: onCreate()");
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pagecontacts);

        mEditTextName = (EditText)findViewById(R.id.name_edittext);
        
        mTvListHeader = (TextView)findViewById(R.id.tvListHeader);
        mListView = (ListView) findViewById(R.id.contactList);
        mShowInvisibleControl = (CheckBox) findViewById(R.id.showInvisible);
        mShowInvisible = false;
        mShowInvisibleControl.setChecked(mShowInvisible);
        
 
        mEditTextName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d(TAG,"onTextChanged: ");
				// Drops any reload already queued and queues a new one 500 ms out, so fast typing
				// gives one load: keys at 0, 200 and 400 ms lead to a single reload at 900 ms.
				mHandler.removeMessages(MSG_RELOADLIST);
				mHandler.sendEmptyMessageDelayed(MSG_RELOADLIST,500);
			}
        });
        
        mEditTextName.setHint(getString(R.string.ContactsSearch));
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
		    	Log.d(TAG,"mListView: onItemClick: ");
				// The position indexes mContactsList directly, so it matches only while the
				// adapter shows this same list.
				ContactsListItem list = (ContactsListItem)mContactsList.get(position);
				 
				// Hands the item's numeric and string ids, name and address type to
				// PageContactsView.
				Intent i = new Intent(PageContacts.this, PageContactsView.class);
				i.putExtra("rowid",list.getRowId());
				i.putExtra("strRowid",list.getstrRowId());
				i.putExtra("Name",list.getName());
				i.putExtra("mbAddressBookType",list.getAddressType());
				Log.v(TAG,"PageContacts mbAddressBookType");
				startActivity(i);
			}
        });
          
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
		    	Log.d(TAG,"onItemClick: onCreateContextMenu: ");
		    
		    	// The cast holds because the menu is built for a ListView row, which supplies
		    	// AdapterContextMenuInfo.
		    	AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo)menuInfo;
		    	ContactsListItem list = (ContactsListItem)mContactsList.get(menuInfo2.position);
		    	
		    	String strNumber = list.getName();
		    	// only entries from the app's own address book can be edited or deleted
		        if (list.getAddressType() == 0){
			    	// The header title is set only up to API level 23; on later levels the menu
			    	// has no title.
			    	if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
						menu.setHeaderTitle(strNumber);
			    	}
					menu.add(0, MENU_EDIT_ID, 0, R.string.btnEdit);
					menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
		        }
		        }
        });
 
        
        mShowInvisibleControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Log.d(TAG,"mShowInvisibleControl changed: " + isChecked);
        		// Stores the new state and reloads the list.
        		mShowInvisible = isChecked;
        		reloadList();
        	}    	        	
        });
                
        // Marks contacts as changed so the first onResume runs a full load instead of a plain
        // refresh.
        PhoneanDbAdapter.m_bChangedContacts = true;
        // A single adapter is created here and reused by every load; MSG_REFRESHLIST_NEW hands it
        // the current list.
        itla = new BulletedContactsListAdapter(this);       
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy: ");
       
        // Cleanup is needed only while a load runs: the worker is interrupted, the static
        // reference dropped, and its database cursor closed if one is open. Any exception here is
        // swallowed.
        if(t != null ){ 
        	if(t.isAlive()) {
        		try {
        			t.interrupt();
					t = null;
					
					if(C != null)
					{
	        			stopManagingCursor(C);
	        			C.close();
	        			C = null;
					}
 
        		}catch(Exception e) {
				}
        		// Flags a change so the next onResume runs a full load.
        		PhoneanDbAdapter.m_bChangedContacts = true;
        	}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.v(TAG,"onCreateOptionsMenu()");
        
        menu.add(0,35,0,R.string.addContactButtonLabel).
    		setIcon(R.drawable.add_contacts);
    
        menu.add(0,36,0,R.string.btnDeleteAll).
     		setIcon(android.R.drawable.ic_menu_delete);
        
    	menu.add(0,37,0,R.string.Phone_Contacts).
	 		setIcon(R.drawable.contacts);
    	
        return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Log.d(TAG,"onContextItemSelected: " + item.getItemId());
        // applyMenuChoice returns false in every case, so super.onContextItemSelected runs after
        // it as well.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item) {
        Log.d(TAG,"applyMenuChoice: " + item.getItemId());
        // Both context items come from a list row's menu, so getMenuInfo gives the row position,
        // which picks the item and its row id.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	ContactsListItem list = (ContactsListItem)mContactsList.get(menuInfo.position);
    	mRowId = list.getRowId(); 

    	switch (item.getItemId()) {
        case MENU_EDIT_ID:
        	// Edit opens PageContactAdder for the chosen row id.
        	Intent i = new Intent(this, PageContactAdder.class);
        	i.putExtra("rowid", mRowId);
        	startActivity(i);
            break;
            
        case MENU_DELETE_ID:
        	{
                // Deletion waits for confirmation; setCancelable(false) stops Back from dismissing
                // the dialog, so only OK or No closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_confirmdeletecontact)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // Deletes the row by mRowId and reloads; if a worker is still
                               // running, the reload is deferred until it ends.
                               DatabaseManager.engine(null).deleteContacts(mRowId);
                               reloadList();
                           }
                       })
                       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       })
                       .setTitle(android.R.string.dialog_alert_title)
                       ;
                AlertDialog alert = builder.create();
                alert.show();
        		break;
        	}
        }

        return false;
    }

    /**
     * Starts a load now, or, while the worker t is alive, only records that another is wanted; the
     * worker starts it when it ends, so several requests made during one load collapse into one
     * more load.
     */
    private void reloadList()
    {
    	Log.d(TAG,"reloadList: ");
 
        if(t != null ){ 
        	if(t.isAlive()) {
        		bReloadList = true;
        	} else {
        		doReloadList();
        	}
        } else {
	        doReloadList();
        }
    }
    
    
    /**
     * Synchronized on the activity, so two calls on this instance cannot clear the list and
     * replace t at the same time.
     */
    synchronized private void doReloadList()
    {
    	Log.d(TAG,"doReloadList: ");
    	
    	// Cleared here; the MSG_REFRESHLIST handling sets it back to true once the new list is
    	// shown.
    	PhoneanDbAdapter.m_bChangedContacts = false;
     	// The list view is detached before mContactsList is cleared, so it does not draw from the
     	// list while the worker refills it.
     	mListView.setAdapter(null);
    	mContactsList.clear();
    
	    t = new Thread(){
	        public void run() {
 
	        try {
		        Log.v(TAG,"doReloadList()");
		        
		        // The search text is read once at the start; typing during the load queues another
		        // reload through the text watcher.
		        String strSearchName = mEditTextName.getText().toString();
		        
		        long lRowId;
		        String strId;
		        String strName;

		        String strNumber1;
		        String strNumber1Type;
		        String strNumber2;
		        String strNumber2Type;
		        String strNumber3;
		        String strNumber3Type;
		        String strNumber4;
		        String strNumber4Type;
		        int iRowId, iNumberColumn[], iNumberTypeColumn[],iMainPhoneColumn, iEmailColumn, iGroupColumn, iNameColumn, iIdColumn;
		        String strNumber[] = new String[4];		        
		        String strEmail = null;
		        int iNumberType[] = new int[4];
		        int iMainPhone = 0;	
		        
		        // A null cursor ends the load at once: only the refresh message is sent, and the
		        // phone-provider part is skipped as well.
		        C = DatabaseManager.engine(PageContacts.this).fetchAllContacts();
		        Log.d(TAG,"strSearchName: " + strSearchName);
		        
		        if( C == null){
		        	sendMessage(MSG_REFRESHLIST_NEW,0, 500);
		        	return;
		        }
		        
		        // Tied to the activity lifecycle until stopManagingCursor below.
		        startManagingCursor(C);
		        
		        iNumberColumn = new int[4];
		        iNumberTypeColumn = new int[4];
		        // Columns are looked up by name; a name missing from the cursor gives -1, which
		        // the copy step below checks for the number, type, main phone, email and group
		        // columns.
		        iRowId = C.getColumnIndex("_id");
		        iNameColumn = C.getColumnIndex("account_name");
		        iIdColumn = C.getColumnIndex("contact_id");
		        
		        iNumberColumn[0] = C.getColumnIndex("number1");
		        iNumberTypeColumn[0] = C.getColumnIndex("number1_type");
		        iNumberColumn[1] = C.getColumnIndex("number2");
		        iNumberTypeColumn[1] = C.getColumnIndex("number2_type");
		        iNumberColumn[2] = C.getColumnIndex("number3");
		        iNumberTypeColumn[2] = C.getColumnIndex("number3_type");
		        iNumberColumn[3] = C.getColumnIndex("number4");
		        iNumberTypeColumn[3] = C.getColumnIndex("number4_type");
		        iMainPhoneColumn = C.getColumnIndex("main_phone");
		        iEmailColumn = C.getColumnIndex("email");
		        iGroupColumn = C.getColumnIndex("groupname");
		        
		        Log.d(TAG,"rowidColumn: " + iRowId);
		        Log.d(TAG,"nameColumn: " + iNameColumn);
		        Log.d(TAG,"idColumn: " + iIdColumn);		        
		        Log.d(TAG,"iNumberColumn[0]: " + iNumberColumn[0]);
		        Log.d(TAG,"iNumberTypeColumn[0]: " + iNumberTypeColumn[0]);
		        Log.d(TAG,"iNumberColumn[1]: " + iNumberColumn[1]);
		        Log.d(TAG,"iNumberTypeColumn[1]: " + iNumberTypeColumn[1]);
		        Log.d(TAG,"iNumberColumn[2]: " + iNumberColumn[2]);
		        Log.d(TAG,"iNumberTypeColumn[2]: " + iNumberTypeColumn[2]);
		        Log.d(TAG,"iNumberColumn[3]: " + iNumberColumn[3]);
		        Log.d(TAG,"iNumberTypeColumn[3]: " + iNumberTypeColumn[3]);

		        Log.d(TAG,"mainPhoneColumn: " + iMainPhoneColumn);
		        Log.d(TAG,"emailColumn: " + iEmailColumn);
		        Log.d(TAG,"groupColumn: " + iGroupColumn);
		        
		        
		        boolean isAdd;
		        // Reset per load; each row kept from either source adds one.
		        mCount = 0;
		        if (C.moveToFirst()) {
		            		            
		        	do {
		            	lRowId = C.getLong(iRowId);
		            	strName = C.getString(iNameColumn);
		            	strId = C.getString(iIdColumn);
		            	
		            	strNumber1 = C.getString(iNumberColumn[0]);
		            	// Hyphens are stripped so digit-only search text can match: 010-1234-5678
		            	// becomes 01012345678.
		            	strNumber1 =  strNumber1.replaceAll("-","");
		            	strNumber1Type = C.getString(iNumberTypeColumn[0]);
		            	
		            	strNumber2 = C.getString(iNumberColumn[1]);
		            	if (strNumber2 != null) strNumber2 =  strNumber2.replaceAll("-","");
		            	strNumber2Type = C.getString(iNumberTypeColumn[1]);
		            	
		            	strNumber3 = C.getString(iNumberColumn[2]);
		            	if (strNumber3 != null) strNumber3 =  strNumber3.replaceAll("-","");
		            	strNumber3Type = C.getString(iNumberTypeColumn[2]);
		            	
		            	strNumber4 = C.getString(iNumberColumn[3]);
		            	if (strNumber4 != null) strNumber4 =  strNumber4.replaceAll("-","");
		            	strNumber4Type = C.getString(iNumberTypeColumn[3]);		            	

		            	Log.d(TAG,"lRowId: " + lRowId);
		            	Log.d(TAG,"strName: " + strName);
		            	Log.d(TAG,"strId: " + strId);
		            	Log.d(TAG,"strNumber1: " + strNumber1);
		            	Log.d(TAG,"strNumber1Type: " + strNumber1Type);
		            	Log.d(TAG,"strNumber2: " + strNumber2);
		            	Log.d(TAG,"strNumber2Type: " + strNumber2Type);
		            	Log.d(TAG,"strNumber3: " + strNumber3);
		            	Log.d(TAG,"strNumber3Type: " + strNumber3Type);
		            	Log.d(TAG,"strNumber4: " + strNumber4);
		            	Log.d(TAG,"strNumber4Type: " + strNumber4Type);

		            	isAdd = false;
		            	// Empty or blank search keeps every row. Otherwise the name and then each
		            	// non-blank number are passed with the search text to
		            	// HangulUtils.getHangulInitialSound, and the row is kept as soon as one
		            	// result contains the search text.
		            	if( strSearchName == null || strSearchName.trim().length() == 0 ) {
		            		isAdd = true;
		            	} else {
		            	
			            	if( strName != null && strName.trim().length() > 0 ){
			            		String iniName = HangulUtils.getHangulInitialSound(strName, strSearchName);
			            		
				            	if( iniName.indexOf(strSearchName) >= 0 ) {	
				            		isAdd = true;
				            	}
			            	}
			        		if( isAdd == false && strNumber1 != null && strNumber1.trim().length() > 0  ) {
			            		String iniName = HangulUtils.getHangulInitialSound(strNumber1, strSearchName);
				            	if( iniName.indexOf(strSearchName) >= 0 ) {	
				            		isAdd = true;
				            	}
			            	}
			        		if( isAdd == false && strNumber2 != null && strNumber2.trim().length() > 0  ) {
			            		String iniName = HangulUtils.getHangulInitialSound(strNumber2, strSearchName);
				            	if( iniName.indexOf(strSearchName) >= 0 ) {	
				            		isAdd = true;
				            	}
			            	}
			        		if( isAdd == false && strNumber3 != null && strNumber3.trim().length() > 0  ) {
			            		String iniName = HangulUtils.getHangulInitialSound(strNumber3, strSearchName);
				            	if( iniName.indexOf(strSearchName) >= 0 ) {	
				            		isAdd = true;
				            	}
			            	}
			        		if( isAdd == false && strNumber4 != null && strNumber4.trim().length() > 0  ) {
			            		String iniName = HangulUtils.getHangulInitialSound(strNumber4, strSearchName);
				            	if( iniName.indexOf(strSearchName) >= 0 ) {	
				            		isAdd = true;
				            	}
			            	}		            	
		            	}
		            	Log.d(TAG,"isAdd: " + isAdd);

		            	
			            // each matching row gets its own strNumber and iNumberType; columns absent
			            // from the cursor (index -1) are skipped
			            if (isAdd) {
			            	strNumber = new String[4]; iNumberType = new int[4];
			            	for(int i=0; i<4; i++) {
			            		if(iNumberColumn[i] != -1 && C.getString(iNumberColumn[i]) != null)  strNumber[i] = C.getString(iNumberColumn[i]).replaceAll("-","");
			            		if(iNumberTypeColumn[i] != -1)  iNumberType[i] = C.getInt(iNumberTypeColumn[i]);
			            	}
			            	// iMainPhone and strEmail are not reset per row, so when their column
			            	// is absent they keep earlier values; iMainPhone's last value is also
			            	// passed to every phone-provider item below.
			            	if(iMainPhoneColumn != -1)  iMainPhone = C.getInt(iMainPhoneColumn);
			            	if(iEmailColumn != -1)  strEmail = C.getString(iEmailColumn);
			            	if(iGroupColumn != -1)  C.getString(iGroupColumn);	
			            
			            	// Database items get an empty string id and a final argument of 0;
			            	// phone-provider items below pass the id string and 1.
			            	mContactsList.add( new ContactsListItem(lRowId, "", strName, strNumber, iNumberType, strEmail, iMainPhone, 0 ));
			            	
			            	mCount++; 
			            }
		        	} while (C.moveToNext()) ;
		        	
		        }
		       // The database cursor is closed before the provider is queried.
		       if( C != null) { 
		    	   stopManagingCursor(C);
		    	   C.close();
		    	   C = null;
		       }
		       
		       
	        // also list the phone's own contacts
	        if( AppSettings.m_bUsePhoneContactInterlockOnOff ) {
	        	
	        	// Base filter for provider rows: a non-null, non-empty display name and at least
	        	// one phone number.
	        	String strSelection = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" + 
			           			Contacts.HAS_PHONE_NUMBER + "=1) AND (" +
			            		Contacts.DISPLAY_NAME + " != '' ))";
	        	
	        	String[] selectionArgs = null;
  	        	String[] projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE};
	        	
	        	if( strSearchName != null && strSearchName.length() > 0 ) {	
					boolean bHangul = false;	
					// The first character picks the query. Hangul Jamo (0x1100 to 0x11FF), Hangul
					// Compatibility Jamo (0x3130 to 0x318F) and Hangul Syllables (0xAC00 to
					// 0xD7AF) take the name-condition path; anything else takes the LIKE path.
					int charValue = strSearchName.charAt(0);
					if ((charValue >= 0x1100 && charValue <= 0x11FF) 
							|| (charValue >= 0x3130 && charValue <= 0x318F)
							 || (charValue >= 0xAC00 && charValue <= 0xD7AF))
					{
						bHangul = true;
				
					}
					if( bHangul ) {
						// Extra name condition built by HangulUtils; when it is null or empty,
						// only the base filter applies.
						String strNotations = HangulUtils.makeSQLCondition2(Contacts.DISPLAY_NAME, strSearchName);
						String strNewSelection = new String();
						if( strNotations != null && strNotations.length() > 0 )	strNewSelection = strSelection + " AND " + strNotations;
						else strNewSelection = strSelection;
						
						// Sorted by name and then id, so all rows of one name arrive together for
						// the grouping below.
						Cursor Cnt = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								 projection,
								 strNewSelection,
								 null,
								 Contacts.DISPLAY_NAME + "," + Contacts._ID + " COLLATE LOCALIZED ASC"); 
						startManagingCursor(Cnt);
						// i counts the numbers stored for the current name; at most 4 are kept,
						// so for a name with 6 rows the first makes the item and fills slot 0,
						// the next 3 fill slots 1 to 3 and the last two are dropped
						int i=0;
						String strOldName = new String();
					    if (Cnt.moveToFirst()) {
						    do{
						    	// Column 0 is the _ID column, read both as a long and as a string.
						    	long nid = Cnt.getLong(0);
						    	String id = Cnt.getString(0);
						    	String Name = Cnt.getString(1);
						    	String number = Cnt.getString(2).replaceAll("-","");
						    	Cnt.getString(3);
						    	
						    	// consecutive rows with the same name are extra numbers of one contact
						    	if(strOldName.equals(Name)  ) {
						    		if(i<4) {
						    			// Writes into the array that was already passed to the
						    			// item created for this name.
						    			strNumber[i] = number;
						    			i++;
						    		}
						    	}
						    	else {
						    		i=0;
						    		strOldName = Name;
						    		strNumber = new String[4];
						    		strNumber[0] = number;
						    		i=1;
								    // Provider items carry null types and email, and a final
								    // argument of 1.
								    mContactsList.add( new ContactsListItem(nid, id, Name, strNumber, null, null, iMainPhone, 1));
								    mCount++; 
						    	}
						    }
						    while (Cnt.moveToNext()) ;
					      }
					      stopManagingCursor(Cnt);
					      Cnt.close();
					} 
					else {
						// Non-Hangul search: the text is matched against the name and, through
						// getNumberStyle, against four hyphenated spellings of it.
						selectionArgs = new String[5];
						selectionArgs[0] = strSearchName;
						selectionArgs[1] = strSearchName;
						String[] strSearchNameA = new String[4];
						// For example, search 01012345678 gives number patterns %010-1234-5678%,
						// %010-123-45678%, %0101-2345-678% and %01012345678%, with %01012345678%
						// also tried against the name.
						strSearchNameA = getNumberStyle(strSearchName);
						Cursor Cnt;
						if( strSearchName != null && strSearchName.length() > 0 ) {
							selectionArgs[0] = "%" + strSearchName + "%" ;
							selectionArgs[1] = "%" + strSearchNameA[0] + "%" ;
							selectionArgs[2] = "%" + strSearchNameA[1] + "%" ;
							selectionArgs[3] = "%" + strSearchNameA[2] + "%" ;
							selectionArgs[4] = "%" + strSearchNameA[3] + "%" ;
							// The parentheses wrap the whole OR group, so the base filter applies
							// to every alternative.
							strSelection = strSelection + " AND (" + 
								"(" + Contacts.DISPLAY_NAME + " LIKE ?)" +
								" OR ("	+ Phone.NUMBER + " LIKE ?)" + 
								" OR (" + Phone.NUMBER + " LIKE ?)" + 
								" OR ("	+ Phone.NUMBER + " LIKE ?)" +								
								" OR ("	+ Phone.NUMBER + " LIKE ?))";
						} else {
							strSelection = null;
							selectionArgs = null;
						}
						
						// Sorted by name only, which still brings rows of the same name together
						// for the grouping below.
						Cnt = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								 projection,
								 strSelection,
								 selectionArgs,
								 Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); 
						startManagingCursor(Cnt);

						int i=0;
						
						String strOldName = new String();
						if (Cnt.moveToFirst()) {
						    do{
							    long nid = Cnt.getLong(0);
						    	String id = Cnt.getString(0);
						    	String Name = Cnt.getString(1);
						    	String number = Cnt.getString(2).replaceAll("-","");
				 
						    	if(strOldName.equals(Name)  ) {
						    		if(i<4) {
						    			strNumber[i] = number;
						    			i++;
						    		}
						    	}
						    	else {
						    		i=0;
						    		strOldName = Name;
						    		isAdd = true;
						    		if (isAdd) {
						    			strNumber = new String[4];
						    			strNumber[0] = number;
						    			i=1;
									    mContactsList.add( new ContactsListItem(nid, id, Name, strNumber, null, null, iMainPhone, 1));
									    mCount++; 
						    		}
						    	}
						    } while (Cnt.moveToNext()) ;
					    }
						stopManagingCursor(Cnt);
						Cnt.close();
					}
	        	}
	        	else {
	        		// The search text is empty or null here, so the inner test fails and the query
	        		// runs with selection and arguments both null, returning every phone row
	        		// without the base filter.
	        		selectionArgs = new String[2];
	        		selectionArgs[0] = strSearchName;
	        		selectionArgs[1] = strSearchName;
	        		Cursor Cnt;
	        		if( strSearchName != null && strSearchName.length() > 0 ) {
						selectionArgs[0] = "%" + strSearchName + "%" ;
						selectionArgs[1] = "%" + strSearchName + "%" ;
						strSelection = strSelection + " AND " + 
							"(" + Contacts.DISPLAY_NAME + " LIKE ?)" +
							" OR ("	+ Phone.NUMBER + " LIKE ?)";
	        		} else {
	        			strSelection = null;
	        			selectionArgs = null;
	        		}
	        		
	        		Cnt = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	        				 projection,
	        				 strSelection,
							 selectionArgs,
	        				 Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); 
	        		startManagingCursor(Cnt);
					
					int i=0;
					String strOldName = new String();
					if (Cnt.moveToFirst()) {
					    do{
						    long nid = Cnt.getLong(0);
					    	String id = Cnt.getString(0);
					    	String Name = Cnt.getString(1);
					    	String number = Cnt.getString(2).replaceAll("-","");
			 
					    	if(strOldName.equals(Name)  ) {
					    		if(i<4) {
					    			strNumber[i] = number;
					    			i++;
					    		}
					    	}
					    	else {
					    		i=0;
					    		strOldName = Name;
		        		
					    		isAdd = true;
					    		if (isAdd) {
					    			strNumber = new String[4];
					    			strNumber[0] = number;
					    			i=1;
				    				mContactsList.add( new ContactsListItem(nid, id, Name, strNumber, null, null, iMainPhone, 1));
				        			mCount++; 
					    		}
					    	}
					    
					    } while (Cnt.moveToNext()) ;
					    stopManagingCursor(Cnt);
					    Cnt.close();
			    	      		
				    }
					
	        	} 
	            }
	        } catch(Exception e) {
	            // Any exception ends the load with whatever was gathered so far; the finally block
	            // still sends the refresh.
	            Log.e(TAG, "doReloadList() e=" + e.toString());
	        }
	        finally {
	            // Runs however the try block ends, so the UI gets the current list and count and
	            // any progress dialog is dismissed.
	            sendMessage(MSG_REFRESHLIST_NEW,0, 500);
	        }
	        
	        // A reload requested during this load is posted to the main thread through mHandler,
	        // so the next worker is created from there.
	        if(bReloadList) {
	        	bReloadList = false;
	        	mHandler.post(new Runnable() { public void run() { doReloadList(); } });
	        }
	        
	        }
	    };
	    
	    t.start();
    }

    
    /**
     * Builds four hyphenated spellings of a digit string for LIKE matching, chosen by its length.
     * For lengths other than 4 to 11, every entry stays null. For example, 10 digits 0212345678
     * give 021-2345-678, 021-234-5678, 02-123-45678 and the text unchanged.
     */
    public String[] getNumberStyle (String strNumber)
    {
    	
 		Log.d(TAG,"getNumberStyle: " + strNumber);
		String[] number = new String[4];
    
		int iNumSize = strNumber.length();
		
		Log.d(TAG,"iNumSize: " + iNumSize);
		
		switch(iNumSize) {
			// For example, 1234 gives 1234, 1234-, 123-4 and 1-234.
			case 4:
				number[0] =  strNumber;
				number[1] = number[0]+"-";
				number[2] = strNumber.substring(0, 3);
				number[2] += "-";
				number[2] += strNumber.substring(3);
				number[3] = strNumber.substring(0, 1);
				number[3] += "-";
				number[3] += strNumber.substring(1);
				break;
			case 5:
				// For example, 12345 gives 123-45, -1234-5, 1-2345- and 12-345-.
				number[0] = strNumber.substring(0, 3);
				number[0] += "-";
				number[0] += strNumber.substring(3);
				number[1] = "-";
				number[1] += strNumber.substring(0, 4);
				number[1] += "-";
				number[1] += strNumber.substring(4);
				number[2] = strNumber.substring(0, 1);
				number[2] += "-";
				number[2] += strNumber.substring(1);
				number[2] += "-";
				number[3] = strNumber.substring(0, 2);
				number[3] += "-";
				number[3] += strNumber.substring(2);
				number[3] += "-";
				break;
			case 6:
				// For example, 123456 gives 123-456 twice, then 12-3456 and 1234-56.
				number[0] = strNumber.substring(0, 3);
				number[0] += "-";
				number[0] += strNumber.substring(3);
				number[1] = strNumber.substring(0, 3);
				number[1] += "-";
				number[1] += strNumber.substring(3);
				number[2] = strNumber.substring(0, 2);
				number[2] += "-";
				number[2] += strNumber.substring(2);
				number[3] = strNumber.substring(0, 4);
				number[3] += "-";
				number[3] += strNumber.substring(4);
				break;
			case 7:
				// For example, 1234567 gives 123-456-7, 123-4567, 1234-567 and 12-34567.
				number[0] = strNumber.substring(0, 3);
				number[0] += "-";
				number[0] += strNumber.substring(3,6);
				number[0] += "-";
				number[0] += strNumber.substring(6);
				number[1] = strNumber.substring(0, 3);
				number[1] += "-";
				number[1] += strNumber.substring(3);
				number[2] = strNumber.substring(0, 4);
				number[2] += "-";
				number[2] += strNumber.substring(4);
				number[3] = strNumber.substring(0, 2);
				number[3] += "-";
				number[3] += strNumber.substring(2);
				break;
			case 8:
				// For example, 12345678 gives -1234-5678, -123-45678, 123-456-78 and 123-4567-8.
				number[0] = "-";
				number[0] += strNumber.substring(0, 4);
				number[0] += "-";
				number[0] += strNumber.substring(4);
				number[1] = "-";
				number[1] += strNumber.substring(0, 3);
				number[1] += "-";
				number[1] += strNumber.substring(3);
				number[2] = strNumber.substring(0, 3);
				number[2] += "-";
				number[2] += strNumber.substring(3,6);
				number[2] += "-";
				number[2] += strNumber.substring(6);
				number[3] = strNumber.substring(0, 3);
				number[3] += "-";
				number[3] += strNumber.substring(3,7);
				number[3] += "-";
				number[3] += strNumber.substring(7);
				
				break;
			case 9:
				// For example, 123456789 gives 123-4567-89, 123-456-789, 1-2345-6789 and
				// 12-345-6789.
				number[0] = strNumber.substring(0, 3);
				number[0] += "-";
				number[0] += strNumber.substring(3,7);
				number[0] += "-";
				number[0] += strNumber.substring(7);
				number[1] = strNumber.substring(0, 3);
				number[1] += "-";
				number[1] += strNumber.substring(3,6);
				number[1] += "-";
				number[1] += strNumber.substring(6);
				number[2] = strNumber.substring(0, 1);
				number[2] += "-";
				number[2] += strNumber.substring(1,5);
				number[2] += "-";
				number[2] += strNumber.substring(5);
				number[3] = strNumber.substring(0, 2);
				number[3] += "-";
				number[3] += strNumber.substring(2,5);
				number[3] += "-";
				number[3] += strNumber.substring(5);
				break;
				
			case 10:
				number[0] = strNumber.substring(0, 3);
				number[0] += "-";
				number[0] += strNumber.substring(3,7);
				number[0] += "-";
				number[0] += strNumber.substring(7);
				number[1] = strNumber.substring(0, 3);
				number[1] += "-";
				number[1] += strNumber.substring(3,6);
				number[1] += "-";
				number[1] += strNumber.substring(6);
				number[2] = strNumber.substring(0, 2);
				number[2] += "-";
				number[2] += strNumber.substring(2,5);
				number[2] += "-";
				number[2] += strNumber.substring(5);				
				number[3] = strNumber;
				break;
				
			case 11:
				// For example, 01012345678 gives 010-1234-5678, 010-123-45678, 0101-2345-678 and
				// the text unchanged.
				number[0] =  strNumber.substring(0, 3);
				number[0] += "-";
				number[0] +=  strNumber.substring(3,7);
				number[0] += "-";
				number[0] +=  strNumber.substring(7);
				number[1] =  strNumber.substring(0, 3);
				number[1] += "-";
				number[1] +=  strNumber.substring(3,6);
				number[1] += "-";
				number[1] +=  strNumber.substring(6);
				number[2] =  strNumber.substring(0, 4);
				number[2] += "-";
				number[2] +=  strNumber.substring(4, 8);
				number[2] += "-";
				number[2] +=  strNumber.substring(8);
				number[3] = strNumber;
				break; 
		}
        
		Log.d(TAG,"number: " + number);
		
		return number;
    }

    @Override
    public void onResume() {
    	Log.v(TAG,"onResume()");
    	super.onResume();
 
    	// True after onCreate, after onDestroy interrupts a load, and after each MSG_REFRESHLIST
    	// handling. The plain refresh runs only when a load has started and not yet reported back.
    	if(PhoneanDbAdapter.m_bChangedContacts == true){
 
    		Log.v(TAG,"onResume() --> MSG_RELOADLIST");
    		
        	reloadList();
    	}
    	else {
    		Log.v(TAG,"onResume() --> MSG_REFRESHLIST");
     		// The arguments are (what, delay, iData), so this passes delay 0 and data 500.
     		sendMessage(MSG_REFRESHLIST,0,500);
    	}
    	
    	if(PageContacts.m_bShowWriter) { 
            Intent i = new Intent(this, PageContactAdder.class); 
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    	
    }

	/**
	 * Message codes for mHandler; the progress codes drive the progress dialog held in PhoneanApp.
	 */
	final int MSG_REFRESHLIST = 1;
	final int MSG_SHOWPROGRESS = 2;
	final int MSG_HIDEPROGRESS = 3;
	final int MSG_RELOADLIST = 4;
	final int MSG_REFRESHLIST_NEW = 5;
 
	/**
	 * Sends at once: delay is only logged, and iData is stored in the bundle under "data", which
	 * handleMessage does not read.
	 */
	public synchronized void sendMessage(int what, long delay, int iData) {
		Bundle b;
		Message m;
		
		Log.d(TAG,"sendMessage: what="+ what+", delay="+delay + ", iData="+iData);

		if( mHandler == null)
			return ;
		
		b = new Bundle();
		m = mHandler.obtainMessage();
		m.what = what;
		b.putInt("data", iData);
		m.setData(b);
		mHandler.sendMessage(m);
	}
	
	/**
	 * Created with the activity on the main thread, so every case runs there and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG,"handleMessage(" + msg.what + ")");
			switch (msg.what) {
				case MSG_REFRESHLIST_NEW:
					// Already on the UI thread, so runOnUiThread runs this at once, before the
					// fall-through below.
					runOnUiThread(new Runnable() {
							public synchronized void run() {
							try {
							
								 // Reattaches the adapter that doReloadList detached, now backed
								 // by the refilled list.
								 itla.setListItems(mContactsList);
							 
								 itla.notifyDataSetChanged();
								 mListView.setAdapter(itla);
								 
								if( (BulletedContactsListAdapter)mListView.getAdapter() != null )
									((BulletedContactsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
								
							   } catch(Exception e) {
								  Log.e(TAG, "handleMessage(1) MSG_REFRESHLIST e=" + e.toString());
							   }
						  }});
					// falls through to also update the header and progress dialog
				case MSG_REFRESHLIST:
					try {
						if( (BulletedContactsListAdapter)mListView.getAdapter() != null )
							((BulletedContactsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
									
					} catch(Exception e) {
					   Log.e(TAG, "handleMessage(1) e=" + e.toString());
					}

					if( PhoneanApp.mProgressDialog != null )
					{
						PhoneanApp.mProgressDialog.dismiss();
						PhoneanApp.mProgressDialog = null;
					}
					// For example, with mCount 12 the ${NUMBER} placeholder in the
					// displayingcontacts string becomes 12.
					mTvListHeader.setText(getString(R.string.displayingcontacts).replace("${NUMBER}", String.valueOf(mCount)));
					// Set so that the next onResume runs a full load.
					PhoneanDbAdapter.m_bChangedContacts = true;
					break;
					
				case MSG_SHOWPROGRESS:
					// Shown only if none is open, with no title and cancelable set to false.
					if( PhoneanApp.mProgressDialog == null )
						PhoneanApp.mProgressDialog = ProgressDialog.show(PageContacts.this, 
								"", 
								getString(R.string.waitforfewseconds), 
								false, 
								false);
					break;
				
				case MSG_HIDEPROGRESS:
					if( PhoneanApp.mProgressDialog != null )
					{
						PhoneanApp.mProgressDialog.dismiss();
						PhoneanApp.mProgressDialog = null;
					}
					break;
					
				// Queued by the search text watcher.
				case MSG_RELOADLIST:
					reloadList();
					break;
            }
		}
	};
	
    @Override 
    public void onBackPressed(){ 
        Log.d(TAG,"onBackPressed: ");
        Intent intent = new Intent(this, PhoneanApp.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("InitialTab", 1);
        startActivity(intent);
    }

    /**
     * Holds a 128-character CharArrayBuffer for a contact name.
     */
    static final class ContactListItemCache {
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);

    }
}
