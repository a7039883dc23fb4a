/*
 * Holds the body of one SDP attribute as a name and an optional value. Parse splits the text from
 * a start offset, toString rebuilds name[:value], and Create sets both fields directly.
 */
package com.prinelio.sdpparser;

public class CSdpAttribute
{
	public String m_strName;
	public String m_strValue;
	public CSdpAttribute(){}

	private void SetData(String strText, int iStartPos, int iEndPos, int iType)
	{
		switch (iType)
		{
		case 0:
			m_strName = strText.substring(iStartPos, iEndPos);
			break;
		case 1:
			m_strValue = strText.substring(iStartPos, iEndPos);
			break;
		default:
			break;
		}
	}

	public boolean Parse(String strText, int iStartPos)
	{
		int iType = 0;
		int iLen = strText.length();
		// The loop stops at the first colon, so later colons stay in the value: after "a=",
		// "rtpmap:0 PCMU/8000" gives the name rtpmap. With no colon, the whole rest becomes the
		// name, as for the flag sendrecv.
		for (int i = iStartPos; i < iLen; ++i)
		{
			if (strText.charAt(i) == ':')
			{
				SetData(strText, iStartPos, i, iType++);
				iStartPos = i + 1;
				break;
			}
		}
		// Nothing follows the colon in "a=foo:", so m_strValue stays null and toString prints just
		// foo.
		if (iStartPos < iLen)
		{
			SetData(strText, iStartPos, iLen, iType++);
		}
		// Parse never reports failure, whatever the text.
		return true;
	}

	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null)
		{
			return "";
		}
		clsBuffer.append(m_strName);
		if (m_strValue != null)
		{
			clsBuffer.append(':');
			clsBuffer.append(m_strValue);
		}
		return clsBuffer.toString();
	}

	/**
	 * Create CSdpAttribute
	 * @param strName String
	 * @param strValue String
	 * @return CSdpAttribute
	 */
	public static CSdpAttribute Create(String strName, String strValue)
	{
		CSdpAttribute clsAttribute = new CSdpAttribute();
		if (clsAttribute == null)
		{
			return null;
		}

		clsAttribute.m_strName = strName;
		clsAttribute.m_strValue = strValue;
		return clsAttribute;
	}
}
