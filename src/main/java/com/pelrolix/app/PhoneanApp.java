package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.PageAdvancedSettings;
import com.pelrolix.callmanager.OneShotAlarm2;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.callmanager.RegisterService;
import com.pelrolix.common.StateEvent;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

/**
 * Main screen: hosts PageDialer, PageCalls, PageContacts and PageSMSBox as tabs, starts
 * RegisterService, receives Receiver's StateEvent messages and handles the options-menu items that
 * its pages create but leave to their parent.
 */
public class PhoneanApp extends TabActivity implements StateEvent {
	public static final String TAG = "PhoneanApp";

	/** Application context, set in onCreate. */
	public static Context mContext = null;
	/** The one "wait" dialog the pages share. */
	public static ProgressDialog mProgressDialog = null;
	/** 0 all, 1 missed, 2 dialled, 3 received (see PageCalls.doReloadList). */
	public static int m_iCallLogSelectType = 0;
	/** 0 inbox, 1 sent, 2 drafts, 3 inbox and sent (see PageSMSBox). */
	public static int m_iSMSBoxSelectType = 0;

	public final static int TAB_DIALER = 0;
	public final static int TAB_CALLS = 1;
	public final static int TAB_CONTACTS = 2;
	public final static int TAB_SMSBOX = 3;

	// Option-menu ids the pages add in onCreateOptionsMenu.
	public final static int MENU_EXIT_ID = 3;					// PageDialer
	public final static int MENU_REGISTER_ID = 4;				// PageDialer
	public final static int MENU_SETTING_ID = 6;				// PageDialer
	public final static int MENU_CALLLOGTYPE_ID = 26;			// PageCalls
	public final static int MENU_DELETEALLCALLS_ID = 27;		// PageCalls
	public final static int MENU_ADDCONTACT_ID = 35;			// PageContacts
	public final static int MENU_DELETEALLCONTACTS_ID = 36;		// PageContacts
	public final static int MENU_PHONECONTACTS_ID = 37;			// PageContacts
	public final static int MENU_DELETEALLSMS_ID = 46;			// PageSMSBox

	/** StateEvent arrives on the SIP thread too; the work is done on the main thread. */
	private Handler m_clsHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");

		mContext = getApplicationContext();

		// A launch after Exit in the same process must not stay in the closing state.
		Receiver.m_bTobeClose = false;
		Receiver.getInstance().setContext(getApplicationContext());
		Receiver.getInstance().defineStateEvent(this);
		startRegisterService();

		setContentView(R.layout.phoneanapp_tab);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "PageDialer", R.drawable.tab_dialer, R.string.PageDialer, PageDialer.class);
		addTab(tabHost, "PageCalls", R.drawable.tab_calls, R.string.PageCalls, PageCalls.class);
		addTab(tabHost, "PageContacts", R.drawable.tab_pagecontacts, R.string.PageContacts, PageContacts.class);
		addTab(tabHost, "PageSMSBox", R.drawable.tab_pagesmsbox, R.string.PageSMSBox, PageSMSBox.class);

		// On a re-creation the TabActivity restores the tab, and the number was already handled.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent: ");
		setIntent(intent);
		handleIntent(intent);
	}

	private void addTab(TabHost tabHost, String strTag, int iIcon, int iLabel, Class<?> cls) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.phoneanapp_tabitem, tabHost.getTabWidget(), false);
		((ImageView) indicator.findViewById(R.id.tabItemImage)).setImageResource(iIcon);
		((TextView) indicator.findViewById(R.id.tabItemText)).setText(iLabel);
		tabHost.addTab(tabHost.newTabSpec(strTag).setIndicator(indicator).setContent(new Intent(this, cls)));
	}

	/**
	 * InitialTab 0..3 opens that tab; 9 (call-forward/DND notification), 99 (voice-message
	 * notification) and no extra open the dialer, and 99 offers to call the voice mail. A number
	 * from a home-screen shortcut ("Number") is dialled from the dialer tab, and one from a link
	 * PageDialer forwarded once the user agrees.
	 */
	private void handleIntent(Intent intent) {
		int iTab = intent.getIntExtra("InitialTab", TAB_DIALER);
		Log.d(TAG, "handleIntent: InitialTab=" + iTab);
		if (iTab == 99) {
			checkVoiceMessage();
		}
		if (iTab < TAB_DIALER || iTab > TAB_SMSBOX) {
			iTab = TAB_DIALER;
		}
		getTabHost().setCurrentTab(iTab);

		String strNumber = intent.getStringExtra("Number");
		boolean bLink = strNumber == null;
		if (bLink) {
			// the extra key PageDialer forwards a link's number under
			strNumber = intent.getStringExtra("ipecs");
		}
		if (strNumber != null && strNumber.length() > 0) {
			Log.d(TAG, "handleIntent: Category=" + intent.getStringExtra("Category") + ", Number=" + strNumber);
			getTabHost().setCurrentTab(TAB_DIALER);
			final String strDial = strNumber;
			if (!bLink) {
				dialNumber(strDial);
				return;
			}
			new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(strDial)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialNumber(strDial);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		}
	}

	/** Calls the voice-mail number (setting dn_voice_message) once the user agrees. */
	private void checkVoiceMessage() {
		final String strNumber = AppSettings.m_strVoiceMessage;
		if (strNumber == null || strNumber.length() == 0) {
			Toast.makeText(this, R.string.message_setvoicemessagenumber, Toast.LENGTH_LONG).show();
			return;
		}
		showConfirmDialog(R.string.message_checkvoicemessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialNumber(strNumber);
			}
		});
	}

	/**
	 * The pages' call step: without a registered, logged-in stack the user is told to log in and
	 * registration is started; otherwise DialogSelectOptions routes the call.
	 */
	private void dialNumber(String strNumber) {
		if (Receiver.getInstance().mSipStack == null
				|| !Receiver.getInstance().mSipStack.isRegistered()
				|| !Receiver.m_bLogin) {
			Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
			startRegisterService();
			return;
		}
		Receiver.m_bLocalOutgoing = true;
		DialogSelectOptions DlgSO = new DialogSelectOptions();
		DlgSO.dialogSelectOptions(strNumber, this);
	}

	private void startRegisterService() {
		Log.d(TAG, "startRegisterService: ");
		getApplicationContext().startService(new Intent(getApplicationContext(), RegisterService.class));
		Receiver.getInstance().alarm(30, OneShotAlarm2.class);
		// a running service registers only from onCreate: without a login it registers again
		// through Receiver's "restart" (the failover's next server, the Register item)
		if (RegisterService.bRegistered && !Receiver.m_bLogin) {
			Receiver.getInstance().sendMessage("restart", "");
		}
	}

	private void stopRegisterService() {
		Log.d(TAG, "stopRegisterService: ");
		// The alarm goes first, or it would start the service again.
		cancelAlarm();
		getApplicationContext().stopService(new Intent(getApplicationContext(), RegisterService.class));
	}

	/**
	 * alarm() with 0 only cancels. Unlike releaseAlarm it needs no earlier alarm() on this Receiver
	 * instance, which a restarted RegisterService replaces.
	 */
	private void cancelAlarm() {
		Receiver.getInstance().alarm(0, OneShotAlarm2.class);
	}

	/**
	 * Receiver.StateEvent: "startRegisterService", "stopRegisterServiceSetting",
	 * "restartPhoneanApp", or with code 0 a text to show. The status texts that
	 * Receiver.onReceiverText hands on with their type show in the notification and the pages.
	 */
	@Override
	public void setStateEvent(int iState, final String strUser) {
		Log.d(TAG, "setStateEvent: iState=" + iState + ", strUser=" + strUser);
		m_clsHandler.post(new Runnable() {
			public void run() {
				if ("startRegisterService".equals(strUser)) {
					startRegisterService();
				} else if ("stopRegisterServiceSetting".equals(strUser)) {
					stopRegisterService();
				} else if ("restartPhoneanApp".equals(strUser)) {
					stopRegisterService();
					startRegisterService();
				} else if (iState == 0 && strUser != null) {
					Toast.makeText(getApplicationContext(), strUser, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The pages' onOptionsItemSelected is Activity's, which hands every item to this parent.
	 * Unhandled items (About carries its own intent) return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
		case MENU_EXIT_ID:
			showConfirmDialog(R.string.message_exitconfirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					exitApp();
				}
			});
			return true;

		case MENU_REGISTER_ID:
			startRegisterService();
			return true;

		case MENU_SETTING_ID:
			if (AppSettings.m_bUseLockPreference) {
				showLockPasswordDialog();
			} else {
				startActivity(new Intent(this, PageAdvancedSettings.class));
			}
			return true;

		case MENU_CALLLOGTYPE_ID:
		{
			final String[] strTypes = { getString(R.string.calllog_typeselect_all),
					getString(R.string.calllog_typeselect_missed),
					getString(R.string.calllog_typeselect_dialled),
					getString(R.string.calllog_typeselect_received) };
			new AlertDialog.Builder(this)
				.setTitle(R.string.calllog_typeselect)
				.setSingleChoiceItems(strTypes, m_iCallLogSelectType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_iCallLogSelectType = which;
						PhoneanDbAdapter.m_bChangedCallLog2 = true;
						reloadCalls();
					}
				})
				.show();
			return true;
		}

		case MENU_DELETEALLCALLS_ID:
			showConfirmDialog(R.string.message_confirmdeleteall, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DatabaseManager.engine(null).deleteAllCalls();
					reloadCalls();
				}
			});
			return true;

		case MENU_ADDCONTACT_ID:
			startActivity(new Intent(this, PageContactAdder.class));
			return true;

		case MENU_DELETEALLCONTACTS_ID:
			showConfirmDialog(R.string.message_confirmdeleteall, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DatabaseManager.engine(null).deleteAllContacts();
					Activity page = getCurrentActivity();
					if (page instanceof PageContacts) {
						((PageContacts) page).sendMessage(((PageContacts) page).MSG_RELOADLIST, 0, 0);
					}
				}
			});
			return true;

		case MENU_PHONECONTACTS_ID:
			startActivity(new Intent(this, PageAddressBook.class));
			return true;

		case MENU_DELETEALLSMS_ID:
			// deleteAllSMSBox empties the box PageSMSBox listed last
			showConfirmDialog(R.string.message_confirmdeleteall, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DatabaseManager.engine(null).deleteAllSMSBox();
					Activity page = getCurrentActivity();
					if (page instanceof PageSMSBox) {
						((PageSMSBox) page).fillSpinItem();
					}
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void reloadCalls() {
		Activity page = getCurrentActivity();
		if (page instanceof PageCalls) {
			((PageCalls) page).sendMessage(((PageCalls) page).MSG_RELOADLIST, 0, 0);
		}
	}

	private void showConfirmDialog(int iMessage, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
			.setMessage(iMessage)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setTitle(android.R.string.dialog_alert_title)
			.show();
	}

	/** The settings open only with the lock password (PrefLockPWD). */
	private void showLockPasswordDialog() {
		final EditText etPassword = new EditText(this);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
			.setTitle(R.string.lockpreference)
			.setView(etPassword)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (etPassword.getText().toString().equals(AppSettings.m_strPreferenceLockPassword)) {
						startActivity(new Intent(PhoneanApp.this, PageAdvancedSettings.class));
					} else {
						Toast.makeText(PhoneanApp.this, R.string.failpassword, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.show();
	}

	/**
	 * Closes like the boot path with LaunchOnStartup off: stop the receiver for good, then the
	 * service, and leave.
	 */
	private void exitApp() {
		Log.d(TAG, "exitApp: ");
		cancelAlarm();
		Receiver.m_bTobeClose = true;
		Receiver.m_bClearCall = true;
		Receiver.getInstance().stopReceiver(null);
		getApplicationContext().stopService(new Intent(getApplicationContext(), RegisterService.class));
		finish();
	}
}
