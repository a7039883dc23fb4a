package com.pelrolix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Test stand-in for the device's contacts provider, which the host (Robolectric) does not have: it
 * answers the phone and e-mail data queries the app makes (ContactsContract's Phone and Email
 * content URIs, with their column names) from an in-memory SQLite table of the contacts a test
 * adds. Registered for ContactsContract's authority by install().
 */
public class DeviceContactsProvider extends ContentProvider
{
	private SQLiteDatabase m_clsDb;

	static DeviceContactsProvider install()
	{
		return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		m_clsDb = SQLiteDatabase.create(null);
		for (String strTable : new String[] { "phones", "emails" }) {
			m_clsDb.execSQL("CREATE TABLE " + strTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " display_name TEXT, has_phone_number INTEGER, in_visible_group INTEGER DEFAULT 1, data1 TEXT, data2 INTEGER)");
		}
		return true;
	}

	/** A device contact with one number per row, as the Phone data rows are; returns its contact id. */
	long addContact(String strName, String strNumber, int iPhoneType)
	{
		Cursor C = m_clsDb.rawQuery("SELECT ifnull((SELECT contact_id FROM phones WHERE display_name = ?),"
				+ " (SELECT ifnull(max(contact_id), 0) + 1 FROM phones))", new String[] { strName });
		C.moveToFirst();
		long lContactId = C.getLong(0);
		C.close();
		ContentValues values = new ContentValues();
		values.put("contact_id", lContactId);
		values.put(Phone.DISPLAY_NAME, strName);
		values.put(Phone.HAS_PHONE_NUMBER, 1);
		values.put(Phone.NUMBER, strNumber);
		values.put(Phone.TYPE, iPhoneType);
		m_clsDb.insert("phones", null, values);
		return lContactId;
	}

	private static String Table(Uri uri)
	{
		if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) return "phones";
		if (uri.toString().startsWith(Email.CONTENT_URI.toString())) return "emails";
		throw new IllegalArgumentException("no such contacts data: " + uri);
	}

	/** Phone and e-mail rows; each contact's photo is one black pixel. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (Contacts.Photo.CONTENT_DIRECTORY.equals(uri.getLastPathSegment())) {
			MatrixCursor C = new MatrixCursor(projection);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			C.addRow(new Object[] { png.toByteArray() });
			return C;
		}
		return m_clsDb.query(Table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("the app only reads the device's contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("the app only reads the device's contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("the app only reads the device's contacts");
	}
}
