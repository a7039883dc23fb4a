/*
 * Holds an SDP k= line as a method and an optional key. Parse splits the text at colons, and
 * toString rejoins it, adding the colon only when a key is present.
 */
package com.prinelio.sdpparser;

/**
 * <P>składnia k=
 */
public class CSdpEncryptionKey {

  public String m_strMethod;
  public String m_strKey;

  /*********************************<Defined in javadoc of Object>******************************************************/

  public String toString() {

    StringBuffer clsBuffer = new StringBuffer();
    if (clsBuffer == null)
      return "";

    clsBuffer.append(m_strMethod);

    if (m_strKey != null) {
      clsBuffer.append(':');
      clsBuffer.append(m_strKey);
    }

    return clsBuffer.toString();
  }


  /**
   * Piece 0 is the method and piece 1 the key. Pieces after a second colon are dropped, so
   * "uri:a:b" keeps only "a" as the key.
   */
  private void SetData(String strText, int iStartPos, int iEndPos, int iType) {

    switch (iType) {
    case 0:
      m_strMethod = strText.substring(iStartPos, iEndPos);
      break;

    case 1:
      m_strKey = strText.substring(iStartPos, iEndPos);
      break;

    default:
      break;
    }

  }


  public boolean Parse(String strText, int iStartPos) {

    int iLen = strText.length();
    int i;
    int iType = 0;
    char cChar;

    for (i = iStartPos; i < iLen; ++i) {

      cChar = strText.charAt(i);

      if (cChar == ':') {

        SetData(strText, iStartPos, i, iType);

        iStartPos = i + 1;
        iType++;
      }

    }

    if (iStartPos < iLen) {

      SetData(strText, iStartPos, iLen, iType);
      iType++;

    }


    // Returns true whatever the text holds, even when no method was found.
    return true;
  }



}
