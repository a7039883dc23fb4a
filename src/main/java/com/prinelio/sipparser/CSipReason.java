/*
 * Reads a run of ';'-separated parameters into m_clsReasonParameterList and looks them up by name;
 * Parse leaves m_strCause and m_strText untouched.
 */
package com.prinelio.sipparser;

import java.util.Vector;

public class CSipReason
{
	public String			m_strCause;
	public String			m_strText;
	public Vector <CSipParameter>	m_clsReasonParameterList;

	public int Parse(String strText, int iStartPos)
	{
		int	iLen, iStartPosInit,iPos;
		iLen = strText.length();
		iStartPosInit = iStartPos;

		m_clsReasonParameterList = new Vector <CSipParameter>();

		if (m_clsReasonParameterList == null) return -1;

		char cChar;
		// There is no ',' stop here, so the whole rest of the text is taken as parameters; the
		// parse fails with -1 when ParameterParse consumes nothing.
		for (;iStartPos <iLen;)
		{
			cChar = strText.charAt(iStartPos);
			if( cChar == ';' || cChar == ' ' || cChar == '\t')
			{
				iStartPos ++;
			}
			else
			{
				iPos = CSipUtility.ParameterParse(m_clsReasonParameterList, strText, iStartPos);
				if (iPos > 0)
				{
					iStartPos += iPos;
				}
				else  
				{
					return -1;
				}
			}            
		}
		return iStartPos-iStartPosInit;             	                                          
	}
	/**
	 * Returns the search result trimmed of surrounding whitespace, or null when the name is
	 * absent.
	 */
	public String SelectPramemter(String strName)
	{
		return (CSipUtility.ParameterSearch(m_clsReasonParameterList, strName)== null
		?null: CSipUtility.ParameterSearch(m_clsReasonParameterList, strName).trim());
	}
}
