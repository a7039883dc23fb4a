/*
 * Fills the database with generated SMS entries, call-log entries and contacts when the preference
 * is clicked. The work runs on a new background thread and is locked on the class object, so two
 * quick clicks insert one batch after the other rather than mixing them. Each loop also rechecks
 * the stored count against the matching AppSettings maximum, so repeated clicks top up the tables
 * without going past those limits. When all three loops have ended, the Receiver singleton is
 * asked to show its list state.
 */
package com.pelrolix.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.database.DatabaseManager;

import java.util.Date;

public class AddTestDataPreference extends Preference{
	/**
	 * Kept so the background thread can pass it to showListState after the inserts.
	 */
	private Context mContext;	
	
	private static final String TAG = "AddTestDataPreference";
	
	public AddTestDataPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
	}

	public AddTestDataPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AddTestDataPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onClick() {
		Thread t = new Thread() {
			public void run() {
				synchronized (AddTestDataPreference.class) {
				int i = 0;
				
				String strMessage = "message ";
				String strPhoneNumber = "1830";
				String strName = "Ext.1830";
				
				// Stops once i passes the maximum or the stored SMS count reaches it. With a
				// maximum of 5 and 3 rows already stored, two rows are added before the count
				// check fails.
				while (i <= AppSettings.m_iScreenMaxSMSBox 
						&& DatabaseManager.engine(null).getCountSMS(0, 0) < AppSettings.m_iScreenMaxSMSBox ) {
					DatabaseManager.engine(null).insertSMSBox(strPhoneNumber, strName, 
							new Date(), strMessage + i,
							814,
							1,
							""
							);
					i++;
				}
				
				i = 0;
				while (i < AppSettings.m_iScreenMaxCallLog &&
						DatabaseManager.engine(null).getCountCalls() < AppSettings.m_iScreenMaxCallLog) {
					// The counter is used as the call's first field and inside the key between
					// "__key" and "key__", so each row in one run gets a distinct key.
					strMessage = i + "";
					DatabaseManager.engine(null).insertCalls(strMessage, 
							"", 
							new Date(), 
							0L, 
							1,
							0,
							"",
							0,
							"",
							"__key" + strMessage + "key__");
					i++;
				}

				strMessage = "";
				// empty, not null, numbers: as the contact form stores them and the contact list reads them
				String[] strPhoneNumbers  = { "", "", "", "" }; 
				int[] strNumberTypes = new int[4];
				// Numbering starts at the stored contact count, so a second click continues the
				// sequence instead of starting again at zero.
				i = DatabaseManager.engine(null).getCountContacts();
				System.out.println("DatabaseManager.engine(null).getCountContacts() " + i);
				
				
				// The counter limit sits 990 below the maximum, while the second test still caps
				// the stored total at the full maximum.
				while (i < AppSettings.m_iScreenMaxContacts - 990
						&& DatabaseManager.engine(null).getCountContacts() < AppSettings.m_iScreenMaxContacts) {
					strMessage = i + "";
					strName = "name " + strMessage;
					// Only the first of the four number slots is filled, with type 3; the other
					// slots stay empty strings with type 0.
					strPhoneNumbers[0] = strMessage;
					strNumberTypes[0] = 3;
					strMessage = "";
					DatabaseManager.engine(null).insertContacts(strName, strMessage,strMessage,
							strPhoneNumbers, strNumberTypes,
							0, strMessage,
							2,
							"", strMessage);
					i++;
				}
				
				Receiver.getInstance().showListState(mContext);
				}
			};
		};
		t.start();
	}
	
}
