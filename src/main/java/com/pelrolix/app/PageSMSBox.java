/*
 * Shows stored text messages in a list filtered by a spinner that picks one message group or a
 * combined view, and offers call, write, contact and delete actions per message. Spinner changes,
 * onResume and the "ReloadList" state event lead to fillSpinItem or reloadList, which load rows on
 * a background thread into mSMSList. That thread posts messages to mHandler, which attaches the
 * list to the adapter on the UI thread and dismisses the shared progress dialog. Static fields
 * guarded by the class lock let reloadList start a load only when no earlier one is alive, and
 * queue one more reload for a request that arrives mid-load. PhoneanDbAdapter.m_bChangedSMSBox and
 * the last loaded type decide whether a reload is needed at all.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.BulletedSMSBoxListAdapter;
import com.pelrolix.common.PhoneType;
import com.pelrolix.common.SMSBoxListItem;
import com.pelrolix.common.SMSStateEvent;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

import java.util.ArrayList;

/**
 * Implements SMSStateEvent so that Receiver can call setStateEvent while this activity is
 * registered, which happens between onResume and onPause.
 */
public class PageSMSBox extends Activity implements SMSStateEvent {
	public static final String TAG = "PageSMSBox";
	
	/**
	 * Item ids for the long-press menu built on the list; applyMenuChoice switches on them.
	 */
	public static final int MENU_CALL_ID = 42;
	public static final int MENU_WIRTESMS_ID = 43;
	public static final int MENU_VIEWADDCONTACT_ID = 44;
	public static final int MENU_DELETE_ID = 45;

	/**
	 * Message codes for mHandler, sent through sendMessage or sendEmptyMessageDelayed.
	 */
	final int MSG_UPDATELIST = 0;
	final int MSG_REFRESHLIST = 1;
	final int MSG_SHOWPROGRESS = 2;
	final int MSG_HIDEPROGRESS = 3;
	final int MSG_RELOADLIST = 4;
	final int MSG_REFRESHLIST_NEW = 5;
	final int MSG_ENABLESIPCALLBUTTON = 6;

	/**
	 * Request code for the message viewer; onActivityResult only acts on this code.
	 */
	private static final int ACTIVITYRESULT = 0;

	/**
	 * Filled by the reload thread and read by the adapter and the click handlers by position, so
	 * list positions must match these indexes.
	 */
	private ArrayList<SMSBoxListItem> mSMSList =  new ArrayList<SMSBoxListItem>();
	BulletedSMSBoxListAdapter itla = null;
	
	private ListView mListView;	
	Button btnWriteMsg = null;
	Spinner mSpin = null;

	/**
	 * Kept in a field because the delete dialog's OK button reads it after applyMenuChoice has
	 * returned.
	 */
	long mRowId = 0;

	ArrayAdapter<String> mSpinAdapter;
	/**
	 * When true, onResume opens the writer after checking that the SIP stack exists and is
	 * registered.
	 */
	public static boolean m_bShowWriter = false;

	private Menu m_menuOption = null;
	private int iDeleteItem = -1;
	/**
	 * Set when a reload is requested while a load is running; the finishing thread clears it and
	 * posts MSG_RELOADLIST.
	 */
	private static boolean bReloadList = false;
	/**
	 * Static, so shared by every instance of this activity; guarded by the PageSMSBox.class lock
	 * in reloadList and at the end of the load thread.
	 */
	private static Thread reloadThread = null;
	/**
	 * Static so onDestroy can close the cursor of a load that is still running.
	 */
	private static Cursor smsCursor = null;
	/**
	 * Type shown by the last load; -1 matches no spinner position, so the first reloadList always
	 * loads.
	 */
	private static int iSelectedType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate: ");
		setContentView(R.layout.pagesmsbox);
		
		mListView = (ListView) findViewById(R.id.smslist);
		btnWriteMsg = (Button) findViewById(R.id.btnWriteMsg);

		mSpin = (Spinner) findViewById(R.id.smstype);
		mSpinAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		mSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpin.setAdapter(mSpinAdapter);

		mSpin.setPrompt(getString(R.string.selectLabel));

		mSpinAdapter.notifyDataSetChanged();

		mSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				Log.v(TAG, "mSpin: onItemSelected()");
				
				// Stored app-wide so fillSpinItem can restore the selection and the load thread
				// knows which group to fetch.
				PhoneanApp.m_iSMSBoxSelectType = mSpin.getSelectedItemPosition();
				
				// reloadList does nothing unless the data changed or this position differs from
				// the last loaded one.
				reloadList();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Log.v(TAG, "mListView: onItemClick");
				
				// The adapter is built from mSMSList, so the clicked position indexes it directly.
				SMSBoxListItem list = mSMSList.get(position);
				iDeleteItem = position;

				Intent i = new Intent(PageSMSBox.this, PageSMSView.class);
				i.putExtra("rowid", list.getRowId());
				Log.v(TAG, "startActivityForResult()");
				startActivityForResult(i, ACTIVITYRESULT);
			}
		});

		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The menu header title is only set on API level 23 or lower.
				if(android.os.Build.VERSION.SDK_INT <= 23){
					menu.setHeaderTitle(R.string.selectLabel);
				}
				menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
				menu.add(0, MENU_WIRTESMS_ID, 0, R.string.writemsg);
				menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
				menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
			}
		});
		
		btnWriteMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG,"btnWriteMsg: onClick: ");
				
				// Disabled against repeated taps; MSG_ENABLESIPCALLBUTTON turns it back on after
				// 5000 ms when not logged in, or 2000 ms after opening the writer.
				btnWriteMsg.setEnabled(false);

				// Needs a SIP stack that is registered and m_bLogin set; otherwise a toast is
				// shown and Receiver is asked to start registration instead.
				if (Receiver.getInstance().mSipStack == null
						|| !Receiver.getInstance().mSipStack.isRegistered() 
						|| !Receiver.getInstance().m_bLogin) {
					Receiver.getInstance().displayToast(getString(R.string.login_first),Toast.LENGTH_SHORT);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
					
					mHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 5000);
				}else {
					Receiver.getInstance().m_nSmsDigitCount=0;
					Receiver.getInstance().m_nSmsbefore=0;
					Receiver.getInstance().m_nSmsstart=0;
					
					Intent i = new Intent(PageSMSBox.this,PageSMSWrite.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					
					mHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
				}
			}
		});

		// Forces the first fillSpinItem, run from onResume, to do a full reload rather than only a
		// refresh.
		PhoneanDbAdapter.m_bChangedSMSBox = true;

		// Created once here but only attached to the ListView when MSG_REFRESHLIST_NEW is handled.
		itla = new BulletedSMSBoxListAdapter(this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

		switch (requestCode) {
		case ACTIVITYRESULT:
			if (resultCode == Activity.RESULT_OK) {
				String szResult = intent.getExtras().getString("data");

				// Only a "delete" result recounts the groups; fillSpinItem then reloads if the
				// change flag is set.
				if ("delete".equals(szResult)) {
					fillSpinItem();
				}
			}

			break;
		default:
			break;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy: ");

		// Interrupts a load still running and closes its cursor, then sets the change flag so the
		// next fillSpinItem reloads instead of trusting a partly filled list.
		if (reloadThread != null && reloadThread.isAlive()) {
			try {
				reloadThread.interrupt();
				reloadThread = null;

				if (smsCursor != null) {
					stopManagingCursor(smsCursor);
					smsCursor.close();
					smsCursor = null;
				}
			} catch (Exception e) {
			}

			PhoneanDbAdapter.m_bChangedSMSBox = true;
		}
	}

	public void fillSpinItem() {
		Log.v(TAG, "SMS INSERT fillSpinItem");

		// Inbox counts 2 and 10, for example, give the label inbox "(2/10)"; the same two inbox
		// counts reappear in the combined fourth entry.
		int iNewCount = DatabaseManager.engine(null).getCountSMS(814, 1);
		int iInboxCount = DatabaseManager.engine(null).getCountSMS(814, 0);
		int iSentCount = DatabaseManager.engine(null).getCountSMS(813, 0);
		int iDraftsCount = DatabaseManager.engine(null).getCountSMS(812, 0);

		mSpinAdapter.clear();

		mSpinAdapter.add(getString(R.string.inbox) + "("
				+ iNewCount + "/" + iInboxCount + ")");
		mSpinAdapter.add(getString(R.string.sent) + "("
				+ iSentCount + ")");
		mSpinAdapter.add(getString(R.string.drafts) + "("
				+ iDraftsCount + ")");
		// Combine	
		mSpinAdapter.add(getString(R.string.inbox) + "("
				+ iNewCount + "/" + iInboxCount + ")" + " & " + 
				getString(R.string.sent) + "("
				+ iSentCount + ")");

		// Restores the stored position; index 3 is the combined inbox and sent entry.
		mSpin.setSelection(PhoneanApp.m_iSMSBoxSelectType);

		// With the change flag set the list is reloaded; otherwise an immediate MSG_REFRESHLIST
		// only notifies the adapter and dismisses the progress dialog.
		if (PhoneanDbAdapter.m_bChangedSMSBox) {
			reloadList();
		} else {
			sendMessage(MSG_REFRESHLIST, 0, 500);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		Log.d(TAG,"onCreateOptionsMenu: ");
		// Kept so updateOptionMenu can rebuild the menu each time the list reloads.
		m_menuOption = menu;
		updateOptionMenu();

		return true;
	}

	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG,"onContextItemSelected: " + item.getItemId());
		// applyMenuChoice returns false on every path, so the superclass handler runs after each
		// choice.
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		Log.d(TAG,"applyMenuChoice: " + item.getItemId());

		// The context-menu position indexes mSMSList, just as the click position does.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SMSBoxListItem list = mSMSList.get(menuInfo.position);
		iDeleteItem = menuInfo.position;
		String strNumber = list.getNumber();
		mRowId = list.getRowId();
		
		switch (item.getItemId()) {
		case MENU_CALL_ID:
			
			// Unlike the write case, a failed login check here still opens the call dialog after
			// requesting registration.
			if (Receiver.getInstance().mSipStack == null
					|| !Receiver.getInstance().mSipStack.isRegistered() 
					|| !Receiver.getInstance().m_bLogin) {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}
			
			dialogSelectOption(strNumber);
			break;
		case MENU_VIEWADDCONTACT_ID:
			// An existing contact for the number is opened in the viewer; otherwise the adder
			// opens with the number filled in.
			PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber);

			if (clsPhoneType != null) {
				Intent intent = new Intent(PageSMSBox.this, PageContactsView.class);
				intent.putExtra("rowid", clsPhoneType.getRowId());
				startActivity(intent);
			} else {
				Intent intent = new Intent(PageSMSBox.this, PageContactAdder.class);
				intent.putExtra("number", list.getNumber());
				startActivity(intent);
			}

			break;
		case MENU_WIRTESMS_ID:
			
			if (Receiver.getInstance().mSipStack == null
					|| !Receiver.getInstance().mSipStack.isRegistered() 
					|| !Receiver.getInstance().m_bLogin) {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}
			else {
				Receiver.getInstance().m_nSmsDigitCount=0;
				Receiver.getInstance().m_nSmsbefore=0;
				Receiver.getInstance().m_nSmsstart=0;
				
				Intent intent = new Intent(PageSMSBox.this, PageSMSWrite.class);
				if (strNumber != null) {
					// Dashes are stripped, so "123-4567" becomes "1234567".
					strNumber = strNumber.replace("-", "");
				}
				intent.putExtra("number", strNumber);
				startActivity(intent);
			}
			
			break;
		case MENU_DELETE_ID:
			// OK deletes the row saved in mRowId and recounts; the dialog cannot be dismissed with
			// back.
			AlertDialog.Builder builder = new AlertDialog.Builder(PageSMSBox.this);
			builder.setMessage(R.string.message_confirmdeletesms).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DatabaseManager.engine(null).deleteSMSBox(mRowId);
						fillSpinItem();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			builder.setTitle(android.R.string.dialog_alert_title);
			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		return false;
	}

	private void reloadList() {
		Log.v(TAG, "--> reloadList() PhoneanDbAdapter.m_bChangedSMSBox=" + PhoneanDbAdapter.m_bChangedSMSBox);

		// Skips the load when nothing changed and the selected type is the one already shown.
		if (PhoneanDbAdapter.m_bChangedSMSBox 
				|| iSelectedType!=PhoneanApp.m_iSMSBoxSelectType) {
			synchronized (PageSMSBox.class) {
				// A load already alive is not doubled; the request is recorded in bReloadList and
				// replayed when that load ends.
				if (reloadThread != null && reloadThread.isAlive()) {
					bReloadList = true;
				} else {
					doReloadList();
				}
			}
		}
	}

	private synchronized void doReloadList() {
		Log.v(TAG, "reloadList() m_iSMSBoxSelectType=" + PhoneanApp.m_iSMSBoxSelectType);

		// Flag and type are recorded before loading so requests arriving during the load compare
		// against the new state.
		PhoneanDbAdapter.m_bChangedSMSBox = false;
		iSelectedType = PhoneanApp.m_iSMSBoxSelectType;
		sendMessage(MSG_SHOWPROGRESS, 0, 0);
		// Clearing the list and detaching the adapter keeps the ListView from reading mSMSList
		// while the thread fills it; clicks are blocked until MSG_REFRESHLIST_NEW.
		mSMSList.clear();
		mListView.setAdapter(null);
		mListView.setEnabled(false);
		updateOptionMenu();

		reloadThread = new Thread() {
			public void run() {
				try {
					int smstype = 0;

					// Calls engine with this activity before the later engine(null) calls in this
					// thread.
					DatabaseManager.engine(PageSMSBox.this);

					// Spinner positions 0, 1 and 2 map to type codes 814, 813 and 812, the same
					// codes fillSpinItem counts; position 3 leaves smstype at 0.
					if (PhoneanApp.m_iSMSBoxSelectType == 0) {
						smstype = 814;
						// 사용자가 새문자 리스트를 볼때 알림 아이콘 disappear
						Log.v(TAG, "Receiver.onReceiverText(Receiver.SMS_RECEIVED) 1");
						
						Receiver.getInstance().onReceiverText(
								9,
								null,
								0,
								1L);
					} else if (PhoneanApp.m_iSMSBoxSelectType == 1) {
						smstype = 813;
					} else if (PhoneanApp.m_iSMSBoxSelectType == 2) {
						smstype = 812;
					} else {
						Log.v(TAG, "Receiver.onReceiverText(Receiver.SMS_RECEIVED) 2");
						
						Receiver.getInstance().onReceiverText(
								9,
								null,
								0,
								1L);
					}

					smsCursor = DatabaseManager.engine(null).fetchAllSMSBox(smstype, 0);

					// Returning here still runs the finally block, so MSG_REFRESHLIST_NEW is
					// posted twice, and it skips the bReloadList check after it.
					if (smsCursor == null) {
						sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
						return;
					}

					startManagingCursor(smsCursor);

					// Column indexes are looked up once before the loop rather than per row.
					int colRowId = smsCursor.getColumnIndex("_id");
					int colNumber = smsCursor.getColumnIndex("number");
					int colDate = smsCursor.getColumnIndex("date");
					int colMessage = smsCursor.getColumnIndex("message");
					int colType = smsCursor.getColumnIndex("type");
					int colNew = smsCursor.getColumnIndex("new");

					// An empty cursor fails moveToFirst and leaves mSMSList empty.
					if (smsCursor.moveToFirst()) {
						do {
							long lRowId = smsCursor.getLong(colRowId);
							String number = smsCursor.getString(colNumber);
							long lDate = smsCursor.getLong(colDate);
							String strMessage = smsCursor.getString(colMessage);
							int iType = smsCursor.getInt(colType);
							int iNew = smsCursor.getInt(colNew);

							mSMSList.add(new SMSBoxListItem(lRowId, number, lDate, strMessage, iType,
									iNew));
						} while (smsCursor.moveToNext());
					}

					// Close Cursor
					if (smsCursor != null) {
						// Set to null after closing so onDestroy does not close it again.
						stopManagingCursor(smsCursor);
						smsCursor.close();
						smsCursor = null;
					}
					Log.v(TAG, "reloadList() end");
				} catch (Exception e) {
					Log.e(TAG, "doReloadList() e=" + e.toString());
				} finally {
					// Runs after success or an exception, so the list is always reattached and the
					// progress dialog dismissed.
					sendMessage(MSG_REFRESHLIST_NEW, 0, 500);
				}

				// Consumes a pending request under the class lock and clears reloadThread only if
				// no newer thread replaced it.
				synchronized (PageSMSBox.class) {
					if (bReloadList) {
						bReloadList= false;
						Log.i(TAG, "20140418 pageSMSBox");
						// Posts MSG_RELOADLIST with a 500 ms delay; reloadList then rechecks
						// whether anything changed.
						sendMessage(MSG_RELOADLIST, 500, 0);
					}
					if (reloadThread == this) {
						reloadThread = null;
					}
				}
			}
		};

		reloadThread.start();
	}

	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
		try {
			// The ListView's adapter is null while a load is running, hence the null check below.
			itla.notifyDataSetChanged();
			if (((BulletedSMSBoxListAdapter) mListView.getAdapter()) != null) {
				((BulletedSMSBoxListAdapter) mListView.getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e(TAG, "handleMessage(1) e=" + e.toString());
		}

		fillSpinItem();

		// Registers for setStateEvent calls; onPause unregisters by passing null.
		Receiver.getInstance().defineSMSStateEvent(this);

		// Either failed check returns before the writer is started.
		if (m_bShowWriter) {

			if (Receiver.getInstance().mSipStack == null) {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
				return;
			} else {
				if (!Receiver.getInstance().mSipStack.isRegistered()) {
					Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
					return;
				}
			}

			Intent i = new Intent(PageSMSBox.this,PageSMSWrite.class);
			startActivity(i);
		}
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause: ");
		Receiver.getInstance().defineSMSStateEvent(null);
	}

	/**
	 * Rebuilds the options menu as a single "delete all" item, id 46, labelled with the selected
	 * group; a null menu before onCreateOptionsMenu leaves it untouched.
	 */
	private void updateOptionMenu() {
		int smstype = 0;
		int iCount = 0;
		String strLabel;

		Log.v(TAG, "SMS INSERT updateOptionMenu =" + iCount);
		Log.v(TAG, "SMS INSERT MAX updateOptionMenu =" + AppSettings.m_iScreenMaxSMSBox);

		if (PhoneanApp.m_iSMSBoxSelectType == 0) {
			smstype = 814;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.inbox) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else if (PhoneanApp.m_iSMSBoxSelectType == 1) {
			smstype = 813;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.sent) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else if (PhoneanApp.m_iSMSBoxSelectType == 2) {
			smstype = 812;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.drafts) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else {
			strLabel = getString(R.string.btnDeleteAll);
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		}
		
		if(m_menuOption != null) m_menuOption.clear();
		Log.v(TAG, "strLabel=" + strLabel);
		if(m_menuOption != null) m_menuOption.add(0, 46, 0, strLabel).setIcon(android.R.drawable.ic_menu_delete);
	}

	public void setStateEvent(int type, String state) {
		Log.v(TAG, "handleMessage(" + state + ")");

		// Removing pending messages before the delayed send collapses a burst into one
		// fillSpinItem: three events within a second yield one update a second after the last.
		if (state.equals("ReloadList")) {
			mHandler.removeMessages(MSG_UPDATELIST);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATELIST, 1000);
		}
	}
	
	/**
	 * Wraps iData in a Bundle under "data" and sends after delay ms; it is called from both the UI
	 * thread and the load thread.
	 */
	public synchronized void sendMessage(int what, long delay, int iData) 
	{
		Log.d(TAG,"sendMessage: what=" + what + ", delay=" + delay + ", iData=" + iData);
		if (mHandler != null) 
		{
			Bundle b = new Bundle();
			Message m = mHandler.obtainMessage();
			m.what = what;
			b.putInt("data", iData);
			m.setData(b);
			
			mHandler.sendMessageDelayed(m, delay);		
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.v(TAG, "handleMessage(" + msg.what + ")");
			
			switch (msg.what) {
			case MSG_UPDATELIST:
				fillSpinItem();
				break;
			case MSG_REFRESHLIST_NEW:
				// Already on the UI thread here, so runOnUiThread runs the update at once.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							itla.setListItems(mSMSList);
							mListView.setAdapter(itla);
							itla.notifyDataSetChanged();
							mListView.setEnabled(true);

							if (((BulletedSMSBoxListAdapter) mListView.getAdapter()) != null) {
								((BulletedSMSBoxListAdapter) mListView.getAdapter()).notifyDataSetChanged();
							}
						} catch (Exception e) {
							// On failure the list is emptied and an empty adapter attached so the
							// view stays usable.
							Log.e(TAG, "handleMessage(1) MSG_REFRESHLIST e=" + e.toString());
							mSMSList.clear();
							mListView.setAdapter(null);
							itla.setListItems(mSMSList);
							itla.notifyDataSetChanged();
							mListView.setAdapter(itla);
							
							if (((BulletedSMSBoxListAdapter) mListView.getAdapter()) != null) {
								((BulletedSMSBoxListAdapter) mListView.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				});
			// MSG_REFRESHLIST_NEW has no break, so it continues into this case and then into
			// MSG_REFRESHLIST, also re-enabling the write button and dismissing the progress
			// dialog.
			case MSG_ENABLESIPCALLBUTTON : //<-- 사용자가 문자보내기 버튼을 또다시 누를수 있게 한다.
				removeMessages(MSG_ENABLESIPCALLBUTTON);
				btnWriteMsg.setEnabled(true);
			case MSG_REFRESHLIST:
				try {
					if (((BulletedSMSBoxListAdapter) mListView.getAdapter()) != null) {
						((BulletedSMSBoxListAdapter) mListView.getAdapter()).notifyDataSetChanged();
					}
				} catch (Exception e) {
					Log.e(TAG, "handleMessage(1) e=" + e.toString());
				}

				// The dialog is shared through PhoneanApp; setting it to null lets
				// MSG_SHOWPROGRESS create a fresh one.
				if (PhoneanApp.mProgressDialog != null) {
					PhoneanApp.mProgressDialog.dismiss();
					PhoneanApp.mProgressDialog = null;
				}

				break;
			case MSG_SHOWPROGRESS:
				// Shown only when none exists, with no title and not cancelable.
				if (PhoneanApp.mProgressDialog == null) {
					PhoneanApp.mProgressDialog = ProgressDialog.show(PageSMSBox.this, "", getString(R.string.waitforfewseconds), false, false);
				}
				
				break;
			case MSG_HIDEPROGRESS:
				if (PhoneanApp.mProgressDialog != null) {
					PhoneanApp.mProgressDialog.dismiss();
					PhoneanApp.mProgressDialog = null;
				}
				
				break;
			// Replays a request made during a load; reloadList may find nothing changed and skip
			// it.
			case MSG_RELOADLIST:
				reloadList();
				break;
			default:
				break;
			}
		}
	};	

	
    private int nSelecteditemNum = 0;
    private boolean result = true;
    public String strSrcNum = new String();
    /**
     * Marks the next call as locally placed on Receiver, then shows the call-option dialog and
     * returns its result, also kept in result.
     */
    public boolean dialogSelectOption( String Number ) {
    	Log.d(TAG,"dialogSelectOption: " + Number);
		Receiver.getInstance().m_bLocalOutgoing = true;
		
		DialogSelectOptions DlgSO = new DialogSelectOptions();
		
		result = DlgSO.dialogSelectOptions(Number, PageSMSBox.this);
      	
		return result;
    }
}
