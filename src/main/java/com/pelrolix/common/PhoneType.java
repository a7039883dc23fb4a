/*
 * Plain holder for a row id, a name and an integer type. The type can be read and written through
 * getType and setType or through the public m_iType field.
 */
package com.pelrolix.common;

public class PhoneType {
	private long   m_lRowId;
	private String m_strName;
	public  int    m_iType;

	public long getRowId() {
		return m_lRowId;
	}

	public void setRowId(long m_lRowId) {
		this.m_lRowId = m_lRowId;
	}

	public String getName() {
		return m_strName;
	}

	public void setName(String m_strName) {
		this.m_strName = m_strName;
	}
	public int getType() {
		return m_iType;
	}

	public void setType(int m_iType) {
		this.m_iType = m_iType;
	}
 
}
