/*
 * Holds one header line as a name and a value, and reads it from raw message text, joining folded
 * continuation lines into a single value.
 */
package com.prinelio.sipparser;

public class CSipHeader
{
	public String m_strName;
	public String m_strValue;
	public CSipHeader( )
	{

	}
	public CSipHeader( CSipHeader clsHeader )
	{
		m_strName  = clsHeader.m_strName;
		m_strValue = clsHeader.m_strValue;		
	}
	public void Clear( )
	{
		m_strName  = null;
		m_strValue = null;

		return;
	}
	/**
	 * Reads the name up to the first ':', space or tab, skips the run of those characters, then
	 * collects the value up to CRLF; a CRLF followed by a space or tab is folded into one space.
	 * Returns the characters consumed including the final CRLF, 2 with a null name for a blank
	 * CRLF line, and -1 for a lone CR. Example: "To: bob\r\n next\r\nX" gives name To, value "bob
	 * next" and 16.
	 */
	public int Parse(String strText, int iStartPos )
	{
		int    iPos = iStartPos, i, iLen, iReturn = -1;
		char   cChar;
		StringBuffer clsBuffer;
		byte  cCh = 0;
		iLen = strText.length();
		clsBuffer = new StringBuffer();

		Clear();
		/*    < 1. find colon position >    */
		for (i=iPos; i<iLen; i++)
		{
			cChar = strText.charAt(i);
			if (m_strName == null)
			{
				if (cChar == ':' || cChar == ' ' || cChar == '\t')
				{ 
					m_strName = strText.substring(iStartPos, i); 							
				}
				else if (cChar == '\r')
				{
				    if ((i+1) <iLen && strText.charAt(i+1) ==  '\n') iReturn = 2;
				    return iReturn;
				}
				
				continue;
			}

			if ( cChar != ':' && cChar != ' ' && cChar != '\t')  break;
		}
		/*    < 2. read value, joining folded lines >    */
		while (true)
		{
			if (i < iLen)
			{
				cChar = strText.charAt(i);
				if (cCh == 1)
				{
					// skip leading whitespace of a continuation line
					if (cChar != ' ' && cChar != '\t') cCh = 0;
					else i++;
					continue;
				}
				if (cChar != '\r')
				{
					clsBuffer.append(cChar);
					i++;
					continue;
				}
				if (++i == iLen || strText.charAt(i) !=  '\n') break;
				if (++i != iLen)
				{
					cChar = strText.charAt(i);
					if (cChar == ' ' || cChar == '\t')
					{				
						cCh = 1;
						clsBuffer.append(' ');
						i++;
						continue;
					}                            
				}
			}
			m_strValue = clsBuffer.toString();
			iReturn = i - iStartPos;
			break;
		}        
		return iReturn;
	}
	public String toString()
	{
		if (m_strName == null) return ("");

		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null) return "";

		clsBuffer.append(m_strName);
		clsBuffer.append(": ");

		if (m_strValue != null)  clsBuffer.append(m_strValue);
		clsBuffer.append("\r\n");       
		return clsBuffer.toString();
	}
}
