/*
 * Holds the six fields of an SDP o= line in order: user name, session id, session version, network
 * type, address type and unicast address. Parse splits the text at spaces from a start index, and
 * SetData stores each piece by its position, ignoring any beyond the sixth. toString joins the
 * fields with single spaces in the same order, and Create fills fixed values around a given
 * address.
 */
package com.prinelio.sdpparser;

/**
 * Składnia o= 
 */
public class CSdpOrigin {
    
    public String m_strUserName;
    
  public String m_strSessId;
  
  public String m_strSessVersion;
  
  public String m_strNetType;
  
  public String m_strAddrType;
  
  public String m_strUnicastAddress;

  
    /*********************************<Defined in javadoc of Object>******************************************************/
    
    public String toString()
    {
        
        StringBuffer clsBuffer = new StringBuffer();
        if(clsBuffer == null)
            return "";
        
        clsBuffer.append(m_strUserName);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strSessId);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strSessVersion);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strNetType);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strAddrType);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strUnicastAddress);

        return clsBuffer.toString();
    }    
    
    
    /**
     * Every field is kept as a string, so ids and versions are stored without numeric checks.
     */
    private void SetData(String strText,int iStartPos,int iEndPos,int iType)
    {
        
        switch(iType)
        {
            case 0:
                m_strUserName = strText.substring(iStartPos,iEndPos);
            break;
            
            case 1:
                m_strSessId = strText.substring(iStartPos,iEndPos);
            break;
            
            case 2:
                m_strSessVersion = strText.substring(iStartPos,iEndPos);
            break;
            
            case 3:
                m_strNetType = strText.substring(iStartPos,iEndPos);
            break;
            
            case 4:
                m_strAddrType = strText.substring(iStartPos,iEndPos);
            break;
            
            case 5:
                m_strUnicastAddress = strText.substring(iStartPos,iEndPos);
            break;
            
            default:
            {
            }
            break;
        }
        
    }
    
    public boolean Parse(String strText, int iStartPos)
    {
        int iLen = strText.length();
        int iType=0;
        
        for(int i=iStartPos;i<iLen;++i)
        {
            
            if(strText.charAt(i)==' ')
            {
                
                SetData(strText, iStartPos , i , iType);
                
                iStartPos = i+1;
                ++iType;

            }
            
            
        }
        
        // Stores the last piece, which has no space after it. After a trailing space nothing is
        // stored here, so "a b c d e f " still counts six and passes.
        if(iStartPos<iLen)
        {
            
            SetData(strText, iStartPos , iLen , iType);
            
            ++iType;
        }
        
        return iType == 6;
    }
    
    /**
     * Uses a fixed user name, session id 1 and version 2 with IN IP4 and the given address.
     * toString writes "null" for a null address.
     */
    public static CSdpOrigin Create(String strIp)
    {       
        CSdpOrigin clsOrigin = new CSdpOrigin();
        if(clsOrigin==null)
            return null;
        
        clsOrigin.m_strUserName = "sdpagent";
        
        clsOrigin.m_strSessId = "1";
        
        clsOrigin.m_strSessVersion = "2";
        
        clsOrigin.m_strNetType = "IN";
        
        clsOrigin.m_strAddrType = "IP4";
        
        clsOrigin.m_strUnicastAddress = strIp;
        
        return clsOrigin;
    }
}
