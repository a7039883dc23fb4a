/*
 * Holds one contact list row. The row id is fixed at construction, while the type and number can
 * be replaced later through setters. The fields start at 0, 0 and null until the constructor
 * assigns them.
 */
package com.pelrolix.common;

public class ContactsViewListItem {
	
	public static final String TAG = "ContactsViewListItem";
	
	private long mRowId = 0;
    private int mType = 0;
    private String mNumber = null;
    
    public ContactsViewListItem(long lRowId, int iType, String strNumber){
    	this.mRowId = lRowId;
    	this.mType = iType;
    	this.mNumber = strNumber;
    }

	public long getRowId() {
		return mRowId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int iType) {
		this.mType = iType;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String strPhoneNumber) {
		this.mNumber = strPhoneNumber;
	}

}
