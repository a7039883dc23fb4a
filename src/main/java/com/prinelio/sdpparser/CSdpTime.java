/*
 * Holds an SDP t= line's start and stop times and any r= repeat lines that follow it. Parse splits
 * the t= text at spaces into start and stop. AddRepeatTime stores each repeat line's text whole.
 * toString writes the times and a CRLF, then passes each repeat line to CSdp.Append with the
 * letter 'r'.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

/**
 * składnia t= 
 */
public class CSdpTime {

  public String m_strStartTime;
  
  public String m_strStopTime;
  

  public Vector<String> m_clsRepeatTimeList;

  /*********************************<Defined in javadoc of Object>******************************************************/

  public String toString()
  {

    StringBuffer clsBuffer = new StringBuffer();
    if(clsBuffer == null)
      return "";

    clsBuffer.append(m_strStartTime);
    clsBuffer.append(' ');

    clsBuffer.append(m_strStopTime);

	// The t= values end with CRLF here so the repeat lines written after them start on their own
	// lines.
	clsBuffer.append("\r\n");

	if(m_clsRepeatTimeList!=null)
    {
        int iSize = m_clsRepeatTimeList.size();
        for(int i=0; i<iSize; ++i)
        {
            CSdp.Append(clsBuffer,'r', m_clsRepeatTimeList.get(i) );
        }
    }

    return clsBuffer.toString();
  }


  private void SetData(String strText,int iStartPos,int iEndPos,int iType)
  {

    switch(iType)
    {

      case 0:
        m_strStartTime = strText.substring(iStartPos,iEndPos);
        break;

      case 1:
        m_strStopTime = strText.substring(iStartPos,iEndPos);
        break;


        default:
        break;
    }

  }


  /**
   * Returns true only for exactly two pieces: "0 0" passes, while "0" or "0 0 0" fails. A third
   * piece is counted but not stored.
   */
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

    if(iStartPos<iLen)
    {
      SetData(strText, iStartPos , iLen , iType);
      ++iType;
    }

    return iType == 2;
  }
    
  /**
   * Keeps the text from iStartPos to the end without parsing it. The list is created on the first
   * call and keeps the order of calls.
   */
  public boolean AddRepeatTime( String strText,int iStartPos )
  {
    if(m_clsRepeatTimeList==null)
    {
      m_clsRepeatTimeList = new Vector<String>();
      if(m_clsRepeatTimeList == null)
        return false;
    }

    m_clsRepeatTimeList.add(strText.substring(iStartPos));
    return true;
  }

    public static CSdpTime Create(String strStartTime,String strStopTime)
    {
        CSdpTime clsTime = new CSdpTime();
        if(clsTime==null)
            return null;
        
        clsTime.m_strStartTime = strStartTime;
    
        clsTime.m_strStopTime = strStopTime;
  
        return clsTime;
    }

}
