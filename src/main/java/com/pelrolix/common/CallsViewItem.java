/*
 * Holds a row id, two numbers and a type code. Both number getters swap "anonymous" and "wakeup",
 * in any case, for localized strings.
 */
package com.pelrolix.common;

import com.pelrolix.app.R;
import com.pelrolix.callmanager.Receiver;

public class CallsViewItem {
	private long mRowId;
	private String mNumber;
	private String mNumber2;
	private int mType;
		
	public CallsViewItem(long lRowId, String strNumber, String strNumber2, int iType)
	{
		mRowId = lRowId;
		mNumber = strNumber;
		mNumber2 = strNumber2;
		mType = iType;
	}
	
	public void setNumber(String strNumber)
	{
		mNumber = strNumber;
	}
	
	public void setNumber2(String strNumber2)
	{
		mNumber2 = strNumber2;
	}
	
	public void setCallType(int iType)
	{
		mType = iType;
	}
	
	public long getRowId()
	{
		return mRowId;
	}
	
	public String getNumber()
	{ 
		// The strings come from Receiver.getInstance().mContext, unlike CallsListItem, so that
		// context must be set when either word is stored. Null and other values pass through
		// unchanged.
		if (mNumber != null) {
			if (mNumber.equalsIgnoreCase("anonymous")) {
				return Receiver.getInstance().mContext.getString(R.string.anonymous);
			} else if(mNumber.equalsIgnoreCase("wakeup")) {
				return Receiver.getInstance().mContext.getString(R.string.wakeup);
			}
		}
		return mNumber;
	}
	
	public String getNumber2()
	{ 
		if (mNumber2 != null) {
			if (mNumber2.equalsIgnoreCase("anonymous")) {
				return Receiver.getInstance().mContext.getString(R.string.anonymous);
				
			} else if(mNumber2.equalsIgnoreCase("wakeup")) {
				return Receiver.getInstance().mContext.getString(R.string.wakeup);
			}
		}
		return mNumber2;
	}

	public int getType()
	{
		return mType;
	}
}
