/*
 * Parses a space-separated server description into a model, an optional system name and a version,
 * and marks it enabled when the model name is in a fixed list.
 */
package com.prinelio.sipparser;

public class CSipServerInfo 
{
	public String				m_strModelName;		// Model Name
	public String				m_strSystemName;	// System Name
	public String				m_strVersion;		// Version
	public boolean				m_bEnabled;			
	public CSipServerInfo(String sServerInfoStr)
	{
	    m_strModelName  = null;
	    m_strSystemName = null;
	    m_strVersion    = null;
	    m_bEnabled      = false;
	    Parse(sServerInfoStr);
	}

	public int Parse(String strServerInfo)
	{
	    // Splitting on a single space means two spaces in a row produce an empty token that counts
	    // toward the length. One token sets only the model, two add the version, three add the
	    // system name and version, and four or more set only the model.
	    String[] strArr = strServerInfo.split(" ");
	    if (strArr.length > 0 )
	    {
	        m_strModelName = strArr[0];
	        System.out.println("m_strModelName = "+ m_strModelName);
	    }
	    
	    if (strArr.length == 2)
	    {
	        m_strVersion = strArr[1];
	    }
	    else if (strArr.length == 3)
	    {
	        m_strSystemName = strArr[1];
	        m_strVersion = strArr[2];
	    }
	    // only known server models are enabled
	    if (m_strModelName != null)
	    {
	        if (m_strModelName.equals("iPECS-CM"))
	        {
	            m_bEnabled = true;
	        }
	        else if (m_strModelName.equals("iPECS-LIK"))
	        {
	            m_bEnabled = true;
	        }
	        else if (m_strModelName.equals("iPECS-MG"))
	        {
	            m_bEnabled = true;
	        }
	        else if (m_strModelName.equals("iPECS-UCP") || m_strModelName.equals("ipecs-ucp"))
	        {
	            m_bEnabled = true;
	        }
	        else if (m_strModelName.equals("iPECS-eMG"))
	        {
	            m_bEnabled = true;
	        }
	        
	    }
	    
	    return 0;
	}
	
	/**
	 * Rejoins the set fields with single spaces, so a parsed string comes back unchanged only if
	 * it used single spacing and had at most three tokens.
	 */
	public String toString()
	{
	    StringBuffer clsBuffer = new StringBuffer();
	    if (clsBuffer == null) return "";
	    
	    if (m_strModelName   != null)
	    {
	        clsBuffer.append(m_strModelName);
	    }
	    if (m_strSystemName   != null)
	    {
	        clsBuffer.append(" ");
	        clsBuffer.append(m_strSystemName);
	    }
	    if (m_strVersion   != null)
	    {
	        clsBuffer.append(" ");
	        clsBuffer.append(m_strVersion);
	    }	        
	    return clsBuffer.toString();
	}
}
