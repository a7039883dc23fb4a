/*
 * Holds the body of one SDP bandwidth line as a type and a value, split on colons from a start
 * offset and printed back as type:value.
 */
package com.prinelio.sdpparser;

public class CSdpBandWidth
{
	public String m_strType;
	public String m_strBandWidth;

	public CSdpBandWidth()
	{
	}

	private void SetData(String strText, int iStartPos, int iEndPos, int iType)
	{
		switch (iType)
		{
		case 0:
			m_strType = strText.substring(iStartPos, iEndPos);
			break;
		case 1:
			m_strBandWidth = strText.substring(iStartPos, iEndPos);
			break;
		default:
			break;
		}
	}

	public boolean Parse(String strText, int iStartPos)
	{
		int iType = 0;
		int iLen = strText.length();
		// Each colon moves to the next field. For "b=X:1:2", X becomes the type and 1 the
		// bandwidth, and the trailing 2 is counted but not stored, leaving iType at 3.
		for (int i = iStartPos; i < iLen; ++i)
		{
			if (strText.charAt(i) == ':')
			{
				SetData(strText, iStartPos, i, iType++);
				iStartPos = i + 1;
			}
		}
		if (iStartPos < iLen)
		{
			SetData(strText, iStartPos, iLen, iType++);
		}
		// Exactly two fields are required. "b=AS:64" passes, while "b=AS", "b=AS:" (its empty tail
		// is not counted) and "b=X:1:2" all fail.
		if (iType != 2)
		{
			return false;
		}
		return true;
	}

	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null)
		{
			return "";
		}
		clsBuffer.append(m_strType);
		clsBuffer.append(':');
		clsBuffer.append(m_strBandWidth);
		return clsBuffer.toString();
	}
}
