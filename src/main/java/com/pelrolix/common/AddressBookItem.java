/*
 * Holds one address book entry: a row id, an integer type code, a name and a number, each of which
 * can be changed after construction. getDisplayString returns the name alone, without the number.
 */
package com.pelrolix.common;

public class AddressBookItem {

	private long mRowId;
	private int mType;
	private String mName;
	private String mNumber;

	public AddressBookItem(long lRowId, String name, String number, int iType) {

		this.mRowId = lRowId;
		this.mName = name;
		this.mNumber = number;
		this.mType = iType;

	}

	public long getRowId() {
		return mRowId;
	}

	public void setRowId(long lRowId) {
		this.mRowId = lRowId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int iType) {
		this.mType = iType;
	}


	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}

	public String getDisplayString() {
		return mName;

	}

}
