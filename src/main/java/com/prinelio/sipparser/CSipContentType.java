/*
 * Reads and writes a Content-Type value. Parse splits it into type, subtype and a parameter list
 * filled by CSipUtility.ParameterListParse, and toString joins them back with '/' and ';'.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/**
 * The Content-Type header: "type/subtype;name=value".
 */
public class CSipContentType
{
	public String					m_strType;
	public String					m_strSubType;
	public Vector <CSipParameter>	m_clsParamList;

	public CSipContentType()
	{
	}

	/**
	 * Parses "type/subtype[;params]" and returns the characters consumed, or -1.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen, iPos;

		iLen = strText.length();
		for (i = iStartPos; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);

		iPos = i;
		for (; i < iLen && strText.charAt(i) != '/'; i++);
		// A value with no '/', or nothing before it, such as "sdp" or "/sdp", gives -1.
		if (i == iLen || i == iPos) return -1;
		// Blanks around the type are trimmed, so "text /plain" still gives "text".
		m_strType = strText.substring(iPos, i).trim();

		iPos = ++i;
		// The subtype runs to the first ';' or CR, so " application/sdp;x=1" gives "sdp" and
		// leaves i on the ';' for the parameter parser.
		for (; i < iLen && strText.charAt(i) != ';' && strText.charAt(i) != '\r'; i++);
		m_strSubType = strText.substring(iPos, i).trim();
		if (m_strSubType.length() == 0) return -1;

		// A reused list is cleared, so a second Parse does not keep the first value's parameters.
		if (m_clsParamList == null) m_clsParamList = new Vector <CSipParameter>();
		else m_clsParamList.clear();
		i = CSipUtility.ParameterListParse(m_clsParamList, strText, i, ';', '\r');
		if (i == -1) return -1;

		return i - iStartPos;
	}

	public String toString()
	{
		if (m_strType == null) return "";

		StringBuffer clsBuffer = new StringBuffer();

		clsBuffer.append(m_strType);
		clsBuffer.append('/');
		clsBuffer.append(m_strSubType);

		if (m_clsParamList != null)
		{
			for (int i = 0; i < m_clsParamList.size(); i++)
			{
				clsBuffer.append(';');
				clsBuffer.append(m_clsParamList.get(i).toString());
			}
		}

		return clsBuffer.toString();
	}

	/**
	 * Compares type and subtype, ignoring case.
	 */
	public boolean Equal(String strType, String strSubType)
	{
		// An object from the default constructor that was never parsed matches nothing.
		if (m_strType == null || m_strSubType == null) return false;

		return m_strType.equalsIgnoreCase(strType) && m_strSubType.equalsIgnoreCase(strSubType);
	}

	public boolean AddParameter(String strName, String strValue)
	{
		if (m_clsParamList == null) m_clsParamList = new Vector <CSipParameter>();

		return CSipUtility.ParameterAdd(m_clsParamList, strName, strValue);
	}

	public static CSipContentType Create(String strType, String strSubType)
	{
		// The parameter list is left null and made by AddParameter when first needed.
		if (strType == null || strSubType == null) return null;

		CSipContentType clsContentType = new CSipContentType();
		clsContentType.m_strType    = strType;
		clsContentType.m_strSubType = strSubType;

		return clsContentType;
	}
}
