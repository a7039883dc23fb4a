/*
 * Holds the fields of an SDP c= line (network type, address type, address, and an optional
 * multicast TTL and address count), parses them from text and writes them back. Parse walks the
 * text from a start index and cuts it at each space or slash. It hands each piece to SetData,
 * which stores it in the field chosen by the piece's position. toString rebuilds the line in the
 * same order. Create builds an IN IP4 connection for a given address with no multicast values.
 */
package com.prinelio.sdpparser;

/**
 * <P>składnia c=
 */
public class CSdpConnection {
    
    /** nazwa sieci */
    public String m_strNetType;
    /** nazwa adresu */
    public String m_strAddrType;
    /** adres */
    public String m_strAddr;
    /** multicast ttl */
    public int m_iMulticastTtl = -1;
    /** multicast numberOfAddresses */
    public int m_iMulticastNum = -1;
    
    /*********************************<Defined in javadoc of Object>******************************************************/
    
    public String toString() {
        
        StringBuffer clsBuffer = new StringBuffer();
        if (clsBuffer == null) {
            
            return "";
        }
        
        clsBuffer.append(m_strNetType);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strAddrType);
        clsBuffer.append(' ');
        
        clsBuffer.append(m_strAddr);
        
        // With the TTL at 5 and the count at 3, the text ends in "/5/3". With the TTL at -1, the
        // count is dropped even if it was set.
        if (m_iMulticastTtl >= 0) {
            
            clsBuffer.append('/');
            clsBuffer.append(m_iMulticastTtl);
            
            if (m_iMulticastNum >= 0) {
                
                clsBuffer.append('/');
                clsBuffer.append(m_iMulticastNum);
            }
            
        }
        
        return clsBuffer.toString();
    }
    
    /**
     * Maps a piece's position to a field: 0 is the net type, 1 the address type, 2 the address, 3
     * the TTL and 4 the count. Later pieces are ignored. A non-numeric TTL or count makes
     * Integer.parseInt throw NumberFormatException, which Parse does not catch.
     */
    private void SetData(String strText, int iStartPos, int iEndPos, int iType) {
        
        switch (iType) {
            
            case 0:
                m_strNetType = strText.substring(iStartPos, iEndPos);
                break;
                
            case 1:
                m_strAddrType = strText.substring(iStartPos, iEndPos);
                break;
                
            case 2:
                m_strAddr = strText.substring(iStartPos, iEndPos);
                break;
                
            case 3:
                m_iMulticastTtl = Integer.parseInt(strText.substring(iStartPos, iEndPos));
                break;
                
            case 4:
                m_iMulticastNum = Integer.parseInt(strText.substring(iStartPos, iEndPos));
                break;
                
            default:
                break;
        }
        
    }
    
    public boolean Parse(String strText, int iStartPos) {
        
        int iLen = strText.length();
        int iType = 0;
        char cChar;
        
        for (int i = iStartPos; i < iLen; ++i) {
            
            cChar = strText.charAt(i);
            
            if (cChar == ' ' || cChar == '/') {
                
                SetData(strText, iStartPos, i, iType);
                
                iStartPos = i + 1;
                iType++;
            }
        }
        
        // The last piece has no separator after it, so it is stored here. A trailing separator
        // leaves iStartPos at iLen, and nothing more is stored.
        if (iStartPos < iLen) {
            
            SetData(strText, iStartPos, iLen, iType);
            iType++;
            
        }
        
        // True once the net type, address type and address have all been seen. Extra pieces do not
        // make it fail.
        return iType >= 3;
    }
    
    public static CSdpConnection Create(String strIp) {
        
        CSdpConnection clsConnection = new CSdpConnection();
        if (clsConnection == null) {
            
            return null;
            
        }
        
        clsConnection.m_strNetType = "IN";
        clsConnection.m_strAddrType = "IP4";
        
        clsConnection.m_strAddr = strIp;
        
        return clsConnection;
    }
}
