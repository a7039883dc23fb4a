/*
 * Shows the call log in a list and offers call, message, view-or-add-contact and delete actions
 * per entry. doReloadList starts a worker thread that queries DatabaseManager according to
 * PhoneanApp.m_iCallLogSelectType and fills mCallsLList. It then posts MSG_REFRESHLIST_NEW to
 * mHandler, which binds the adapter and dismisses the shared progress dialog on the UI thread. The
 * thread, its cursor and a pending-reload flag are static, so they are shared by every PageCalls
 * instance. A reload asked for while the thread runs is deferred until it finishes.
 * PhoneanDbAdapter.m_bChangedCallLog2 tells onResume whether to load again or just refresh.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.BulletedCallsListAdapter;
import com.pelrolix.common.CallsListItem;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

import java.util.ArrayList;

public class PageCalls extends Activity {
	
	public final static String TAG = "PageCalls";
	
	public final static int MENU_CALL_ID 			= 22;
	public final static int MENU_WIRTESMS_ID 		= 23;
	public final static int MENU_VIEWADDCONTACT_ID 	= 24;
	public final static int MENU_DELETE_ID 			= 25;

	private ListView mListView;

	private ArrayList<CallsListItem> mCallsLList = new ArrayList<CallsListItem>();

	/**
	 * Static, so a thread started by one instance is still seen, and can be interrupted, by
	 * another instance or after onDestroy.
	 */
	private static Thread t = null;
	private static Cursor C = null;
	/**
	 * Set when a reload is requested while the worker is running; the worker clears it and posts
	 * MSG_RELOADLIST after it finishes.
	 */
	private static boolean bReloadList = false;
	/**
	 * Created in onCreate and reused by every load; MSG_REFRESHLIST_NEW assumes it is already set.
	 */
	BulletedCallsListAdapter itla = null;
	
	final int MSG_REFRESHLIST 		= 1;
	final int MSG_SHOWPROGRESS 		= 2;
	final int MSG_HIDEPROGRESS 		= 3;
	final int MSG_RELOADLIST 		= 4;
	final int MSG_REFRESHLIST_NEW 	= 5;
	
	/**
	 * Built during construction on the main thread, so this Handler is bound to the main looper
	 * and messages sent from the load thread touch the views there.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			Log.v(TAG, "handleMessage(" + msg.what + ")");
			switch (msg.what) {
			case MSG_REFRESHLIST_NEW:
				// The items are given to the adapter before it is set, so the list view draws the
				// freshly loaded list.
				itla.setListItems(mCallsLList);
				itla.notifyDataSetChanged();
				mListView.setAdapter(itla);
				if (mListView.getAdapter() != null) {
					((BulletedCallsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
				// falls through to refresh and hide the progress dialog
			case MSG_REFRESHLIST:
				if (mListView.getAdapter() != null) {
					((BulletedCallsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
				mListView.setBackgroundColor(Color.WHITE);
				if (PhoneanApp.mProgressDialog != null) {
					PhoneanApp.mProgressDialog.dismiss();
					PhoneanApp.mProgressDialog = null;
				}
				break;

			case MSG_SHOWPROGRESS:
				// A dialog is created only when none exists, so repeated requests show just one.
				if (PhoneanApp.mProgressDialog == null) {
					PhoneanApp.mProgressDialog = ProgressDialog.show(PageCalls.this, "",
							getString(R.string.waitforfewseconds),
							false, false);
				}
				break;

			case MSG_HIDEPROGRESS:
				if (PhoneanApp.mProgressDialog != null) {
					PhoneanApp.mProgressDialog.dismiss();
					PhoneanApp.mProgressDialog = null;
				}
				break;

			case MSG_RELOADLIST:
				reloadList();
				break;

			default:
				break;
			}
		}
	};


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		setContentView(R.layout.pagecalls);

		mListView = (ListView) findViewById(R.id.callslist);
		
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CallsListItem list = mCallsLList.get(position);
				Intent i = new Intent(PageCalls.this, PageCallsView.class);
				i.putExtra("rowid", list.getRowId());
				i.putExtra("call_number", list.getNumber());
				i.putExtra("call_date", list.getDate());
				i.putExtra("call_type", list.getType());
				i.putExtra("strRowid", String.valueOf(list.getRowId()));
				Log.v(TAG, "PageCalls mbAddressBookType = " + list.getAddressType());
				{
					startActivity(i);
				}

			}
		});
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				CallsListItem list = mCallsLList.get(info.position);

				String strNumber;
				String strtxt;

				// The number is looked up in the contacts first, then in the address book by
				// number and row id; the first match supplies the name.
				PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(list.getNumber());
				if (clsPhoneType == null) {
					clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType(list.getNumber(), list.getRowId());
				}

				// With a match the header is the name followed by the number in brackets, e.g.
				// name N and number 5551234 give "N(5551234)"; without one it is the number
				// followed by the cached display name.
				if (clsPhoneType != null) {
					strNumber = clsPhoneType.getName();
					strtxt = list.getNumber();
				} else {
					strNumber = list.getNumber();
					strtxt = list.getDisplayName();
				}

				// On this fixed name a toast is shown and no items are added, so no menu appears
				// for that entry.
				if (strNumber.equals("\ufffd\u07fd\u0179\ufffd\u0223 \ufffd\ufffd\ufffd\ufffd")) {
					Receiver.getInstance().displayToast(getString(R.string.message_Phone_Not_Info), 1);
					return;
				}
				if (strtxt != null && strtxt.length() > 0) {
					strNumber += "(" + strtxt + ")";
				}
				
				if (Build.VERSION.SDK_INT <= 23) {
					menu.setHeaderTitle(strNumber);
					
				}
				menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
				menu.add(0, MENU_WIRTESMS_ID, 0, R.string.writemsg);
				menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
				menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
			}
		});


		// Marked as changed so the first onResume after creation loads the list.
		PhoneanDbAdapter.m_bChangedCallLog2 = true;

		itla = new BulletedCallsListAdapter(this, R.layout.calls_item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy: ");
		// Only a thread that is still running is interrupted; its cursor is closed with it.
		if (t != null) {
			if (t.isAlive()) {
				try {
					// The cursor is closed here as well, so the interrupted thread's next read
					// fails and it ends.
					t.interrupt();
					t = null;
					if (C != null) {
						stopManagingCursor(C);
						C.close();
						C = null;
					}
				} catch (Exception e) {
				}
				// The load was cut short, so the flag is set again and the next onResume reloads.
				PhoneanDbAdapter.m_bChangedCallLog2 = true;
			}
		}
	}	

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		Log.v(TAG, "onCreateOptionsMenu()");
		final MenuItem typeselect = menu.add(0, 26, 0, R.string.calllog_typeselect);
		typeselect.setIcon(R.drawable.ic_viewby);
		final MenuItem delete = menu.add(0, 27, 0, R.string.btnDeleteAll);
		delete.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected: " + item.getItemId());
		if (!applyMenuChoice(item)) {
			return (super.onContextItemSelected(item));	
		} else {
			return true;
			
		}

	}
	
	private boolean applyMenuChoice(MenuItem item) {
		Log.d(TAG, "applyMenuChoice: " + item.getItemId());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		CallsListItem list = mCallsLList.get(info.position);

		String strNumber = list.getNumber();
		
		String strName = list.getDisplayName();
		long lRowId = list.getRowId();
		// Read from the Intent that started this activity, not from the selected item.
		String strRowId = this.getIntent().getStringExtra("strRowid");
		switch (item.getItemId()) {
		case MENU_CALL_ID: {
			Receiver r = Receiver.getInstance();
			boolean bLogin = false;
			// A call is allowed only when the SIP stack exists, reports itself registered and
			// Receiver.m_bLogin is also true; otherwise a login toast is shown and registration is
			// started.
			if (r.mSipStack != null) {

				if (r.mSipStack.isRegistered() == true) {
					bLogin = true;
				} else {
					bLogin = false;
				}
			}else {
				bLogin = false;
			}	
			
			if(bLogin && r.m_bLogin) {
				
				Log.i(TAG, "born okokokokokokokokokok ");
				
				dialogSelectOption(strNumber);
			} else {
				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
				Log.i(TAG, "born errorerrorerrorerrorerrorerror");
			}
			break;
		}

		case MENU_WIRTESMS_ID: {
			
			Receiver r = Receiver.getInstance();
			boolean bLogin = false;
			if (r.mSipStack != null) {
				if (r.mSipStack.isRegistered() == true) {
					bLogin = true;
				} else {
					bLogin = false;
				}
			}else {
				bLogin = false;
			}	
			
			if(bLogin && r.m_bLogin) {
				Intent intent = new Intent(this, PageSMSWrite.class);
				// Dashes are stripped before the number is handed over, e.g. "010-1234-5678"
				// becomes "01012345678".
				if(strNumber != null)
					strNumber = strNumber.replace("-", "");
				intent.putExtra("number", strNumber);
				startActivity(intent);
			} else {
				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}	
			break;
		}

		case MENU_VIEWADDCONTACT_ID: {
			Log.i(TAG, "born 20131016 strNumber2 = " + strName);
			
			// Passed on as mbAddressBookType: 0 when the contacts lookup matched, 1 when only the
			// address book lookup did; with no match the adder opens prefilled with the number.
			int nAddressBookType = 0;
			PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(list.getNumber());
			if (clsPhoneType == null) {
				clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType(list.getNumber(), list.getRowId());
				if (clsPhoneType != null) {
					nAddressBookType = 1;
				}
			}
			
			if (clsPhoneType != null) {
				Intent i = new Intent(PageCalls.this, PageContactsView.class);
				i.putExtra("rowid", clsPhoneType.getRowId());
				i.putExtra("mbAddressBookType", nAddressBookType);
				i.putExtra("strRowid", strRowId);
				i.putExtra("number", strNumber);
				startActivity(i);
			} else {
				Intent i = new Intent(PageCalls.this, PageContactAdder.class);
				i.putExtra("number", list.getNumber());
				startActivity(i);
			}
			break;
		}

		case MENU_DELETE_ID:
			{
				// The row is deleted synchronously, then reloadList starts a new load or defers
				// one.
				DatabaseManager.engine(null).deleteCalls(lRowId);
			}
			reloadList();
			break;
		default:
			break;
		}
		return false;
	}

	private void reloadList() {
		Log.d(TAG, "reloadList: ");
		// While a load runs, only the flag is set; the running thread posts MSG_RELOADLIST once it
		// ends, so a second thread never fills mCallsLList at the same time.
		if (t != null) {
			if (t.isAlive() == true) {
				// the running load thread reloads again once it finishes
				bReloadList = true;
			} else {
				doReloadList();
			}
		} else {
			doReloadList();
		}

	}

	private synchronized void doReloadList() {

		Log.d(TAG, "doReloadList: ");
		// The flag is cleared before loading, so a later onResume only refreshes unless something
		// marks the log as changed again.
		PhoneanDbAdapter.m_bChangedCallLog2 = false;
		mCallsLList.clear();
		// The adapter is removed while the worker refills the cleared list, so the view does not
		// read the list during the load.
		mListView.setAdapter(null);
		t = new Thread() {
			public void run() {
				try {
					DatabaseManager.engine(PageCalls.this);
					// Select type 0 fetches with (0, 0) and sends receiver events 10 and 15, type
					// 1 fetches with (3, 0) and sends event 10, type 2 uses (2, 0) and type 3 uses
					// (1, 0).
					switch (PhoneanApp.m_iCallLogSelectType) {
					case 0: {
						C = DatabaseManager.engine(null).fetchAllCalls(0, 0);
						
						Receiver.getInstance().onReceiverText(10, null, 0, 0L);
						Receiver.getInstance().onReceiverText(15, null, 0, 0L);
						break;
					}
					case 1: {
						C = DatabaseManager.engine(null).fetchAllCalls(3, 0);
						Receiver.getInstance().onReceiverText(10, null, 0, 0L);
						break;
					}
					case 2:
						C = DatabaseManager.engine(null).fetchAllCalls(2, 0);
						break;
					case 3:
						C = DatabaseManager.engine(null).fetchAllCalls(1, 0);
						break;
					}
					// With no cursor this posts a refresh and returns; the finally block then
					// posts another one.
					if (C == null) {
						sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
						return;
					} else {
						startManagingCursor(C);
						int colRowId = C.getColumnIndex(CallLog.Calls._ID);
						int colNumber = C.getColumnIndex(CallLog.Calls.NUMBER);
						// The display name column is looked up by its literal name.
						int colDisplayName = C.getColumnIndex("display_name");
						int colDate = C.getColumnIndex(CallLog.Calls.DATE);
						int colDuration = C.getColumnIndex(CallLog.Calls.DURATION);
						int colType = C.getColumnIndex(CallLog.Calls.TYPE);
						int colNew = C.getColumnIndex(CallLog.Calls.NEW);
						C.getColumnIndex("account_name");
						
						if (C.moveToFirst()) {
							do {

								long lRowId = C.getLong(colRowId);
								String strNumber = C.getString(colNumber);
								String strDisplayName = C.getString(colDisplayName);
								long lDate = C.getLong(colDate);
								long lDuration = C.getLong(colDuration);
								int iType = C.getInt(colType);
								int iNew = C.getInt(colNew);

								Log.v(TAG, "Address number=" + strNumber + ",displayname="
										+ strDisplayName + ",type=" + iType + ",new=" + iNew);
								Log.i(TAG, "20141121 (1) updateCalls");

								// Entries of missed type or type 4 that are still flagged new are
								// passed to updateCalls with 0 after the type; the list item below
								// keeps the iNew value read here.
								if (iType == CallLog.Calls.MISSED_TYPE && iNew == 1) {
									DatabaseManager.engine(null).updateCalls(lRowId, null, strDisplayName, lDuration, CallLog.Calls.MISSED_TYPE, 0, null);
								} else if (iType == 4 && iNew == 1) {
									DatabaseManager.engine(null).updateCalls(lRowId, null, strDisplayName, lDuration, 4, 0, null);
								}

								mCallsLList.add(new CallsListItem(lRowId, strNumber, strDisplayName, lDate, iType, iNew, 0));
							} while (C.moveToNext());
						}
						if (C != null) {
							stopManagingCursor(C);
							C.close();
							C = null;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "doReloadList() e=" + e.toString());
				}finally {
					// Posted whether the load succeeded or threw, so the adapter is always rebound
					// and the progress dialog dismissed.
					sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
				}

				// This check runs after the refresh has been posted, so a reload asked for during
				// the load starts on the UI thread once this one is shown.
				if (bReloadList == true) {
					bReloadList = false;
					Log.i(TAG, "20140418 pageCalls");
					sendMessage(MSG_RELOADLIST, 0, 0);
				}

			}
		};

		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");

		// Reloads only when the log is marked changed; otherwise it redraws the current list and
		// dismisses any progress dialog.
		if (PhoneanDbAdapter.m_bChangedCallLog2 == true) {
			reloadList();
		} else {
			sendMessage(MSG_REFRESHLIST, 0, 0);
		}
	}

	/**
	 * The message is posted at once, with iData stored under the key "data"; delay appears only in
	 * the log.
	 */
	public synchronized void sendMessage(int what, long delay, int iData) {
		Log.d(TAG, "sendMessage: what=" + what + ", delay=" + delay + ", iData=" + iData);
		 if (mHandler != null) {

			Bundle b = new Bundle();
			Message m = mHandler.obtainMessage();
			m.what = what;

			b.putInt("data", iData);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}
	private int nSelecteditemNum = 0;
	public String strSrcNum = new String();
	
	private boolean result = true;
	public boolean dialogSelectOption(String Number) {  
		Log.d(TAG, "dialogSelectOption: " + Number);
		// The call is flagged as locally placed before the option dialog opens.
		Receiver.getInstance().m_bLocalOutgoing = true;
		DialogSelectOptions DlgSO = new DialogSelectOptions();
		result = DlgSO.dialogSelectOptions(Number,PageCalls.this); 

		return result;
	}	
}
