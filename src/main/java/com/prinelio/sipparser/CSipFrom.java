/*
 * Parses and builds a SIP From-style header value: an optional display name (quoted or bare), a
 * URI in angle brackets or bare, then ';'-separated parameters. Parse walks the text once with a
 * three-state scanner. It hands the URI text to CSipUri.Parse and each parameter to
 * CSipUtility.ParameterParse, which appends into m_clsParamList. toString rebuilds the value from
 * those same fields, and the static Create methods fill the fields directly instead of parsing,
 * optionally attaching a tag parameter.
 */
package com.prinelio.sipparser;

import java.util.Random;
import java.util.Vector;

public class CSipFrom
{
	public String				m_strDisplayName;	// display name
	public CSipUri				m_clsUri;			// URI
	public Vector <CSipParameter>	m_clsParamList; 	// parameter list

	public CSipFrom()
	{
	}

	/**
	 * Returns the number of characters consumed from iStartPos, or -1 when the URI or a parameter
	 * fails to parse. Fields are set without being cleared first, so a fresh instance is expected;
	 * an earlier display name would stop the unquoted one at the '<' from being read. Example: for
	 * "\"Alice\" <sip:a@h>;tag=1" the display name is Alice, the URI text is sip:a@h, and the
	 * parameter scan resumes at the ';'.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int         iLen, iStartPosInit, iPos = 0, i = 0;
		byte        cType = 0; // normal:0, inDisplay:1, inUri:2
		int         iDisplayStartPos = 0, iUriStartPos = 0, iUriEndPos = 0;

		iLen = strText.length();
		iStartPosInit = iStartPos;
		/*
		 * get display name container
		 */
		for ( i = iStartPos; i < iLen; i++)
		{
            // A ';', ',' or '<' inside the quotes is never checked in this state, so it stays part
            // of the display name.
            if (cType == 1)    
            {    // parse display name
             	if (strText.charAt(i) =='"')
             	{
             	    m_strDisplayName =  strText.substring(iDisplayStartPos, i);
             	    if (m_strDisplayName == null) return -1;
             		cType = 0;
             	}
        	}
            else if (cType == 2)
            {
                // Semicolons inside the brackets belong to the URI, not to the header parameters,
                // so only '>' ends this state.
                if (strText.charAt(i) == '>') 
                {
                	iUriEndPos = i;
                    break;
                }

            }
            else if (strText.charAt(i) == '"')
            {   
            	cType = 1;
                iDisplayStartPos = i + 1;
            }
            else if (strText.charAt(i) == '<')
            {   
            	cType = 2;
                iUriStartPos = i + 1;
       		 	// An unquoted display name runs from iStartPos to the last non-blank character
       		 	// before '<'. Trailing spaces and tabs are dropped, leading ones are kept, and an
       		 	// all-blank prefix leaves the name null.
       		 	if (m_strDisplayName == null &&	i > iStartPos) 
       		 	{
       		 		for (int j = i - 1; j >= iStartPos; j--)
       		 		{
       		 			if (strText.charAt(j) != ' '   && strText.charAt(j) != '\t')
       		 			{
       		 				m_strDisplayName = strText.substring(iStartPos, j + 1);
       		 				break;
       		 			} 
       		 		}
       		 	}
            }
       	 	else if (strText.charAt(i) == ';' || strText.charAt(i) == ',') 
       	 	{
       	 	    break;
            }
       }

        // Steps past the character that stopped the scan ('>' or ';'). A ',' is kept so the
        // parameter scan stops before it. When the scan reached the end of the text there is
        // nothing to skip.
        iPos = (i == iLen || strText.charAt(i) == ',') ? i : i + 1;
        // Both positions are set only when a '<' was later followed by a '>'; iUriStartPos is at
        // least 1 because it points one past the '<'.
        if (iUriStartPos > 0 && iUriEndPos > 0)
        {
 			String strUri = strText.substring(iUriStartPos, iUriEndPos); 

 			if  (strUri == null) return -1;
            m_clsUri = new CSipUri();
 			if (m_clsUri == null) return -1;

 			if (m_clsUri.Parse(strUri, 0) == -1) return -1;
        }
        else
        {
 			// Without a bracketed URI, the text from iStartPos up to the character that stopped
 			// the scan is handed to CSipUri.
 			String strUri = strText.substring(iStartPos, i); 

 			if  (strUri == null) return -1;
            m_clsUri = new CSipUri();
 			if (m_clsUri == null) return -1;

 			if (m_clsUri.Parse(strUri, 0) == -1) return -1;

        }

		/*
		 * get parameter linked list
		 */
		i = iPos;
		// When the scan ended at the end of the text, no parameter list is created and
		// m_clsParamList keeps whatever it held.
		if (iPos < iLen)
		{
			m_clsParamList = new Vector <CSipParameter>();
			if (m_clsParamList == null) return -1;

			char cChar;
			while (i < iLen)
			{
				cChar = strText.charAt(i);
				// Separators are skipped one at a time; a ',' ends the loop with i still on it, so
				// the comma is not counted in the return value.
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
					// ParameterParse appends to m_clsParamList and returns how many characters it
					// consumed. A result of 0 or less fails the whole parse, which also keeps the
					// loop from spinning in place.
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

	/**
	 * The URI is always wrapped in angle brackets and the display name quoted, so a bare URI that
	 * was parsed comes back bracketed. Each parameter is prefixed with ';', and an empty string is
	 * returned when no URI is set.
	 */
	public String toString()
	{
 		if (m_clsUri == null) return ("");

 		StringBuffer clsBuffer = new StringBuffer();
 		if (clsBuffer == null) return "";

 		System.out.println("strdisplayName = "+ m_strDisplayName);
 		if (m_strDisplayName != null)
 		{
	        clsBuffer.append("\"");
 			clsBuffer.append(m_strDisplayName);
 			clsBuffer.append("\" <");
 		}
 		else
 		{
 			clsBuffer.append("<");
 		}

 		clsBuffer.append(m_clsUri.toString());
 		clsBuffer.append(">");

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
		return CSipUtility.ParameterSearch(m_clsParamList, strName);
	}

	/**
	 * Creates the parameter list on first use, so this also works on objects built without
	 * parsing.
	 */
	public boolean AddParameter(String strName, String strValue)
	{
		if (m_clsParamList == null)
		{
			m_clsParamList = new Vector <CSipParameter>();
			if (m_clsParamList == null) return false;
		}

		return  CSipUtility.ParameterAdd(m_clsParamList, strName, strValue);
	}

	/**
	 * Builds the value from parts without parsing. With bCreateTag, a tag parameter is added
	 * holding a random decimal number from 0 to 999999999; null is returned when that add fails.
	 */
	public static CSipFrom Create(String strProtocol, String strUser, String strHost, boolean bCreateTag)
	{
		CSipFrom		clsFrom = new CSipFrom();
		if (clsFrom == null)  return null;

		clsFrom.m_clsUri = new CSipUri();
		if (clsFrom.m_clsUri == null) return null;

		clsFrom.m_clsUri.m_strProtocol = strProtocol;
		clsFrom.m_clsUri.m_strUser     = strUser;
		clsFrom.m_clsUri.m_strHost     = strHost;

		if (bCreateTag == true)
		{
			String strToTag = String.valueOf(new Random().nextInt(1000000000));
			if (!clsFrom.AddParameter("tag", strToTag)) return null;
		}

		return clsFrom;
	}
	public static CSipFrom Create(String strProtocol, String strDisplayName,    String strUser, String strHost, boolean bCreateTag)
	{
		CSipFrom		clsFrom = new CSipFrom();
		if (clsFrom == null)  return null;

		clsFrom.m_clsUri = new CSipUri();
		if (clsFrom.m_clsUri == null) return null;

		clsFrom.m_strDisplayName = strDisplayName;
		clsFrom.m_clsUri.m_strProtocol = strProtocol;
		clsFrom.m_clsUri.m_strUser     = strUser;
		clsFrom.m_clsUri.m_strHost     = strHost;

		if (bCreateTag == true)
		{
			String strToTag = String.valueOf(new Random().nextInt(1000000000));
			if (!clsFrom.AddParameter("tag", strToTag)) return null;
		}

		return clsFrom;
	}
	/**
	 * Sets a port on the URI and adds no tag parameter.
	 */
	public static CSipFrom Create(String strProtocol, String strUser, String strHost, int iPort)
	{
		CSipFrom		clsFrom = new CSipFrom();
		if (clsFrom == null)  return null;

		clsFrom.m_clsUri = new CSipUri();
		if (clsFrom.m_clsUri == null) return null;

		clsFrom.m_clsUri.m_strProtocol = strProtocol;
		clsFrom.m_clsUri.m_strUser     = strUser;
		clsFrom.m_clsUri.m_strHost     = strHost;
		clsFrom.m_clsUri.m_iPort       = iPort;

		return clsFrom;
	}
	/**
	 * Always adds a tag parameter with the given value, and returns null when the add fails.
	 */
	public static CSipFrom Create(String strProtocol, String strUser, String strHost, String strToTag)
	{
		CSipFrom		clsFrom = new CSipFrom();
		if (clsFrom == null)  return null;

		clsFrom.m_clsUri = new CSipUri();
		if (clsFrom.m_clsUri == null) return null;

		clsFrom.m_clsUri.m_strProtocol = strProtocol;
		clsFrom.m_clsUri.m_strUser     = strUser;
		clsFrom.m_clsUri.m_strHost     = strHost;

		if (!clsFrom.AddParameter("tag", strToTag)) return null;

		return clsFrom;
	}
	public static CSipFrom Create(String strProtocol, String strDisplayName, String strUser, String strHost, String strToTag)
	{
		CSipFrom		clsFrom = new CSipFrom();
		if (clsFrom == null)  return null;

		clsFrom.m_clsUri = new CSipUri();
		if (clsFrom.m_clsUri == null) return null;

		clsFrom.m_strDisplayName = strDisplayName;
		clsFrom.m_clsUri.m_strProtocol = strProtocol;
		clsFrom.m_clsUri.m_strUser     = strUser;
		clsFrom.m_clsUri.m_strHost     = strHost;

		if (!clsFrom.AddParameter("tag", strToTag)) return null;
		return clsFrom;
	}

}
