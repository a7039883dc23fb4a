/*
 * Keeps SMS entries, call log entries and contacts in a SQLite database, one table each, plus a
 * view that left-joins calls to contacts on any of the four contact number columns. open must run
 * before the other methods: it builds the helper, stores a writable handle in mDatabase and makes
 * sure the schema exists. The SMS and call inserts trim their tables toward limits read from
 * AppSettings, and most writes raise public static change flags that every instance shares and
 * nothing here clears. Fetch methods return cursors the caller must close; phone type lookups read
 * the contacts table or the system address book.
 */
package com.pelrolix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.PhoneType;

import java.util.Date;

/**
 * Database access helper for the SMS box, the call log and the contacts of
 * the application. Queries return a Cursor.
 */

public class PhoneanDbAdapter
{
	private static final String TAG = "PhoneanDbAdapter";
	/**
	 * Used only in the constructor's log line; the helper opens the database by its bare name,
	 * which SQLiteOpenHelper resolves inside the application's own database directory, not under
	 * external storage. DATABASE_NAME is a compile-time constant, so it is already set here
	 * although it is declared further down.
	 */
	private static final String stPathToDB = Environment
			.getExternalStorageDirectory().toString()
			+ "/"
			+ PhoneanDbAdapter.DATABASE_NAME;

	/**
	 * Static, so shared by every adapter instance. It starts true, is raised by SMS inserts,
	 * deletes, successful trims and the key-based update, and is never set back to false in this
	 * class, so readers that poll it have to reset it themselves.
	 */
	public static boolean m_bChangedSMSBox = true;
	/**
	 * Raised only by deleteSMSBox, and only when a row was really removed; deleteAllSMSBox and
	 * trimming leave it untouched.
	 */
	public static boolean m_bDeletedSMSBox = false;
	/**
	 * A fresh monitor per adapter, made in the constructor and public so callers can synchronize
	 * on it; none of the methods here lock it.
	 */
	public Object mLockSMSBox;

	/**
	 * The two call log flags are always raised together, by updateCalls, the insert branch of
	 * insertCalls, deleteOldCalls, deleteCalls and deleteAllCalls; nothing here sets either back
	 * to false.
	 */
	public static boolean m_bChangedCallLog1 = true;
	public static boolean m_bChangedCallLog2 = true;

	/**
	 * Raised by each contacts insert, update and delete, including deletes that remove nothing;
	 * never cleared in this class.
	 */
	public static boolean m_bChangedContacts = true;

	/**
	 * Last real number passed to insertCalls. When a later call arrives with the number "vcc",
	 * that entry is stored under this number instead; it is null until the first other number is
	 * seen, and is shared by all instances.
	 */
	public static String m_strOldNumber = null;
	/**
	 * Type of the box fetched last by fetchAllSMSBox; deleteAllSMSBox reads it to choose which
	 * rows to delete, so the fetch has to come first.
	 */
	public static int m_iType = 0;

	public static final String DATABASE_NAME = "iPECS_Communicator.db";
	/**
	 * Column names of the smsbox table. type and new are integers used as filters by the fetch,
	 * count and trim methods; key is text matched by updateSMSBox(String, int, int).
	 */
	public static final String KEY_SMSBOX_ROWID = "_id";
	public static final String KEY_SMSBOX_NUMBER = "number";
	public static final String KEY_SMSBOX_DISPLAYNAME = "display_name";
	public static final String KEY_SMSBOX_DATE = "date";
	public static final String KEY_SMSBOX_MESSAGE = "message";
	public static final String KEY_SMSBOX_TYPE = "type";
	public static final String KEY_SMSBOX_NEW = "new";
	public static final String KEY_SMSBOX_KEY = "key";

	/**
	 * Column names of the calls table; key is the text insertCalls and updateCalls use to find an
	 * existing entry when no row id is known, and date holds epoch milliseconds from Date.getTime.
	 */
	public static final String KEY_CALLS_ROWID = "_id";
	public static final String KEY_CALLS_NUMBER = "number";
	public static final String KEY_CALLS_DISPLAYNAME = "display_name";
	public static final String KEY_CALLS_DATE = "date";
	public static final String KEY_CALLS_DURATION = "duration";
	public static final String KEY_CALLS_TYPE = "type";
	public static final String KEY_CALLS_NEW = "new";
	public static final String KEY_CALLS_NAME = "name";
	public static final String KEY_CALLS_NUMBERTYPE = "numbertype";
	public static final String KEY_CALLS_NUMBERLABEL = "numberlabel";
	public static final String KEY_CALLS_KEY = "key";

	/**
	 * Column names of the contacts table. Each contact holds up to four numbers in number1 to
	 * number4, each with its own type; the view and fetchContacts(String) match a number against
	 * all four slots.
	 */
	public static final String KEY_CONTACTS_ROWID = "_id";
	public static final String KEY_CONTACTS_ACCOUNT_NAME = "account_name";
	public static final String KEY_CONTACTS_ACCOUNT_TYPE = "account_type";
	public static final String KEY_CONTACTS_CONTACT_ID = "contact_id";
	public static final String KEY_CONTACTS_CUSTOM_RINGTONE = "custom_ringtone";
	public static final String KEY_CONTACTS_TIMES_CONTACTED = "times_contacted";
	public static final String KEY_CONTACTS_LAST_TIMES_CONTACTED = "last_time_contacted";
	public static final String KEY_CONTACTS_NUMBER1 = "number1";
	public static final String KEY_CONTACTS_NUMBER1_TYPE = "number1_type";
	public static final String KEY_CONTACTS_NUMBER2 = "number2";
	public static final String KEY_CONTACTS_NUMBER2_TYPE = "number2_type";
	public static final String KEY_CONTACTS_NUMBER3 = "number3";
	public static final String KEY_CONTACTS_NUMBER3_TYPE = "number3_type";
	public static final String KEY_CONTACTS_NUMBER4 = "number4";
	public static final String KEY_CONTACTS_NUMBER4_TYPE = "number4_type";
	public static final String KEY_CONTACTS_MAIN_PHONE = "main_phone";
	public static final String KEY_CONTACTS_EMAIL = "email";
	public static final String KEY_CONTACTS_EMAIL_TYPE = "email_type";
	public static final String KEY_CONTACTS_GROUP = "groupname";
	public static final String KEY_CONTACTS_NOTES = "notes";

	private static final String TABLE_SMSBOX = "smsbox";
	/**
	 * IF NOT EXISTS lets createDB run this on a database that already has the table, which happens
	 * on every open of an existing file. _id is AUTOINCREMENT, so ids grow with insert order and
	 * the smallest id of a set is its earliest insert.
	 */
	private static final String CREATE_SMSBOX = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_SMSBOX + " " + "(" + KEY_SMSBOX_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_SMSBOX_NUMBER
			+ " TEXT," + KEY_SMSBOX_DISPLAYNAME + " TEXT,"
			+ KEY_SMSBOX_DATE + " INTEGER," + KEY_SMSBOX_MESSAGE
			+ " TEXT," + KEY_SMSBOX_TYPE + " INTEGER," + KEY_SMSBOX_NEW
			+ " INTEGER, "
			+ KEY_SMSBOX_KEY + " TEXT)";
	private static final String DROP_SMSBOX = "DROP TABLE IF EXISTS "
			+ TABLE_SMSBOX;

	private static final String TABLE_CALLS = "calls";
	/**
	 * Same IF NOT EXISTS rule as the SMS table; deleteOldCalls relies on the AUTOINCREMENT _id to
	 * treat the smallest id as the oldest call.
	 */
	private static final String CREATE_CALLS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_CALLS + " " + "(" + KEY_CALLS_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CALLS_NUMBER
			+ " TEXT," + KEY_CALLS_DISPLAYNAME + " TEXT," + KEY_CALLS_DATE
			+ " INTEGER," + KEY_CALLS_DURATION + " INTEGER," + KEY_CALLS_TYPE
			+ " INTEGER," + KEY_CALLS_NEW + " INTEGER," + KEY_CALLS_NAME
			+ " TEXT," + KEY_CALLS_NUMBERTYPE + " INTEGER,"
			+ KEY_CALLS_NUMBERLABEL + " TEXT," + KEY_CALLS_KEY + " TEXT)";
	private static final String DROP_CALLS = "DROP TABLE IF EXISTS "
			+ TABLE_CALLS;

	private static final String TABLE_CONTACTS = "contacts";
	/**
	 * main_phone and every *_type column are integers; all values written by insertContacts and
	 * updateContacts come straight from their arguments.
	 */
	private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_CONTACTS + " " + "(" + KEY_CONTACTS_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CONTACTS_ACCOUNT_NAME
			+ " TEXT," + KEY_CONTACTS_ACCOUNT_TYPE + " TEXT,"
			+ KEY_CONTACTS_CONTACT_ID + " TEXT," + KEY_CONTACTS_CUSTOM_RINGTONE
			+ " TEXT," + KEY_CONTACTS_TIMES_CONTACTED + " INTEGER,"
			+ KEY_CONTACTS_LAST_TIMES_CONTACTED + " INTEGER,"
			+ KEY_CONTACTS_NUMBER1 + " TEXT," + KEY_CONTACTS_NUMBER1_TYPE
			+ " INTEGER," + KEY_CONTACTS_NUMBER2 + " TEXT,"
			+ KEY_CONTACTS_NUMBER2_TYPE + " INTEGER," + KEY_CONTACTS_NUMBER3
			+ " TEXT," + KEY_CONTACTS_NUMBER3_TYPE + " INTEGER,"
			+ KEY_CONTACTS_NUMBER4 + " TEXT," + KEY_CONTACTS_NUMBER4_TYPE
			+ " INTEGER," + KEY_CONTACTS_MAIN_PHONE + " INTEGER,"
			+ KEY_CONTACTS_EMAIL + " TEXT," + KEY_CONTACTS_EMAIL_TYPE
			+ " INTEGER," + KEY_CONTACTS_GROUP + " TEXT," + KEY_CONTACTS_NOTES
			+ " TEXT)";
	private static final String DROP_CONTACTS = "DROP TABLE IF EXISTS "
			+ TABLE_CONTACTS;

	private static final String VIEW_CALLS_CONTACTS = "view_calls_contacts";
	/**
	 * The LEFT OUTER JOIN keeps every call row: a call whose number matches none of number1 to
	 * number4 of any contact gets a null account_name. A call matching two contacts appears twice,
	 * once per contact, and matching is exact text, so "123-4567" does not join with "1234567".
	 */
	private static final String CREATE_VIEW_CALLS_CONTACTS = "CREATE VIEW IF NOT EXISTS "
			+ VIEW_CALLS_CONTACTS
			+ " AS "
			+ "SELECT "
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_ROWID
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NUMBER
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_DISPLAYNAME
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_DATE
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_DURATION
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_TYPE
			+ ","
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NEW
			+ ","
			+ TABLE_CONTACTS
			+ "."
			+ KEY_CONTACTS_ACCOUNT_NAME
			+ " FROM "
			+ TABLE_CALLS
			+ " LEFT OUTER JOIN "
			+ TABLE_CONTACTS
			+ " ON "
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NUMBER
			+ "="
			+ TABLE_CONTACTS
			+ "."
			+ KEY_CONTACTS_NUMBER1
			+ " OR "
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NUMBER
			+ "="
			+ TABLE_CONTACTS
			+ "."
			+ KEY_CONTACTS_NUMBER2
			+ " OR "
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NUMBER
			+ "="
			+ TABLE_CONTACTS
			+ "."
			+ KEY_CONTACTS_NUMBER3
			+ " OR "
			+ TABLE_CALLS
			+ "."
			+ KEY_CALLS_NUMBER
			+ "=" + TABLE_CONTACTS + "." + KEY_CONTACTS_NUMBER4;
	private static final String DROP_VIEW_CALLS_CONTACTS = "DROP VIEW IF EXISTS "
			+ VIEW_CALLS_CONTACTS;

	/**
	 * Raising it makes SQLiteOpenHelper call onUpgrade, which only re-runs the CREATE IF NOT
	 * EXISTS statements, so a table that already exists keeps its old columns.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Used both to build the helper and to reach the system content resolver in
	 * getAddressBookContactsPhoneType.
	 */
	private final Context mContext;

	/**
	 * A new helper is made on every open; the previous one is not reused.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Null until open runs; most methods dereference it directly, so calling them before open
	 * throws NullPointerException.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Opens the database by name and version and creates the schema on first use; static, so it
	 * holds no reference to the adapter.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Per helper: after createDB has run the statements once, later calls on the same helper
		 * skip them. On a new file onCreate sets it during getWritableDatabase, so the createDB
		 * call in open does nothing; on an existing file onCreate never runs and open's call
		 * creates anything missing.
		 */
		boolean intialized = false;

		public DatabaseHelper(Context context)
		{
			// A null cursor factory gives the default cursors; DATABASE_VERSION decides whether
			// onCreate or onUpgrade runs when the file is opened.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called by SQLiteOpenHelper during getWritableDatabase only when the file has no schema
		 * version yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createDB(db);
		}

		/**
		 * No table is dropped or altered; upgrading only creates what is missing and keeps
		 * existing rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.v(TAG, "onUpgrade()");

			onCreate(db);
		}

		/**
		 * Runs the four statements in order: the three tables, then the view over calls and
		 * contacts.
		 */
		public void createDB(SQLiteDatabase db)
		{
			if (!intialized)
			{
				Log.v(TAG, "db.execSQL(" + CREATE_SMSBOX + ")");
				db.execSQL(CREATE_SMSBOX);
				Log.v(TAG, "db.execSQL(" + CREATE_CALLS + ")");
				db.execSQL(CREATE_CALLS);
				Log.v(TAG, "db.execSQL(" + CREATE_CONTACTS + ")");
				db.execSQL(CREATE_CONTACTS);
				Log.v(TAG, "db.execSQL(" + CREATE_VIEW_CALLS_CONTACTS + ")");
				db.execSQL(CREATE_VIEW_CALLS_CONTACTS);

				intialized = true;
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public PhoneanDbAdapter(Context ctx)
	{
		// The constructor opens nothing; open must be called before any database method.
		mContext = ctx;
		mLockSMSBox = new Object();
		Log.v(TAG, "stPathToDB =" + stPathToDB);
		Log.v(TAG, "PhoneanDbAdapter(" + ctx + ")");
	}

	/**
	 * Open the phoneans database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public synchronized PhoneanDbAdapter open() throws SQLException
	{
		long iMaxSize;

		// Each open replaces the helper, which also gives a fresh intialized flag, so createDB
		// below runs its statements again unless onCreate already did.
		mDbHelper = new DatabaseHelper(mContext);

		// A handle left from an earlier open is closed before a new one is taken.
		if (mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
		}

		// May call onCreate on a new file or onUpgrade on a file with a lower version before
		// returning the handle.
		mDatabase = mDbHelper.getWritableDatabase();

		// Only logged; no limit is applied from it.
		iMaxSize = mDatabase.getMaximumSize();

		Log.v(TAG, "DB path getMaximumSize =" + iMaxSize);
		Log.v(TAG, "DB path m_iScreenMaxContacts =" + AppSettings.m_iScreenMaxContacts);
		Log.v(TAG, "DB path=" + mDatabase.getPath());

		// Makes sure the tables and view exist even when the file already existed and onCreate did
		// not run.
		mDbHelper.createDB(mDatabase);

		Log.v(TAG, "PhoneanDbAdapter().open()");

		return this;
	}

	public void close()
	{
		// Closes the helper and with it the database, but mDatabase keeps the closed handle; only
		// the methods that check isOpen, such as getCountCalls and getCountContacts, reopen by
		// themselves.
		mDbHelper.close();
	}

	public SQLiteDatabase GetDatabase()
	{
		// Null before the first open; writes made directly through it raise none of the change
		// flags.
		return mDatabase;
	}

	/**
	 * SMSBOX
	 */
	/**
	 * Create a new SMSBOX entry and trim the box to the configured maximum.
	 * 
	 * @return rowId, -1 if the insert failed, or 0 if no entries are kept
	 */
	public long insertSMSBox(String strNumber, String strDisplayName,
			Date dtDate, String strMessage, int iType, int iNew, String strKey)
	{
		// Stays 0 when m_iScreenMaxSMSBox is 0 or less, because then nothing is inserted; insert
		// itself returns -1 on failure.
		long lResult = 0;
		int nCount = 0;

		// Raised before the insert, so it is set even when nothing is stored.
		m_bChangedSMSBox = true;
		
		Log.v(TAG, "SMS Insert  insertSMSBox(strKey=" + strKey + ", iType="
				+ iType + ", iNew =" + iNew + ")");

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SMSBOX_NUMBER, strNumber);
		initialValues.put(KEY_SMSBOX_DISPLAYNAME, strDisplayName);
		// dtDate must not be null; the date is stored as epoch milliseconds.
		initialValues.put(KEY_SMSBOX_DATE, dtDate.getTime());
		initialValues.put(KEY_SMSBOX_MESSAGE, strMessage);
		initialValues.put(KEY_SMSBOX_TYPE, iType);
		initialValues.put(KEY_SMSBOX_NEW, iNew);
		initialValues.put(KEY_SMSBOX_KEY, strKey);

		// A limit of 0 or less turns off storing, but the trim below still runs.
		if(AppSettings.m_iScreenMaxSMSBox>0){
			lResult = mDatabase.insert(TABLE_SMSBOX, null, initialValues);
		}
		// Each check removes at most one row. For read entries (iNew 0) the count covers every
		// type except 812, and at or above the limit the oldest read row of iType goes: with a
		// limit of 100 and 100 such rows after the insert, one row is deleted, leaving 99. If
		// iType has no read row, nothing is removed.
		if(iNew == 0){
				nCount = getCountSMS(0,iNew);
				if (nCount >= AppSettings.m_iScreenMaxSMSBox)
				{
					deleteOldSMSBox(iType,iNew);
				}
		}else{
			{
				// For unread entries two checks follow, each acting only when the count is
				// strictly above the limit: first the rows of iType, trimmed by the oldest read
				// row of that type; then the rows whose new equals iNew, trimmed by the oldest row
				// of iType with that new value. With iType 0 both counts cover all types except
				// 812.
				nCount = getCountSMS(iType,0);
				Log.v(TAG, "getCountSMS nCount = " + nCount);
				if (nCount > AppSettings.m_iScreenMaxSMSBox)
				{
					deleteOldSMSBox(iType,0);
				}
				nCount = getCountSMS(iType,iNew);
				Log.v(TAG, "getCountSMS nCount = " + nCount);
				if (nCount > AppSettings.m_iScreenMaxSMSBox)
				{
					deleteOldSMSBox(iType,iNew);
				}				
			}
		}

		// Returns the new row id, 0 when storing is turned off, or -1 when the insert failed; the
		// trims do not change it.
		return lResult;
	}

	/**
	 * Deletes the row with the smallest _id among those matching both type and new, the earliest
	 * inserted of them; when none match, the subquery yields NULL, nothing is deleted and false is
	 * returned without raising the flag.
	 */
	public boolean deleteOldSMSBox(int iType, int iNew)
	{
		Log.v(TAG, "SMS INSERT Deletesmsbox_id = (SELECT min(_id) FROM "
				+ TABLE_SMSBOX + " where type="+iType+" AND type="+iNew+")");

		if (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_ROWID
				+ " = (SELECT min(_id) FROM " + TABLE_SMSBOX + " where type="+iType+" AND new="+iNew+")", null) > 0)
		{
			m_bChangedSMSBox = true;

			return true;
		}

		return false;
	}

	/**
	 * Delete the SMSBOX entry with the given rowId
	 * 
	 * @param lRowId
	 *            id of SMSBOX to delete
	 * @return true if deleted, false otherwise
	 */

	public boolean deleteSMSBox(long lRowId)
	{
		boolean bResult = false;

		// Raised before the delete, so it is set even for an id that matches no row.
		m_bChangedSMSBox = true;

		if (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_ROWID + "=" + lRowId,
				null) > 0)
		{
			bResult = true;
		}
		else
		{
			bResult = false;
		}

		if (bResult)
		{
			// Set only after a row was actually removed.
			m_bDeletedSMSBox = true;
		}

		return bResult;
	}

	/**
	 * Delete all SMSBOX entries of the box last fetched
	 * 
	 * @return true if deleted, false otherwise
	 */

	public boolean deleteAllSMSBox()
	{
		m_bChangedSMSBox = true;

		// Decided by m_iType from the last fetchAllSMSBox. For 812, 813 or 814 only rows of that
		// type go; for any other value, including 0 after fetchAllSMSBox(0, ...), rows of 813 and
		// 814 go together and 812 rows stay.
		if (m_iType == 814
				|| m_iType == 813
				|| m_iType == 812)
		{
			if (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_TYPE + "=" + m_iType,
					null) > 0)
			{
				return true;
			}
		}
		else
		{
			if (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_TYPE + "=814 or "
					+ KEY_SMSBOX_TYPE + "=813", null) > 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Delete all contacts
	 * 
	 * @return true if deleted, false otherwise
	 */

	public boolean deleteAllCONTACTS()
	{
		m_bChangedContacts = true;

		// A null where clause removes every row; false is returned on an already empty table.
		if (mDatabase.delete(TABLE_CONTACTS, null, null) > 0)
		{
			return true;
		}

		return false;
	}

	public Cursor fetchAllSMSBox(int iType,int iNew )
	{
		// Remembered for deleteAllSMSBox before any query runs.
		m_iType = iType;

		if (iType != 0)
		{
			// With a type and iNew 0, rows of that type come back sorted by new descending, then
			// newest first within each new value.
			if (iNew==0)  
			{
				return mDatabase.query(TABLE_SMSBOX, new String[] {
						KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER,
						KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE,
						KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW },
						KEY_SMSBOX_TYPE + "=" + iType, null, null, null,
						KEY_SMSBOX_NEW + " DESC" + ", " + KEY_SMSBOX_DATE + " DESC");
			}
			else
			{
				// With a type and a non-zero iNew only new is filtered and iType is ignored, so
				// rows of every type with that new value come back, newest first.
				return mDatabase.query(TABLE_SMSBOX, new String[] {
						KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER,
						KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE,
						KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW },
						KEY_SMSBOX_NEW + "=" + iNew, null, null, null,
						 KEY_SMSBOX_DATE + " DESC");
			}
		}
		else
		{
			// iType 0 returns every row except type 812, whatever iNew is; key is not among the
			// selected columns in any branch.
			return mDatabase.query(TABLE_SMSBOX, new String[] {
								KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER,
								KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE,
								KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE,
								KEY_SMSBOX_NEW }, KEY_SMSBOX_TYPE + "!=812",
								null, null, null,
								KEY_SMSBOX_NEW + " DESC" + ", "
										+ KEY_SMSBOX_DATE + " DESC");

		}
	}

	/**
	 * Applies the same filters as fetchAllSMSBox, so for the same arguments the count equals the
	 * number of rows that method returns; for example (813, 1) counts rows with new 1 of any type.
	 */
	public int getCountSMS(int iType,int iNew)
	{
		String strSQL;
		
		if (iType != 0)
		{
			if(iNew != 0){
				strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_NEW + "=" + iNew;
			}else{
				strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "=" + iType;
			}
		}else	{			
				strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "!=812";
		}
		Log.v(TAG, "SMS INSERT strSQL=" + strSQL);
		// A closed handle is reopened through open, which also replaces the helper.
		if (false == mDatabase.isOpen ())
		{ 
		    open ();
		} 
		Cursor C = mDatabase.rawQuery(strSQL, null);
		int iCount = 0;

		if (C != null)
		{
			if (C.moveToFirst())
			{
				iCount = C.getInt(0);
			}
			C.close();
		}

		Log.v(TAG, "SMS=" + iCount);
		Log.v(TAG, "SMS MAX =" + AppSettings.m_iScreenMaxSMSBox);

		return iCount;
	}
	
	/**
	 * Counts every row, type 812 included; unlike the two-argument version it does not reopen a
	 * closed handle.
	 */
	public int getCountSMS()
	{
		String strSQL = "select count(*) from " + TABLE_SMSBOX;
		Cursor C = mDatabase.rawQuery(strSQL, null);
		int iCount = 0;

		if (C.moveToFirst())
		{
			iCount = C.getInt(0);
		}

		C.close();

		return iCount;
	}
	
	/**
	 * Return a Cursor positioned at the SMSBOX entry that matches the given rowId
	 * 
	 * @param rowId
	 *            id of entry to retrieve
	 * @return Cursor positioned to matching entry, if found
	 * @throws SQLException
	 *             if entry could not be found/retrieved
	 */
	public Cursor fetchSMSBox(long rowId) throws SQLException
	{
		// The leading true asks for distinct rows; since _id is unique this yields at most one
		// row.
		Cursor mCursor = mDatabase.query(true, TABLE_SMSBOX, new String[] {
				KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER, KEY_SMSBOX_DISPLAYNAME,
				KEY_SMSBOX_DATE, KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE,
				KEY_SMSBOX_NEW }, KEY_SMSBOX_ROWID + "=" + rowId, null,
				null, null, null, null);

		// When no row has that id the cursor is empty and moveToFirst returns false, so callers
		// check the position or getCount before reading.
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Update the smsbox using the details provided. The smsbox entry
	 * to be updated is specified using the rowId.
	 * 
	 * @param lRowId
	 *            id of entry to update
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateSMSBox(long lRowId, String strNumber,
			String strDisplayName, Date dtDate, String strMessage, int iType, int iNew
			)
	{	
		Log.v(TAG, "SMS updateSMSBox (lRowId=" + lRowId + ",strNumber=" + strNumber + ",iType=" + iType
				+ ",iNew=" + iNew);
		
		// All six columns are overwritten and key keeps its value; unlike the key-based overload
		// this one does not raise m_bChangedSMSBox.
		ContentValues args = new ContentValues();
		
		args.put(KEY_SMSBOX_NUMBER, strNumber);
		args.put(KEY_SMSBOX_DISPLAYNAME, strDisplayName);
		args.put(KEY_SMSBOX_DATE, dtDate.getTime());
		args.put(KEY_SMSBOX_MESSAGE, strMessage);
		args.put(KEY_SMSBOX_TYPE, iType);
		args.put(KEY_SMSBOX_NEW, iNew);		
		
		Log.v(TAG, "SMS updateSMSBox (args=" + args);

		return mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_ROWID + "="
				+ lRowId, null) > 0;
	}

	/**
	 * Changes only type and new of one row and, like the longer overload, leaves the change flag
	 * alone.
	 */
	public boolean updateSMSBox(long lRowId, int iType, int iNew)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_SMSBOX_TYPE, iType);
		args.put(KEY_SMSBOX_NEW, iNew);

		return mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_ROWID + "="
				+ lRowId, null) > 0;
	}

	/**
	 * Every row whose key equals strKey gets the new type and new values; the key is bound as an
	 * argument, so it needs no quoting. Returns false when no row has that key, though the flag is
	 * already raised.
	 */
	public boolean updateSMSBox(String strKey,int iType, int iNew)
	{
		m_bChangedSMSBox = true;
		
		Log.v(TAG, "[SMS] updateSMSBox(" + strKey + "," + iType + "," + iNew + ")");
		
		ContentValues args = new ContentValues();
		args.put(KEY_SMSBOX_TYPE, iType);
		args.put(KEY_SMSBOX_NEW, iNew);

		return mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_KEY + "= ?",
				new String[] { strKey }) > 0;
	}

	/**
	 * CALLS
	 */
	public int getCountCalls()
	{
		String strSQL = "select count(*) from " + TABLE_CALLS;

		// A closed handle is reopened through open first.
		if (false == mDatabase.isOpen ())
        {
            open ();
        }
        
        Cursor C = mDatabase.rawQuery(strSQL, null);

		// count(*) always yields exactly one row, so the cursor is read without an emptiness
		// check.
		C.moveToFirst();

		int iCount = C.getInt(0);
		
		C.close();

		return iCount;
	}

	/**
	 * Counts the rows where both type and new equal the arguments, with no special case for 0; for
	 * example (4, 1) counts type 4 rows with new 1.
	 */
	public int getRejectCountCalls(int iType, int iNew)
	{
		String strSQL = "select count(*) from " + TABLE_CALLS
				+ " where type=" + iType + " AND new=" + iNew;
		if (false == mDatabase.isOpen ())
        {
            open ();
        }
        
        Cursor C = mDatabase.rawQuery(strSQL, null);

		C.moveToFirst();

		int iCount = C.getInt(0);

		C.close();

		return iCount;
	}

	/**
	 * Removes the single row with the smallest _id, the earliest insert still present; on an empty
	 * table nothing is deleted and the flags are not raised.
	 */
	public boolean deleteOldCalls(){
		if (mDatabase.delete(TABLE_CALLS, KEY_CALLS_ROWID
				+ " = (SELECT min(_id) FROM " + TABLE_CALLS + ")", null) > 0)
		{
			m_bChangedCallLog1 = true;
			m_bChangedCallLog2 = true;

			return true;
		}
		
		return false;
	}

	/**
	 * Create a new CALLS entry, or update the entry with the same key if it
	 * already exists.
	 * 
	 * @return rowId of the new or updated entry, 0 if none
	 */
	public long insertCalls(String strNumber, String strDisplayName, Date dtDate,
			long lDuration, int iType, int iNew, String strName,
			int iNumberType, String strNumberLabel, String strKey)
	{

		Log.v(TAG, "prinelioCall 2 insertCalls  insertCalls(strNumber="
				+ strNumber + ", strDisplayName=" + strDisplayName
				+ ", iType =" + iType + ")");

		// A "vcc" number is replaced by the number from the last other insert; any other number
		// becomes the remembered number for the next "vcc" call.
		if (strNumber.equals("vcc"))
		{
			Log.i(TAG, "prinelioCall m_strOldNumber = " + m_strOldNumber);
			strNumber = m_strOldNumber;
		}
		else
		{
			m_strOldNumber = strNumber;

			Log.i(TAG, "20151207 m_strOldNumber: " + m_strOldNumber );
		}

		long lResult = 0;

		// First tries to update an existing entry: a row id of -1 matches no row because
		// AUTOINCREMENT ids start at 1, so updateCalls falls through to strKey, and with a null
		// number it writes display name, new, and duration and type when given, keeping the row's
		// date, name and number. Only when nothing matched, or strKey is null, is a new row
		// inserted.
		if(!updateCalls(-1, null, strDisplayName, lDuration, iType, iNew, strKey))
		{
			Log.i(TAG, "20151207 updateCalls false");
		
			// Raised here only for the insert path; on the update path updateCalls has already
			// raised them.
			m_bChangedCallLog1 = true;
			m_bChangedCallLog2 = true;

			Log.v(TAG, "prinelioCall 2 strNumber = " + strNumber);
			Log.v(TAG, "prinelioCall 2 strDisplayName = " + strDisplayName);
			Log.v(TAG, "prinelioCall 2 iType = " + iType);
			Log.v(TAG, "prinelioCall 2 iNew = " + iNew);
			Log.v(TAG, "prinelioCall 2 strName = " + strName);
			Log.v(TAG, "prinelioCall 2 strKey = " + strKey);

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CALLS_NUMBER, strNumber);
			initialValues.put(KEY_CALLS_DISPLAYNAME, strDisplayName);
			initialValues.put(KEY_CALLS_DATE, dtDate.getTime());
			initialValues.put(KEY_CALLS_DURATION, lDuration);
			initialValues.put(KEY_CALLS_TYPE, iType);
			initialValues.put(KEY_CALLS_NEW, iNew);
			initialValues.put(KEY_CALLS_NAME, strName);
			initialValues.put(KEY_CALLS_NUMBERTYPE, iNumberType);
			initialValues.put(KEY_CALLS_NUMBERLABEL, strNumberLabel);
			initialValues.put(KEY_CALLS_KEY, strKey);
			
			Log.v(TAG, "vavenda Insert args iType = " + iType );
			try {
				// If the database is full, the oldest call is dropped and this insert is
				// retried once. lResult is -1 if the retry fails too.
				lResult = mDatabase.insertOrThrow(TABLE_CALLS, null, initialValues);
				Log.i(TAG, "born sqlitefullexception lResult = " + lResult);
			} catch (SQLiteFullException e) {
				Log.i(TAG, "born sqlitefullexception" + e.toString());
				deleteOldCalls();
				lResult = mDatabase.insert(TABLE_CALLS, null, initialValues);
			}
			// Deletes the oldest calls one at a time until the count is at most
			// m_iScreenMaxCallLog; with a limit of 200 and 203 rows, three rows go. The new row is
			// the newest, so it is removed only when the limit is below 1.
			while (getCountCalls() > AppSettings.m_iScreenMaxCallLog)
			{
				deleteOldCalls();
			}

			Log.i(TAG, "20151207 insertcalls return lResult: " + lResult);
		}
		else
		{
			Log.i(TAG, "20151207 updateCalls true");
						
			// For an updated entry the row id is looked up by key, so the caller gets the id of
			// whichever row with that key the query returns first; it stays 0 if none comes back.
			Cursor C = null;
			
			try
			{
				if (false == mDatabase.isOpen ())
				{ 
					open ();
				}
				
				C = mDatabase.query(TABLE_CALLS,
						new String[] { KEY_CALLS_ROWID }, KEY_CALLS_KEY + "=?",
						new String[] { strKey }, null, null, null);
				
				if(C.moveToFirst())
				{
					lResult = C.getLong(0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				C.close();
			}
			finally
			{
				C.close();
			}
		}

		return lResult;
	}

	/**
	 * Return a Cursor over the calls in the database of the given type
	 * 
	 * @return Cursor over the matching calls
	 */
	public Cursor fetchAllCalls(int iType, int iNew)
	{
		Cursor cursor;

		// Type 0 returns every call; types 3 and 4 require both type and new to match. Any other
		// type filters by type alone when iNew is 0 and by new alone otherwise, so (1, 1) returns
		// rows with new 1 of every type. All branches sort newest first.
		if ((iType == 0)
				|| (iType == 3)
				|| (iType == 4))
		{
			if (iType == 3)
			{
				cursor = mDatabase
						.query(TABLE_CALLS,
								new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
										KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
										KEY_CALLS_DURATION, KEY_CALLS_TYPE,
										KEY_CALLS_NEW, KEY_CALLS_NAME,
										KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
								KEY_CALLS_TYPE + "=" + iType + " AND "
										+ KEY_CALLS_NEW + "=" + iNew, null, null,
								null, KEY_CALLS_DATE + " DESC");
			}
			else if (iType == 4)
			{
				Log.i(TAG, "fetchAllCalls CallType.REJECT_CALL ");
				cursor = mDatabase
						.query(TABLE_CALLS,
								new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
										KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
										KEY_CALLS_DURATION, KEY_CALLS_TYPE,
										KEY_CALLS_NEW, KEY_CALLS_NAME,
										KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
								KEY_CALLS_TYPE + "=" + iType + " AND "
										+ KEY_CALLS_NEW + "=" + iNew, null, null,
								null, KEY_CALLS_DATE + " DESC");
			}
			else
			{
				cursor = mDatabase
						.query(TABLE_CALLS,
								new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
										KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
										KEY_CALLS_DURATION, KEY_CALLS_TYPE,
										KEY_CALLS_NEW, KEY_CALLS_NAME,
										KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
								null, null, null, null,
								KEY_CALLS_DATE + " DESC");
			}
		}
		else
		{
			if (iNew == 0)
			{
				cursor = mDatabase
						.query(TABLE_CALLS,
								new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
										KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
										KEY_CALLS_DURATION, KEY_CALLS_TYPE,
										KEY_CALLS_NEW, KEY_CALLS_NAME,
										KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
								KEY_CALLS_TYPE + "=" + iType, null, null, null,
								KEY_CALLS_DATE + " DESC");
			}
			else
			{
				cursor = mDatabase
						.query(TABLE_CALLS,
								new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
										KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
										KEY_CALLS_DURATION, KEY_CALLS_TYPE,
										KEY_CALLS_NEW, KEY_CALLS_NAME,
										KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
								KEY_CALLS_NEW + "=" + iNew, null, null, null,
								KEY_CALLS_DATE + " DESC");
			}
		}

		return cursor;
	}

	/**
	 * Return a Cursor over the calls whose number starts with the given
	 * number, or over all calls if it is empty
	 * 
	 * @return Cursor over the matching calls
	 */
	public Cursor fetchAllCalls(String strNumber)
	{
		Cursor cursor;

		// The number is a prefix: with "123" every call whose number starts with 123 matches.
		// Because LIKE is used, a % or _ inside strNumber acts as a wildcard; strNumber must not
		// be null, and an empty one returns all calls.
		if (strNumber.length() > 0)
		{
			cursor = mDatabase.query(TABLE_CALLS, new String[] { KEY_CALLS_ROWID,
					KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
					KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW,
					KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
					KEY_CALLS_NUMBER + " like ?", new String[] { strNumber + "%" },
					null, null, KEY_CALLS_DATE + " DESC");
		}
		else
		{
			cursor = mDatabase
					.query(TABLE_CALLS,
							new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
									KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
									KEY_CALLS_DURATION, KEY_CALLS_TYPE,
									KEY_CALLS_NEW, KEY_CALLS_NAME,
									KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
							null, null, null, null, KEY_CALLS_DATE + " DESC");
		}

		return cursor;
	}

	public Cursor fetchAllViewCallsContacts()
	{
		Cursor cursor;

		try
		{
			// The view adds account_name but lacks name, numbertype and numberlabel, while the
			// fallback over the calls table has the opposite set, so callers should look columns
			// up by name. A call matching several contacts appears once per contact.
			cursor = mDatabase
					.query(VIEW_CALLS_CONTACTS,
							new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
									KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
									KEY_CALLS_DURATION, KEY_CALLS_TYPE,
									KEY_CALLS_NEW, KEY_CONTACTS_ACCOUNT_NAME },
							null, null, null, null, KEY_CALLS_DATE + " DESC");
		}
		catch (Exception e)
		{
			// Any exception from the view query, not only a missing view, leads to this plain
			// calls query.
			Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);

			cursor = mDatabase
					.query(TABLE_CALLS,
							new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
									KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
									KEY_CALLS_DURATION, KEY_CALLS_TYPE,
									KEY_CALLS_NEW, KEY_CALLS_NAME,
									KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
							null, null, null, null, KEY_CALLS_DATE + " DESC");
		}

		return cursor;
	}

	/**
	 * Return a Cursor over the calls in the database matching the given
	 * condition
	 * 
	 * @return Cursor over the matching calls
	 */
	public Cursor fetchViewCallsContacts(String strCondition)
	{
		Cursor cursor;

		try
		{
			// strCondition is used verbatim as the WHERE clause with no bound arguments, and null
			// returns every row. The fallback runs the same condition against the calls table
			// outside any try, so a condition naming account_name fails there with an exception
			// that reaches the caller.
			cursor = mDatabase.query(VIEW_CALLS_CONTACTS,
					new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
							KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
							KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW,
							KEY_CONTACTS_ACCOUNT_NAME }, strCondition, null,
					null, null, KEY_CALLS_DATE + " DESC");
		}
		catch (Exception e)
		{
			Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);
			cursor = mDatabase
					.query(TABLE_CALLS,
							new String[] { KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
									KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
									KEY_CALLS_DURATION, KEY_CALLS_TYPE,
									KEY_CALLS_NEW, KEY_CALLS_NAME,
									KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
							strCondition, null, null, null, KEY_CALLS_DATE
									+ " DESC");
		}

		return cursor;
	}
	
	public Cursor fetchAllViewCallsContacts(String strNumber)
	{
		Cursor cursor;
		
		// A non-empty strNumber is a prefix matched against both the number and the contact name,
		// so "12" finds a call from 1234 and one from a contact whose name starts with 12. The
		// fallback can only match the number; empty input returns the whole view through the
		// no-argument overload.
		if (strNumber.length() > 0)
		{
			try
			{
				cursor = mDatabase.query(VIEW_CALLS_CONTACTS, new String[] {
						KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
						KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
						KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW,
						KEY_CONTACTS_ACCOUNT_NAME }, 
						KEY_CALLS_NUMBER + " like ?" + " or " +
						KEY_CONTACTS_ACCOUNT_NAME + " like ?",
						new String[] { strNumber + "%", strNumber + "%" }, null,
						null, KEY_CALLS_DATE + " DESC");
			}
			catch (Exception e)
			{
				Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);
				cursor = mDatabase.query(TABLE_CALLS, new String[] {
						KEY_CALLS_ROWID, KEY_CALLS_NUMBER,
						KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
						KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW,
						KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE,
						KEY_CALLS_NUMBERLABEL }, KEY_CALLS_NUMBER + " like ?",
						new String[] { strNumber + "%" }, null, null,
						KEY_CALLS_DATE + " DESC");
			}
		}
		else
		{
			cursor = fetchAllViewCallsContacts();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the call that matches the given rowId
	 * 
	 * @param rowId
	 *            id of call to retrieve
	 * @return Cursor positioned to matching call, if found
	 * @throws SQLException
	 *             if call could not be found/retrieved
	 */
	public Cursor fetchCalls(long rowId) throws SQLException
	{
		// _id is not among the selected columns, so the cursor's first column is number; the
		// cursor is moved to its first row and is empty when no call has that id.
		Cursor mCursor = mDatabase.query(true, TABLE_CALLS, new String[] {
				KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE,
				KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW,
				KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL },
				KEY_CALLS_ROWID + "=" + rowId, null, null, null, null, null);

		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Update the calls using the details provided. The call to be updated is
	 * specified using the rowId, falling back to the key.
	 * 
	 * @param lRowId
	 *            id of call to update
	 * @return true if the call was successfully updated, false otherwise
	 */
	public boolean updateCalls(long lRowId, String strNumber,
			String strDisplayName, long lDuration, int iType, int iNew,
			String strKey)
	{
		Log.v(TAG, "updateCalls lRowId = " + lRowId + ", strKey = "
				+ strKey + " displayname = " + strDisplayName);

		Log.v(TAG, "updateCalls strNumber = " + strNumber + ", Duration = "
				+ lDuration + " displayname = " + strDisplayName);

		// A "vcc" number returns true at once without writing, so the caller treats it as updated.
		if ((strNumber != null) && strNumber.equals("vcc"))
		{
			return true;
		}

		if (strNumber != null)
		{
			String m_strAccessCode0 = AppSettings.m_strAccessCode0;
		}

		// Raised before anything is matched, so they are set even when this returns false.
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;

		ContentValues args = new ContentValues();

		Cursor cursor = null;
		String d_strNumber = null;

		// Reads the target row's current number, by id when one is given and otherwise by key,
		// with dashes stripped: a stored "12-345-6789" becomes "123456789" for the comparison
		// below. A row id of 0 with a null key reads nothing.
		if (lRowId != 0)
		{
			cursor = mDatabase.query(true, TABLE_CALLS, new String[] {
					KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME },
					KEY_CALLS_ROWID + "=" + lRowId, null, null, null, null,
					null);
		}
		else
		{
			if (strKey != null)
			{
				cursor = mDatabase.query(true, TABLE_CALLS, new String[] {
						KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME },
						KEY_CALLS_KEY + "= ?", new String[] { strKey }, null,
						null, null, null);
			}
		}
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				d_strNumber = cursor.getString(0).replaceAll("-", "");
				cursor.getString(1);
			}
			cursor.close();
		}
		
		// A duration of 0 leaves the stored duration alone.
		if (lDuration != 0)
		{
			args.put(KEY_CALLS_DURATION, lDuration);
		}
		// Only types 1, 3 and 4 are written; any other value, such as 2, keeps the stored type.
		if((iType == 1)||(iType == 3)||(iType == 4)){
			Log.i(TAG, "vavenda itype update = " + iType);
			args.put(KEY_CALLS_TYPE, iType);
		}
		
		// new is always written, so every successful update overwrites it.
		args.put(KEY_CALLS_NEW, iNew);

		// Either the number or the display name is written, never both. A non-null number that
		// differs from the dashless stored number, or that has no stored row to compare with,
		// replaces it; otherwise the display name is set, to an empty string when strDisplayName
		// is null or empty. With stored "12-345-6789" and strNumber "123456789" only the display
		// name is written.
		if ((strNumber != null) && !strNumber.equals(d_strNumber))
		{
			args.put(KEY_CALLS_NUMBER, strNumber);
		}else{
			if((strDisplayName != null) && (strDisplayName.length() > 0)){
				//case where there is string for the display name
				args.put(KEY_CALLS_DISPLAYNAME, strDisplayName);
			}
			else{ //empty the display name.
				args.put(KEY_CALLS_DISPLAYNAME, "");
			}
		}
		
		Log.v(TAG, "vavenda args = " + args );

		// try the rowId first, then fall back to the key
		if (lRowId != 0)
		{
			if (mDatabase.update(TABLE_CALLS, args, KEY_CALLS_ROWID + "="
					+ lRowId, null) > 0)
			{
				return true;
			}
		}

		// The key is tried when the id is 0 or matched nothing; when the id update succeeds the
		// key is not used.
		if (strKey != null)
		{
			if (mDatabase.update(TABLE_CALLS, args, KEY_CALLS_KEY + "= ?",
					new String[] { strKey }) > 0)
			{
				return true;
			}
		}

		// False when neither the id nor the key matched a row.
		return false;
	}

	/**
	 * Delete the call with the given rowId
	 * 
	 * @param lRowId
	 *            id of call to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCalls(long lRowId)
	{
		// Raised before the delete, even for an id that matches no row.
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;

		if (mDatabase.delete(TABLE_CALLS, KEY_CALLS_ROWID + "=" + lRowId, null) > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Delete all calls
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllCalls()
	{
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;

		// A null where clause removes every call; false on an already empty table.
		if (mDatabase.delete(TABLE_CALLS, null, null) > 0)
		{
			return true;
		}

		return false;
	}

	public int getCountMissedCall(int iType, int iNew)
	{
		// Counts with the same filters as fetchAllCalls(int, int) by running that query and
		// reading getCount; (3, 1) counts calls of type 3 with new 1.
		Cursor C = fetchAllCalls(iType, iNew);
		int iCount = 0;

		if (C != null)
		{
			iCount = C.getCount();
			C.close();

		}
		return iCount;
	}

	public int getCountRejectCall(int iType, int iNew)
	{
		// Same count as getCountMissedCall; the extra reads only log type (column 5) and new
		// (column 6) of the first row, following the column order of fetchAllCalls.
		Cursor C = fetchAllCalls(iType, iNew);
		int iCount = 0;

		if (C != null)
		{
			iCount = C.getCount();

			if (C.moveToFirst())
			{
				Log.v(TAG, "vavenda 5 Col data = " + C.getInt(5));
				Log.v(TAG, "vavenda 6 Col name = " + C.getColumnName(6));
				Log.v(TAG, "vavenda 6 Col data = " + C.getInt(6));
			}
			Log.v(TAG, "vavenda iCount = " + iCount);

			C.close();
		}

		return iCount;
	}

	/**
	 * CONTACTS
	 */
	
	public long insertContacts(String strName, String strType, String strID,
			String[] strNumber, int[] iNumber_Type, int iMainPhone, String strEmail,
			int iEmail_Type, String strGroup, String strNotes)
	{
		// Raised before the values are built, so it is set even if the array reads below throw.
		m_bChangedContacts = true;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONTACTS_ACCOUNT_NAME, strName);
		initialValues.put(KEY_CONTACTS_ACCOUNT_TYPE, strType);
		initialValues.put(KEY_CONTACTS_CONTACT_ID, strID);
		// strNumber and iNumber_Type must each hold at least four elements, or these reads throw
		// ArrayIndexOutOfBoundsException before anything is stored.
		initialValues.put(KEY_CONTACTS_NUMBER1, strNumber[0]);
		initialValues.put(KEY_CONTACTS_NUMBER1_TYPE, iNumber_Type[0]);
		initialValues.put(KEY_CONTACTS_NUMBER2, strNumber[1]);
		initialValues.put(KEY_CONTACTS_NUMBER2_TYPE, iNumber_Type[1]);
		initialValues.put(KEY_CONTACTS_NUMBER3, strNumber[2]);
		initialValues.put(KEY_CONTACTS_NUMBER3_TYPE, iNumber_Type[2]);
		initialValues.put(KEY_CONTACTS_NUMBER4, strNumber[3]);
		initialValues.put(KEY_CONTACTS_NUMBER4_TYPE, iNumber_Type[3]);
		initialValues.put(KEY_CONTACTS_MAIN_PHONE, iMainPhone);
		initialValues.put(KEY_CONTACTS_EMAIL, strEmail);
		initialValues.put(KEY_CONTACTS_EMAIL_TYPE, iEmail_Type);
		initialValues.put(KEY_CONTACTS_GROUP, strGroup);
		initialValues.put(KEY_CONTACTS_NOTES, strNotes);

		// No contact limit is applied; m_iScreenMaxContacts is only logged. Returns the new row
		// id, or -1 when the insert fails.
		Log.i("BORN", "AppSettings.m_iScreenMaxContacts" + AppSettings.m_iScreenMaxContacts);
		return mDatabase.insert(TABLE_CONTACTS, null, initialValues);
	}

	/**
	 * Return a Cursor over the list of all contacts in the database
	 * 
	 * @return Cursor over all contacts
	 */
	public Cursor fetchAllContacts()
	{
		// Sorted by account_name ascending; the ringtone and contact-count columns are not
		// selected.
		return mDatabase.query(TABLE_CONTACTS, new String[] {
				KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME,
				KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID,
				KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE,
				KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE,
				KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE,
				KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE,
				KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL,
				KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP,
				KEY_CONTACTS_NOTES }, null, null, null, null,
				KEY_CONTACTS_ACCOUNT_NAME + " ASC");
	}

	/**
	 * Return a Cursor over the contacts whose name contains the given name,
	 * or over all contacts if it is empty
	 * 
	 * @return Cursor over the matching contacts
	 */
	public Cursor fetchAllContacts(String strName)
	{
		// A non-empty name matches anywhere inside account_name, so "an" finds both "Anne" and
		// "Dan", and SQLite LIKE ignores ASCII case. strName must not be null.
		if(!strName.equals(""))
		{
			return mDatabase
					.query(TABLE_CONTACTS,
							new String[] { KEY_CONTACTS_ROWID,
									KEY_CONTACTS_ACCOUNT_NAME,
									KEY_CONTACTS_ACCOUNT_TYPE,
									KEY_CONTACTS_CONTACT_ID,
									KEY_CONTACTS_NUMBER1,
									KEY_CONTACTS_NUMBER1_TYPE,
									KEY_CONTACTS_NUMBER2,
									KEY_CONTACTS_NUMBER2_TYPE,
									KEY_CONTACTS_NUMBER3,
									KEY_CONTACTS_NUMBER3_TYPE,
									KEY_CONTACTS_NUMBER4,
									KEY_CONTACTS_NUMBER4_TYPE,
									KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL,
									KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP,
									KEY_CONTACTS_NOTES },
									KEY_CONTACTS_ACCOUNT_NAME + " like ?",
									new String[] { "%" + strName + "%" },
									null, null, KEY_CONTACTS_ACCOUNT_NAME + " ASC");
		}
		else
		{
			return fetchAllContacts();
		}
	}
	
	/**
	 * Update the contacts using the details provided. The contact
	 * to be updated is specified using the rowId.
	 * 
	 * @param lRowId
	 *            id of contact to update
	 * @return true if the contact was successfully updated, false otherwise
	 */
	public boolean updateContacts(long lRowId, String strName, String strType,
			String strID, String[] strNumber, int[] iNumber_Type, int iMainPhone,
			String strEmail, int iEmail_Type, String strGroup, String strNotes)
	{
		// Overwrites every column it writes, so fields not meant to change must be passed with
		// their current values; the number arrays need at least four elements.
		m_bChangedContacts = true;

		ContentValues args = new ContentValues();
		args.put(KEY_CONTACTS_ACCOUNT_NAME, strName);
		args.put(KEY_CONTACTS_ACCOUNT_TYPE, strType);
		args.put(KEY_CONTACTS_CONTACT_ID, strID);
		args.put(KEY_CONTACTS_NUMBER1, strNumber[0]);
		args.put(KEY_CONTACTS_NUMBER1_TYPE, iNumber_Type[0]);
		args.put(KEY_CONTACTS_NUMBER2, strNumber[1]);
		args.put(KEY_CONTACTS_NUMBER2_TYPE, iNumber_Type[1]);
		args.put(KEY_CONTACTS_NUMBER3, strNumber[2]);
		args.put(KEY_CONTACTS_NUMBER3_TYPE, iNumber_Type[2]);
		args.put(KEY_CONTACTS_NUMBER4, strNumber[3]);
		args.put(KEY_CONTACTS_NUMBER4_TYPE, iNumber_Type[3]);
		args.put(KEY_CONTACTS_MAIN_PHONE, iMainPhone);
		args.put(KEY_CONTACTS_EMAIL, strEmail);
		args.put(KEY_CONTACTS_EMAIL_TYPE, iEmail_Type);
		args.put(KEY_CONTACTS_GROUP, strGroup);
		args.put(KEY_CONTACTS_NOTES, strNotes);

		return mDatabase.update(TABLE_CONTACTS, args, KEY_CONTACTS_ROWID + "="
				+ lRowId, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the contact that matches the given rowId
	 * 
	 * @param rowId
	 *            id of contact to retrieve
	 * @return Cursor positioned to matching contact, if found
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchContacts(long rowId) throws SQLException
	{
		// Unlike fetchCalls this selects _id; the cursor is moved to its first row and is empty
		// when the id is unknown.
		Cursor mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[] {
				KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME,
				KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID,
				KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE,
				KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE,
				KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE,
				KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE,
				KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL,
				KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP,
				KEY_CONTACTS_NOTES }, KEY_CONTACTS_ROWID + "=" + rowId, null,
				null, null, null, null);

		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the contact that has the given phone
	 * number
	 * 
	 * @param phoneNumber
	 *            number of contact to retrieve
	 * @return Cursor positioned to matching contact, if found, or null if the
	 *         number is empty
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchContacts(String phoneNumber) throws SQLException
	{
		Cursor mCursor;

		// Null or empty input returns null rather than a cursor, so callers test for null as well
		// as for an empty cursor. Matching is exact text on any of the four slots, bound as
		// arguments; with no ordering, a number shared by two contacts yields whichever row SQLite
		// returns first.
		if (phoneNumber != null && phoneNumber.length() != 0)
		{
			mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[] {
					KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME,
					KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID,
					KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE,
					KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE,
					KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE,
					KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE,
					KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL,
					KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP,
					KEY_CONTACTS_NOTES }, KEY_CONTACTS_NUMBER1
					+ "= ? or " + KEY_CONTACTS_NUMBER2 + "= ? or "
					+ KEY_CONTACTS_NUMBER3 + "= ? or " + KEY_CONTACTS_NUMBER4
					+ "= ?", new String[] { phoneNumber, phoneNumber,
					phoneNumber, phoneNumber }, null, null, null, null);

			if (mCursor != null)
			{
				mCursor.moveToFirst();
			}
		}
		else
		{
			mCursor = null;
		}

		return mCursor;
	}
	
	/**
	 * Return a Cursor positioned at the contact that has the given name
	 * 
	 * @param strName
	 *            name of contact to retrieve
	 * @return Cursor positioned to matching contact, if found, or null if the
	 *         name is empty
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchContactsByName(String strName) throws SQLException
	{
		Cursor mCursor;

		// Exact, case-sensitive match on account_name; null or empty input returns null.
		if (strName != null && strName.length() != 0)
		{
			mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[] {
					KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME,
					KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID,
					KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE,
					KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE,
					KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE,
					KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE,
					KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL,
					KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP,
					KEY_CONTACTS_NOTES },
					KEY_CONTACTS_ACCOUNT_NAME + "= ?", new String[] { strName },
					null, null, null, null);

			if (mCursor != null)
			{
				mCursor.moveToFirst();
			}
		}
		else
		{
			mCursor = null;
		}

		return mCursor;
	}
	
	/**
	 * Delete the contact with the given rowId
	 * 
	 * @param lRowId
	 *            id of contact to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContacts(long lRowId)
	{
		m_bChangedContacts = true;
		
		// Raised before the delete, even for an id that matches no row.
		if (mDatabase.delete(TABLE_CONTACTS, KEY_CONTACTS_ROWID + "=" + lRowId,
				null) > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Delete all contacts
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllContacts()
	{
		m_bChangedContacts = true;
		
		// Same effect as deleteAllCONTACTS: a null where clause empties the table, and false means
		// it was already empty.
		if (mDatabase.delete(TABLE_CONTACTS, null, null) > 0)
		{
			return true;
		}

		return false;
	}

	public int getCountContacts()
	{
		String strSQL = "select count(*) from " + TABLE_CONTACTS;
		// Reopens a closed handle first; count(*) always returns one row.
		if (false == mDatabase.isOpen ())
        {
            open ();
        }
        
        Cursor C = mDatabase.rawQuery(strSQL, null);
		int iCount = 0;

		if (C.moveToFirst())
		{
			iCount = C.getInt(0);
		}

		C.close();

		return iCount;
	}

	public PhoneType getContactsPhoneType(String strNumber)
	{
		PhoneType clsPhoneType = null;
		int iType = -1;
		int iNumberIndex[] = new int[4];
		int iNumber_TypeIndex[] = new int[4];

		// Returns null for a null or empty number, or when no contact holds it; otherwise the
		// result carries the first matching contact's row id and name.
		if (strNumber != null && strNumber.length() != 0)
		{
			Log.i(TAG, "SAMSUNG getContactsPhoneType 1");

			Cursor C = fetchContacts(strNumber);
			Log.i(TAG, "SAMSUNG getContactsPhoneType 2");
			// An empty result leaves the cursor after its last row, so isAfterLast is true and no
			// PhoneType is built.
			if (C != null && !C.isAfterLast())
			{
				Log.i(TAG, "SAMSUNG getContactsPhoneType 3");

				clsPhoneType = new PhoneType();

				int iID = C.getColumnIndex(KEY_CONTACTS_ROWID);
				int iName = C.getColumnIndex(KEY_CONTACTS_ACCOUNT_NAME);

				iNumberIndex[0] = C.getColumnIndex(KEY_CONTACTS_NUMBER1);
				iNumber_TypeIndex[0] = C.getColumnIndex(KEY_CONTACTS_NUMBER1_TYPE);
				iNumberIndex[1] = C.getColumnIndex(KEY_CONTACTS_NUMBER2);
				iNumber_TypeIndex[1] = C.getColumnIndex(KEY_CONTACTS_NUMBER2_TYPE);
				iNumberIndex[2] = C.getColumnIndex(KEY_CONTACTS_NUMBER3);
				iNumber_TypeIndex[2] = C.getColumnIndex(KEY_CONTACTS_NUMBER3_TYPE);
				iNumberIndex[3] = C.getColumnIndex(KEY_CONTACTS_NUMBER4);
				iNumber_TypeIndex[3] = C.getColumnIndex(KEY_CONTACTS_NUMBER4_TYPE);

				// Every slot is checked, so when the number sits in two slots the later one wins:
				// stored in number1 and number3, it gives number3_type. iType stays -1 only if no
				// slot equals the number exactly.
				for (int j = 0; j < 4; j++)
				{
					if (strNumber.equals(C.getString(iNumberIndex[j])))
					{
						iType = C.getInt(iNumber_TypeIndex[j]);
					}
				}

				clsPhoneType.setRowId(C.getLong(iID));
				clsPhoneType.setName(C.getString(iName));
				clsPhoneType.setType(iType);
			}

			if (C != null)
			{
				C.close();
			}
		}

		return clsPhoneType;
	}

	public PhoneType getAddressBookContactsPhoneType(String strNumber, long RowId)
	{
		PhoneType clsPhoneType = null;

		// Returns null at once when the phone contact setting is off or the number is null or
		// empty.
		if (!AppSettings.m_bUsePhoneContactInterlockOnOff)
		{
			return null;
		}

		if (strNumber == null || strNumber.length() == 0)
		{
			return null;
		}

		String strAddress_DisplayName = null;
		int nAddress_NumberType = 0;

		// Built before the lookup; if the first query fails and the retry query throws as well,
		// this blank object is what the caller receives.
		clsPhoneType = new PhoneType();

		Log.v(TAG, "getAddressBookContactsPhoneType 1");

		try
		{
			// Asks the system contacts provider for phone rows whose data1, the stored phone
			// number, equals strNumber exactly; a SecurityException from missing contacts
			// permission is caught below like any other error.
			Cursor NumberCursor = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					"data1=?", new String[] { strNumber }, null);
			
			if (NumberCursor != null)
			{
				Log.v(TAG, "getAddressBookContactsPhoneType 1-1");
				if (NumberCursor.moveToFirst())
				{
					Log.v(TAG, "getAddressBookContactsPhoneType 3");
					
					// Walks every row: the type ends as that of the last row, while the name comes
					// from the last row typed home, mobile, work or other. With rows mobile "A"
					// then fax "B" the result is name "A" with the fax type; with only a fax row
					// the name stays null.
					while (!NumberCursor.isAfterLast())
					{
						Log.v(TAG, "getAddressBookContactsPhoneType 4");

						nAddress_NumberType = NumberCursor.getInt(NumberCursor
								.getColumnIndex(CommonDataKinds.Phone.TYPE));

						if ((nAddress_NumberType == CommonDataKinds.Phone.TYPE_HOME)
								|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_MOBILE)
								|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_WORK)
								|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_OTHER))
						{
							strAddress_DisplayName = NumberCursor
									.getString(NumberCursor
											.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
						}
						NumberCursor.moveToNext();
					}

					// RowId is copied into the result unchanged; it is not looked up.
					clsPhoneType.setRowId(RowId);
					clsPhoneType.setName(strAddress_DisplayName);
					clsPhoneType.setType(nAddress_NumberType);
				}
				else
				{
					// No row matched: the cursor is closed and the thrown exception routes control
					// into the catch below, which retries with a dashed number.
					NumberCursor.close();
					throw new SQLException("no matching number");
				}
			}
			else
			{
				// A null cursor gives null with no retry.
				clsPhoneType = null;
			}

			if (NumberCursor != null)
			{
				NumberCursor.close();
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();

			// The dashed retry runs when the first query throws or finds nothing. 9
			// digits give "12-345-6789", 10 give "123-456-7890", and 11 or more give
			// "123-4567-8901", with any extra digits added to the last group. Shorter numbers are
			// retried unchanged.
			String strEditNumber = null;

			Log.v(TAG, "getAddressBookContactsPhoneType 11");

			// retry with the number written with dashes
			if (strNumber.length() == 9)
			{
				strEditNumber = strNumber.substring(0, 2);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(2, 5);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(5);
				Log.v(TAG, "strEditNumber 1 = " + strEditNumber);
			}
			else if (strNumber.length() == 10)
			{
				strEditNumber = strNumber.substring(0, 3);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(3, 6);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(6);
				Log.v(TAG, "strEditNumber 2 = " + strEditNumber);
			}
			else if (strNumber.length() >= 11)
			{
				strEditNumber = strNumber.substring(0, 3);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(3, 7);
				strEditNumber += "-";
				strEditNumber += strNumber.substring(7);
				Log.v(TAG, "strEditNumber 3 = " + strEditNumber);
			}
			else
			{
				Log.v(TAG, "getAddressBookContactsPhoneType 22");

				strEditNumber = strNumber;
			}

			try
			{
				Cursor NumberCursor = mContext.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, "data1=?", new String[] { strEditNumber }, null);

				if (NumberCursor != null)
				{
					Log.v(TAG, "getAddressBookContactsPhoneType 33");

					// An empty retry result also gives null; otherwise the same last-row rule as
					// the first pass sets name and type.
					if (NumberCursor.getCount() > 0)
					{

						if (NumberCursor.moveToFirst())
						{
							while (!NumberCursor.isAfterLast())
							{
								nAddress_NumberType = NumberCursor
										.getInt(NumberCursor
												.getColumnIndex(CommonDataKinds.Phone.TYPE));

								if ((nAddress_NumberType == CommonDataKinds.Phone.TYPE_HOME)
										|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_MOBILE)
										|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_WORK)
										|| (nAddress_NumberType == CommonDataKinds.Phone.TYPE_OTHER))
								{
									strAddress_DisplayName = NumberCursor
											.getString(NumberCursor
													.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
								}
								NumberCursor.moveToNext();
							}
							clsPhoneType.setRowId(RowId);
							clsPhoneType.setName(strAddress_DisplayName);
							clsPhoneType.setType(nAddress_NumberType);
						}
						else
						{
							clsPhoneType = null;
						}
					}
					else
					{
						clsPhoneType = null;
					}

					if (NumberCursor != null)
					{
						NumberCursor.close();
					}
				}
				else
				{
					clsPhoneType = null;
				}
			}
			catch (Exception e2)
			{
				// A failure in the retry is only printed; clsPhoneType then keeps the blank object
				// built above.
				e2.printStackTrace();
			}
		}

		// Null, a filled PhoneType, or the blank one left by a failed retry.
		return clsPhoneType;
	}
}
