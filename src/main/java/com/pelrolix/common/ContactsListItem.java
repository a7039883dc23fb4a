/*
 * Holds one contact: a name, an e-mail, a main-phone code, an address type, and parallel arrays of
 * numbers and number types indexed by slot. The arrays are stored and returned by reference, so
 * setNumber and setNumberType write into the caller's arrays.
 */
package com.pelrolix.common;

public class ContactsListItem {
	public static final String TAG = "ContactsListTextView";
	
	private long mRowId;
	private String mstrRowId;
	private String mName;
	private String[] mNumber;
	private int[] mNumberType;
	private String mEmail;
	private int mMainPhone;
	private int        mnAddressType;

	public ContactsListItem(long lRowId, String strRowId, String strName, String[] strNumber, int[] iNumberType, String strEmail, int iMainPhone, int nAddressType)
	{
		mRowId = lRowId;
		mstrRowId = strRowId;
		mName = strName;
		mNumber = strNumber;
		mNumberType = iNumberType;
		mEmail = strEmail;
		mMainPhone = iMainPhone;
		mnAddressType = nAddressType;
	}

	public long getRowId()
	{
		return mRowId;
	}

	public String getName()
	{
		return mName;
	}
	
	public void setName(String strName)
	{
		mName = strName;
	}
	
	/**
	 * There is no bounds check, so an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getNumber(int i)
	{
		return mNumber[i];
	}

	public String[] getNumberAll()
	{
		return mNumber;
	}

	public void setNumber(String strNumber, int i)
	{
		mNumber[i] = strNumber;
	}
	
	public int getNumberType(int i)
	{
		return mNumberType[i];
	}

	public int[] getNumberTypeAll()
	{
		return mNumberType;
	}

	public void setNumberType(int iNumberType, int i)
	{
		mNumberType[i] = iNumberType;
	}
	
	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String strEmail)
	{
		mEmail = strEmail;
	}
	
	/**
	 * Falls back from the name, to the first non-empty of the first four numbers, to the e-mail,
	 * and finally to "". For example, an empty name with numbers {null, "", "0312", …} gives
	 * "0312". When the name is empty, mNumber must have at least four slots.
	 */
	public String getDisplayString()
	{
		if ((mName != null) && (mName.length() > 0)) {
			return mName;
		} else {
			for (int i = 0; i < 4; i++) {
				if ((mNumber[i] != null) && (mNumber[i].length() > 0)) {
					return mNumber[i];
				} 
			}
			if ((mEmail != null) && (mEmail.length() > 0)) {
				return mEmail;
			}
		}

		return "";
	}

	/**
	 * Always returns "". The stored main-phone code is read through getMainPhone2.
	 */
	public String getMainPhone()
	{
		return "";
	}

	public int getMainPhone2()
	{
		return mMainPhone;
	}
	public int getAddressType()
	{
		return mnAddressType;
	}

	public String getstrRowId()
	{
		return mstrRowId;
	}


}
