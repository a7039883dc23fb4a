package com.prinelio.sipparser;

import java.util.Vector;

/**
 * A Digest challenge or credentials value: "Digest realm="r", nonce="n", algorithm=MD5".
 * Parameter values are kept as written, quotes included.
 */
public class CSipChallenge
{
	public String					m_strType;			// Digest
	public Vector <CSipParameter>	m_clsParamList;
	public boolean					m_bProxy;			// came from Proxy-Authenticate or Proxy-Authorization

	public CSipChallenge()
	{
	}

	/**
	 * Parses the scheme and the comma-separated parameters from iStartPos to the end of strText.
	 * Returns the characters consumed, or -1.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen, iPos;

		if (strText == null) return -1;

		iLen = strText.length();
		for (i = iStartPos; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);

		iPos = i;
		for (; i < iLen && strText.charAt(i) != ' ' && strText.charAt(i) != '\t'; i++);
		if (i == iPos) return -1;
		m_strType = strText.substring(iPos, i);

		m_clsParamList = new Vector <CSipParameter>();
		i = CSipUtility.ParameterListParse(m_clsParamList, strText, i, ',', '\r');
		if (i == -1) return -1;

		return i - iStartPos;
	}

	public String toString()
	{
		if (m_strType == null) return "";

		StringBuffer clsBuffer = new StringBuffer();

		clsBuffer.append(m_strType);
		if (m_clsParamList != null)
		{
			for (int i = 0; i < m_clsParamList.size(); i++)
			{
				clsBuffer.append(i == 0 ? " " : ", ");
				clsBuffer.append(m_clsParamList.get(i).toString());
			}
		}

		return clsBuffer.toString();
	}

	/**
	 * Returns the value without its surrounding quotes, or null when the parameter is absent.
	 */
	public String SelectPramemter(String strName)
	{
		String strValue = CSipUtility.ParameterSearch(m_clsParamList, strName);

		if (strValue != null && strValue.length() >= 2 && strValue.charAt(0) == '"' && strValue.charAt(strValue.length() - 1) == '"')
		{
			strValue = strValue.substring(1, strValue.length() - 1);
		}
		return strValue;
	}

	/**
	 * The value is written as given: quote it when the parameter needs quotes.
	 */
	public boolean AddParameter(String strName, String strValue)
	{
		if (m_clsParamList == null) m_clsParamList = new Vector <CSipParameter>();

		return CSipUtility.ParameterAdd(m_clsParamList, strName, strValue);
	}
}
