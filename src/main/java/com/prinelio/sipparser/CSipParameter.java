/*
 * Holds one parameter, either a bare name or a name=value pair, and reads it from text.
 */
package com.prinelio.sipparser;

public class CSipParameter
{
	public String		m_strName;
	public String		m_strValue;
	
	public CSipParameter()
	{

	}

	/**
	 * Scans to an unquoted ',' or ';', or to any CR, and returns the characters read, not counting
	 * that stop character. Quotes toggle a flag so separators and '=' inside them are skipped, and
	 * the quotes stay in the value: x="a;b" yields name x and value "a;b". Without '=', the whole
	 * token is the name and the value stays null.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int     i, iLen, iPos; 
		char    cChar;

		int iValuePos = 0;
		byte  iStartQuote, iType;
		iStartQuote = iType = 0;
		/*
		 * get name and value
		 */
		iLen = strText.length();
		for (i = iStartPos; i < iLen; i++)
		{
			cChar = strText.charAt(i);
			if (cChar == '"') 
			{
				if (iStartQuote == 0)
				{
					iStartQuote  = 1;
				}
				else
				{
					iStartQuote  = 0;
				}
		    } 
			else if (cChar == '=')
			{ 
				if (iStartQuote == 1)   continue;
				m_strName    = strText.substring(iStartPos, i); 
				if (m_strName == null) return -1;

				iType = 1;
				iValuePos = i + 1;
			}
			else if (cChar == ',' || cChar == ';')
			{
				if (iStartQuote == 1)   continue;
				break;
			}
			else if (cChar == '\r')
			{
				break;
			}
		}
		iPos = i;

		if (iType == 0)
		{
			m_strName = strText.substring(iStartPos, iPos);

			if (m_strName == null) return -1;
		}
		else
		{
			m_strValue = strText.substring(iValuePos, iPos);
			if (m_strValue == null) return -1;
		}

		return iPos-iStartPos;        
	}

	public  String toString()
	{   	
		if (m_strName == null) return ("");
	
		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null) return "";

	    clsBuffer.append(m_strName);
		if (m_strValue != null   && m_strValue.length() > 0)
		{
			clsBuffer.append('=');
			clsBuffer.append(m_strValue);
		}
		
		return clsBuffer.toString();
	}
}
