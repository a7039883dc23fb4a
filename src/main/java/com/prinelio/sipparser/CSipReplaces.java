/*
 * Parses and rebuilds a value made of a call ID followed by ';'-separated parameters, and reads or
 * adds the to-tag, from-tag and early-only parameters by name. Parse hands the call-ID text to
 * CSipCallId.Parse and each parameter to CSipUtility.ParameterParse, which fills m_clsParamList;
 * toString writes the same two parts back.
 */
package com.prinelio.sipparser;

import java.util.Vector;

public class CSipReplaces
{
	public CSipCallId				m_clsCallId;
	public Vector <CSipParameter>		m_clsParamList;

	public int Parse(String strText, int iStartPos)
	{
		int   iLen, iStartPosInit, iPos, i;

		iLen = strText.length();
		iStartPosInit = iStartPos;

		/*
		 * get CallId
		 */

		boolean bExistParam = false;
		// The call ID is the text before the first ';' after iStartPos, and finding that ';' is
		// also what marks that parameters follow.
		for ( i = iStartPos; i < iLen; i++)
		{
			if ( strText.charAt(i) == ';')
			{
				String strCallId = strText.substring(iStartPos, i);
		
	 			m_clsCallId = new CSipCallId();
				if (m_clsCallId == null || m_clsCallId.Parse(strCallId, 0) == -1)
				{
					return -1;
				}
	
				bExistParam = true;
				break;
			}
		}
		// Without any ';', the whole rest of the text is the call ID and i equals iLen, so the
		// return value covers it all. Empty input leaves m_clsCallId null and returns 0.
		if (i > iStartPos)
		{
			if ( m_clsCallId == null )
			{
				String strCallId = strText.substring(iStartPos, i);
		
				m_clsCallId = new CSipCallId();
				if (m_clsCallId == null || m_clsCallId.Parse(strCallId, 0) == -1)
				{
					return -1;
				}
			}
		}
		

		/*
		 * get parameter linked list
		 */

		if (bExistParam == true)
		{

			m_clsParamList = new Vector <CSipParameter>();
			if (m_clsParamList == null) return -1;


			char cChar;
			// i starts on the ';' that ended the call ID. That character and any blanks are
			// skipped, and a ',' ends the loop without being consumed.
			while (i < iLen)
			{
				cChar = strText.charAt(i);
				if ( cChar == ' ' || cChar == '\t' || cChar == ';' )
				{                      
					i++;
				}
				else if (cChar == ',')
				{
					break;
				}
				else
				{
					iPos = CSipUtility.ParameterParse(m_clsParamList, strText, i);
					if (iPos > 0)
					{
						i += iPos;
					}
					else
					{
						return -1;
					}
				}            
			}
		}
		return i-iStartPosInit;
	}
	public String toString()
	{
		if (m_clsCallId == null) return ("");

		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null) return "";

		clsBuffer.append(m_clsCallId.toString());

		if (m_clsParamList != null)
		{
			for (int i = 0; i < m_clsParamList.size(); i++)
			{
				CSipParameter clsParam = m_clsParamList.get(i);
				clsBuffer.append(';');
				clsBuffer.append(clsParam.toString());
			}
		}
		return clsBuffer.toString();
	}
	public String SelectPramemter(String strName)
	{
		return (CSipUtility.ParameterSearch(m_clsParamList, strName));
	}

	public boolean AddParameter(String strName, String strValue)
	{
		if (m_clsParamList == null)
		{
			m_clsParamList = new Vector <CSipParameter>();
			if (m_clsParamList == null) return false;
		}

		return  CSipUtility.ParameterAdd(m_clsParamList, strName, strValue);
	}

	public String GetToTag()
	{
		return SelectPramemter("to-tag");
	}

	public String GetFromTag()
	{
		return SelectPramemter("from-tag");
	}

	/**
	 * The name must match exactly, with case, and any value is ignored.
	 */
	public boolean IsEarlyOnly()
	{
		if (m_clsParamList != null)
		{
	    	CSipParameter clsParam;
			int iSize = m_clsParamList.size();
			for (int i = 0; i < iSize; i++)
			{
                clsParam = m_clsParamList.get(i);
                if (clsParam != null && clsParam.m_strName != null && clsParam.m_strName.equals("early-only"))
                {
                	return true;
                }
			}
		}
		return false;
	}

	public boolean SetToTag(String strToTag)
	{
		return AddParameter("to-tag", strToTag);
	}

	public boolean SetFromTag(String strFromTag)
	{
		return AddParameter("from-tag", strFromTag);
	}

	/**
	 * Passing false adds nothing and reports success; it does not remove an early-only parameter
	 * that is already present.
	 */
	public boolean SetEarlyOnly(boolean bEarlyOnly)
	{
		if (bEarlyOnly == false)
		{
			return true;
		}
		else
		{
			return AddParameter("early-only", null);
		}
	}
}
