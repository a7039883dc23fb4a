/*
 * Lists the device's phone contacts, filtered by the search box, and offers call and add-contact
 * actions from a long-press menu. A background thread queries the contacts provider and appends
 * matching rows to mAddressBookList through addContact. It then posts to mHandler, which rebinds
 * the adapter and dismisses the shared progress dialog on the UI thread. Typing restarts a
 * two-second timer whose message runs reloadList. If a load is still running, reloadList only sets
 * a flag, and that thread queues one more reload when it ends. The thread reference and flag are
 * static and guarded by the class lock.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.AddressBookItem;
import com.pelrolix.common.BulletedAddressBookAdapter;
import com.pelrolix.common.HangulUtils;

import java.util.ArrayList;
import java.util.List;

public class PageAddressBook extends Activity
{
	public static final String TAG = "PageAddressBook";
	private ArrayList<AddressBookItem> mAddressBookList;
	private ListView mListView;
	private String searchKeyword; // 검색버튼을 눌렀을때의 키워드 
	/**
	 * Message codes handled by mHandler; MSG_REFRESHLIST_NEW falls through into MSG_REFRESHLIST.
	 */
	final int MSG_REFRESHLIST = 1;
	final int MSG_SHOWPROGRESS = 2;
	final int MSG_HIDEPROGRESS = 3;
	final int MSG_RELOADLIST = 4;
	final int MSG_REFRESHLIST_NEW = 5;

	/**
	 * Holds the same list object as mAddressBookList, so the loading thread fills the adapter's
	 * data in place.
	 */
	BulletedAddressBookAdapter itla = null;
	public CallService callservice;
	private int nSelecteditemNum = 0;
	private boolean result = true;
	public String strSrcNum = new String();
	/**
	 * The running load thread, or null when idle. It is static, so it is shared by every instance
	 * and read and written under PageAddressBook.class.
	 */
	private static Thread t = null;
	/**
	 * Set when a reload is asked for during a load; the finishing thread clears it and posts
	 * MSG_RELOADLIST.
	 */
	private static boolean bReloadList = false;
	public static final int MENU_CALL_ID = Menu.FIRST +21;
	public static final int MENU_VIEWADDCONTACT_ID = Menu.FIRST +22;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		setContentView(R.layout.pageaddressbook);

		mListView = (ListView)findViewById(R.id.addressbookList);
		mListView.setItemsCanFocus(true);

		EditText searchBox = (EditText)findViewById(R.id.EditText01);
		searchBox.setHint(R.string.ContactsSearch);

		mAddressBookList = new ArrayList<>();

		// Bound first to the still-empty list; displayList detaches it, and MSG_REFRESHLIST_NEW
		// attaches it again.
		itla = new BulletedAddressBookAdapter(this);
		itla.setListItems(mAddressBookList);
		itla.notifyDataSetChanged();
		mListView.setAdapter(itla);
		
		if( (BulletedAddressBookAdapter)mListView.getAdapter()!=null) ((BulletedAddressBookAdapter)mListView.getAdapter()).notifyDataSetChanged(); 
		
		try
		{
			// 검색창의 Text 입력이 변하면 검색창에 나타나는 리스트를 수정하는 TextWatcher를 새롭게 선언
			searchBox.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

					Log.v(TAG , "prinelio First Char Find");
					try
					{

						searchKeyword = s.toString();	// 에딧박스에 적힌 것 들고오기

						// Debounce: each keystroke drops the pending reload and schedules a new
						// one 2000 ms later, so typing three letters quickly triggers one reload 2
						// s after the last.
						mHandler.removeMessages(MSG_RELOADLIST);
						mHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 2000);

					}
					catch (Exception e)
					{
						Log.e("", e.getMessage() + "");
					}
				}
			});
		
			// First load runs with searchKeyword still null, so every phone row is added.
			displayList();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage()+"");
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
			    Log.v(TAG,"setOnItemClickListener");
			}
		});
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo)menuInfo;

				// menuInfo2.position indexes mAddressBookList directly, which holds because the
				// adapter shows that same list.
				AddressBookItem itemAddressBook = (AddressBookItem)mAddressBookList.get(menuInfo2.position);
				if(Build.VERSION.SDK_INT <= 23)  // the header title is only set up to Android 6.0
				{
					menu.setHeaderTitle( itemAddressBook.getName());
				}
				menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);							
				menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);	
			}
		});
		searchBox.clearFocus();
	}

	/**
	 * Adds every row when the keyword is null or blank. Otherwise it adds the row only if the
	 * string HangulUtils.getHangulInitialSound builds from the name and keyword contains the
	 * keyword. A null list throws, which the loading thread catches and logs, ending that load.
	 */
	private void addContact(List<AddressBookItem> contactsList, long rowid, String name, String number, int type) throws Exception
	{
		Log.d(TAG, "addContact: ");
		if(contactsList == null)
			throw new NullPointerException("contactList is null.");

		boolean isAdd = false;

		if(searchKeyword == null || "".equals(searchKeyword.trim()))
		{
			isAdd = true;
		}
		else
		{
			String iniName = HangulUtils.getHangulInitialSound(name, searchKeyword);
			if(iniName.indexOf(searchKeyword) >= 0)
			{
				isAdd = true;
			}
		}

		// 리스트에 추가 (전화번호부 타입 구별용 int type 포함)
		if(isAdd) {
			contactsList.add(new AddressBookItem(rowid, name, number, type));
		}
	}

	/**
	 * Created on the UI thread with the default constructor, so it is bound to the main looper and
	 * messages from the load thread run here.
	 */
	Handler mHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			Log.v(TAG, "handleMessage(" + msg.what + ")");
			switch(msg.what)
			{
				// Reattaches the adapter that displayList set to null before the thread started.
				case MSG_REFRESHLIST_NEW:
					itla.setListItems(mAddressBookList);
					mListView.setAdapter(itla);
					itla.notifyDataSetChanged();
					// falls through to refresh the list
				case MSG_REFRESHLIST:
					try
					{ 
						if( (BulletedAddressBookAdapter)mListView.getAdapter()!=null) ((BulletedAddressBookAdapter)mListView.getAdapter()).notifyDataSetChanged();
					}
					catch (Exception e)
					{
						Log.e(TAG, "handleMessage(1) e=" + e.toString());
					}

					// The dialog is a static field of PhoneanApp shared across screens; it is
					// reset to null so MSG_SHOWPROGRESS can create a new one.
					if(PhoneanApp.mProgressDialog != null)
					{
						PhoneanApp.mProgressDialog.dismiss();
						PhoneanApp.mProgressDialog = null;
					}
					// Called directly so Receiver.ResumeCheck runs again after each refresh.
					onResume();	
					break;

				case MSG_SHOWPROGRESS:
					// Only one dialog exists at a time; a show request while one is open does
					// nothing.
					if(PhoneanApp.mProgressDialog == null)
						PhoneanApp.mProgressDialog = ProgressDialog.show(PageAddressBook.this, "", getString(R.string.waitforfewseconds), false, false);
					break;

				case MSG_HIDEPROGRESS:
					if(PhoneanApp.mProgressDialog != null)
					{
						PhoneanApp.mProgressDialog.dismiss();
						PhoneanApp.mProgressDialog = null;
					}
					break;

				case MSG_RELOADLIST:
					reloadList();
					break;
			}
		}
	};

	/**
	 * Posts the message for immediate handling, with iData stored in its bundle under "data". It
	 * is synchronized on the instance because both the UI thread and the load thread call it.
	 */
	public synchronized void sendMessage(int what, long delay, int iData)
	{
		Log.d(TAG, "sendMessage: what=" + what + ", delay=" + delay + ", iData=" + iData);
		if(mHandler != null)
		{
			Bundle b = new Bundle(); 
			Message m = mHandler.obtainMessage();
			m.what = what;	
			b.putInt("data", iData);
			m.setData(b);

			mHandler.sendMessage(m);
		}
	}

	/**
	 * Under the class lock it checks for a live load thread. If one exists it marks bReloadList
	 * and returns, so any number of requests during a load queue only one follow-up load.
	 */
	private void reloadList()
	{
		Log.d(TAG, "reloadList: ");
		synchronized (PageAddressBook.class)
		{
			if(t != null && t.isAlive()) { bReloadList = true; return; }
		}
		{
			try 
			{
				displayList();
			}catch (Exception e){ e.printStackTrace(); }
		}
	}

	// 전화번호부 표시하기
	private void displayList() throws Exception
	{
		// The show request is posted, so the dialog appears after this method returns to the UI
		// thread.
		sendMessage(MSG_SHOWPROGRESS, 0, 0);
		mAddressBookList.clear();
		// The list view stays detached while the thread refills the list, until
		// MSG_REFRESHLIST_NEW reattaches it.
		mListView.setAdapter(null);
		Log.v(TAG, "moveToNext =11111 ");
		t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
					
					// Phone rows are per number, sorted by display name and then _id, so a contact
					// with two numbers appears twice.
					Cursor cursor = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name,_id COLLATE LOCALIZED ASC" /* 정렬 */);	// query를 보내서 그에 해당하는 결과(단말기 전화번호부 list)를 가져오기!
					
					while(cursor.moveToNext())
					{
						
						// 리스트에 추가 (전화번호부 타입 구별용 int type 포함)
						Log.v(TAG, "moveToNext = " + cursor.getInt(3));
						
						// Column indexes follow the projection order: 0 id, 1 name, 2 number, 3
						// type.
						addContact(mAddressBookList, cursor.getLong(0), cursor.getString(1), cursor.getString(2) , cursor.getInt(3));
						
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "doReloadList() e=" + e.toString());
				}
				finally
				{
					// The finally block posts the refresh even when the query or addContact
					// throws, so the progress dialog still gets dismissed.
					sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
				}

				synchronized (PageAddressBook.class)
				{
					// Clears t only if it still points at this thread, since a newer load may have
					// replaced it.
					if(t == this) t = null;
					// A reload requested during this run starts one more load, which uses the
					// latest searchKeyword.
					if(bReloadList)
					{
						bReloadList = false;
						Log.i(TAG , "20140418 pageAddressBook");
						sendMessage(MSG_RELOADLIST, 0, 0);
					}
				}
			}
		};
		t.start();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d(TAG, "onContextItemSelected: " + item.getItemId() );
		// applyMenuChoice always returns false, so the superclass handler runs after it.
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item)
	{
		Log.d(TAG, "applyMenuChoice: " + item.getItemId() );
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		AddressBookItem itemAddressBook;
		try
		{
			// A position that no longer fits the list after a reload shows a toast and gives
			// false.
			itemAddressBook = (AddressBookItem)mAddressBookList.get(menuInfo.position);
		}
		catch (IndexOutOfBoundsException e)
		{
			Receiver.getInstance().displayToast(R.string.CallLogListup, 1);
			return false;
		}
		String strName = itemAddressBook.getName();
		String strNumber = itemAddressBook.getNumber();
		int nType = itemAddressBook.getType();

		switch(item.getItemId())
		{
			case MENU_CALL_ID:
				// When the user is not logged in or the SIP stack is missing or unregistered, it
				// shows a toast and starts registration, yet the dial dialog below still opens.
				if(Receiver.getInstance().mSipStack != null && Receiver.getInstance().mSipStack.isRegistered()  && !(Receiver.getInstance().m_bLogin)){
					Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
					Receiver.getInstance().StateEvent(0, "startRegisterService");

				}else if((Receiver.getInstance().mSipStack != null && !Receiver.getInstance().mSipStack.isRegistered())||(Receiver.getInstance().mSipStack == null)){
					Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
				}
				dialogSelectOption( strNumber );
				break;
			case MENU_VIEWADDCONTACT_ID: // 연락처 추가하러~
				Log.v(TAG, "mnPhoneType1 Type = " + nType);
				Log.v(TAG, "mnPhoneType1 Number= " + strNumber);
				Intent intent = new Intent(this, PageContactAdder.class);
				intent.putExtra("name",strName);
				intent.putExtra("number",strNumber);
				Log.v(TAG, "mnPhoneType Numberr  = " + strNumber);
				intent.putExtra("phonetype",nType); // 전화번호 타입 구별용 int type
				startActivity(intent);
				break;
		}
		return false;
	}

	/**
	 * Marks the call as a local outgoing one in Receiver before showing the option dialog, and
	 * stores the dialog's return value in result.
	 */
	public boolean dialogSelectOption(String Number)
	{
		Log.d(TAG, "dialogSelectOption: " + Number );
		Receiver.getInstance().m_bLocalOutgoing=true;
		final DialogSelectOptions DlgSO = new DialogSelectOptions(); 
		result = DlgSO.dialogSelectOptions(Number,this);
		return result;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume: ");
		Receiver.getInstance().ResumeCheck();
	}
}
