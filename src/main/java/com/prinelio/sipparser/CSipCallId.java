package com.prinelio.sipparser;

import java.util.Random;

/**
 * The Call-ID header: a name and an optional host, written "name@host".
 */
public class CSipCallId
{
	public String		m_strName;
	public String		m_strHost;

	public CSipCallId()
	{
	}

	/**
	 * Takes the text from iStartPos up to a blank, CR or ';' and splits it at the first '@'.
	 * Returns the characters consumed, or -1 when the name is empty.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen = strText.length(), iAt = -1;
		char  cChar;

		m_strName = m_strHost = null;
		for (i = iStartPos; i < iLen; i++)
		{
			cChar = strText.charAt(i);
			if (cChar == ' ' || cChar == '\t' || cChar == '\r' || cChar == ';') break;
			if (cChar == '@' && iAt == -1) iAt = i;
		}

		if (iAt == -1)
		{
			m_strName = strText.substring(iStartPos, i);
		}
		else
		{
			m_strName = strText.substring(iStartPos, iAt);
			m_strHost = strText.substring(iAt + 1, i);
		}
		if (m_strName.length() == 0) return -1;

		return i - iStartPos;
	}

	public String toString()
	{
		if (m_strName == null) return "";
		if (m_strHost == null) return m_strName;

		return m_strName + "@" + m_strHost;
	}

	public boolean Equal(CSipCallId clsCallId)
	{
		if (clsCallId == null) return false;

		return toString().equals(clsCallId.toString());
	}

	/**
	 * The name is random hexadecimal text from the time and a random number.
	 */
	public static CSipCallId Create(String strHost)
	{
		CSipCallId clsCallId = new CSipCallId();

		clsCallId.m_strName = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new Random().nextInt());
		clsCallId.m_strHost = strHost;

		return clsCallId;
	}
}
