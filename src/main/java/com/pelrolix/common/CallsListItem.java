/*
 * Holds one call log row. The number and display-name getters swap the stored words "anonymous"
 * and "wakeup", in any case, for localized strings from PhoneanApp.mContext. The setters store raw
 * values, and the row id and address type are fixed when the item is built.
 */
package com.pelrolix.common;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;

public class CallsListItem {
	private long mRowId;
	private String mNumber;
	private String mDisplayName;
	private long mDate;
	private int mType;
	private int mNew;
	private int mnAddressType;
	
	public CallsListItem(long lRowId, String strNumber, String strDisplayName, long lDate, int iType, int iNew,int nAddressType)
	{
		mRowId = lRowId;
		mNumber = strNumber;
		mDisplayName = strDisplayName;
		mDate = lDate;
		mType = iType;
		mNew = iNew;
		mnAddressType =  nAddressType;
	}
	
	public void setNumber(String strNumber)
	{
		mNumber = strNumber;
	}
	public void setDisplayName(String strDisplayName)
	{
		mDisplayName = strDisplayName;
	}
		
	public void setDate(long lDate)
	{
		mDate = lDate;
	}

	public void setType(int iType)
	{
		mType = iType;
	}

	public void setNew(int iNew)
	{
		mNew = iNew;
	}

	public long getRowId()
	{
		return mRowId;
	}
	
	public int getAddressType()
	{
		return mnAddressType;
	}
	
	public String getNumber()
	{
		// For example, "Anonymous" returns the R.string.anonymous text, while null or any other
		// value is returned as stored. PhoneanApp.mContext must be set whenever one of the two
		// words is stored.
		if (mNumber != null) {
			if (mNumber.equalsIgnoreCase("anonymous")) {
				return PhoneanApp.mContext.getString(R.string.anonymous);
			} else if(mNumber.equalsIgnoreCase("wakeup")) {
				return PhoneanApp.mContext.getString(R.string.wakeup);
			}
		}
		return mNumber;
	}

	public String getDisplayName()
	{
		if (mDisplayName != null) {
			if (mDisplayName.equalsIgnoreCase("anonymous")) {
				return PhoneanApp.mContext.getString(R.string.anonymous);
			} else if(mDisplayName.equalsIgnoreCase("wakeup")) {
				return PhoneanApp.mContext.getString(R.string.wakeup);
			}
		}
	    return mDisplayName;
	}

	public long getDate()
	{
		return mDate;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public int getNew()
	{
		return mNew;
	}
	
}
