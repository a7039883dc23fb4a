/*
 * Splits a block of header lines into an ordered list of CSipHeader objects and writes them back
 * out, ending with the blank line that closes a header block.
 */
package com.prinelio.sipparser;

import java.util.Vector;

public class CSipMessageHeaderType
{
	public Vector				<CSipHeader>	m_clsHeaderList;
	public CSipMessageHeaderType()
	{
		;
	}

	/**
	 * Parses headers until the first blank line or the end of the text, so anything after the
	 * blank line is left unread. It returns 0 then, or -1 on a malformed line. One CSipHeader is
	 * reused for parsing and a copy is stored each time, because Parse clears and refills that
	 * same instance.
	 */
	public int Parse(String strText)
	{
		int iRet = -1, iPos = 0;
		CSipHeader clsHeader;
		int iLen = strText.length();

		clsHeader = new CSipHeader();
		if (clsHeader == null) return iRet;
		while (iPos < iLen)
		{
			iRet = clsHeader.Parse(strText, iPos);
			if (iRet == -1) return -1;
			iPos += iRet;       

			if (clsHeader.m_strName == null) return 0;   

			/*    < Allocate SIP Header Array Memory >    */
			if (m_clsHeaderList == null)
			{
				m_clsHeaderList = new Vector <CSipHeader>();
			    if (m_clsHeaderList == null) return -1;   
			}

			CSipHeader clsNewHeader = new CSipHeader(clsHeader);
			if (clsNewHeader == null) return -1;   
			m_clsHeaderList.add(clsNewHeader);
		}
		return 0;
	}
	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null) return "";
		
		if (m_clsHeaderList  != null)
		{
			CSipHeader clsHeader=null;
			for (int i = 0; i < m_clsHeaderList.size(); i++)
			{ 
				clsHeader = m_clsHeaderList.get(i);
				StringBufferAppend(clsBuffer, clsHeader.m_strName+": ",clsHeader.m_strValue);
			}
		}
		// This is written even when the list is empty, so the output always ends with a blank
		// line.
		clsBuffer.append("\r\n");
		return clsBuffer.toString();
	}

	/**
	 * Returns the first stored header whose name matches, ignoring case; the returned object is
	 * the one held in the list.
	 */
	public CSipHeader SelectHeader(String strHeaderName)
	{
		CSipHeader clsHeader;
		if (m_clsHeaderList  != null)
		{
			int iSize = m_clsHeaderList.size();
			for (int i = 0; i < iSize; i++)                 
			{ 
				clsHeader = m_clsHeaderList.get(i);
				if (clsHeader.m_strName.equalsIgnoreCase(strHeaderName)) return clsHeader;
			}
		}
		return null;
	}

	public boolean AddHeader(String strHeaderName, String strHeaderValue)
	{
		CSipHeader clsNewHeader;

		if (m_clsHeaderList == null)
		{
			m_clsHeaderList = new Vector <CSipHeader>();
			if (m_clsHeaderList == null) return false;
		}

		clsNewHeader = new CSipHeader();
		if (clsNewHeader == null) return false;
		clsNewHeader.m_strName     = strHeaderName;
		clsNewHeader.m_strValue    = strHeaderValue;

		m_clsHeaderList.add(clsNewHeader);   
		return true;
	}
	
	private void StringBufferAppend(StringBuffer clsBuffer, String strName, String strValue)
	{
		clsBuffer.append(strName);
		clsBuffer.append(strValue);
		clsBuffer.append("\r\n");
	}

	private void StringBufferAppend(StringBuffer clsBuffer, String strName, int iValue)
	{
		clsBuffer.append(strName);
		clsBuffer.append(iValue);
		clsBuffer.append("\r\n");
	}

	public void Clear()
	{
		m_clsHeaderList = null;
	}
}
