/*
 * Models an SDP m= media description together with the lines that can follow it (i=, c=, b=, k=,
 * a=), parses the m= line itself, and builds audio offers. Parse splits the line at spaces.
 * SetData stores piece 0 as the media type, piece 1 as the port or port/count, piece 2 as the
 * protocol, and every later piece as a format. The Set and Add methods attach the following lines,
 * creating their lists lazily, and toString writes the m= line and then each attached line in a
 * fixed order. Create and the two CreateWithSrtp factories fill in an audio media through
 * AddAudioCodec, then add a direction attribute and, for SRTP, crypto attributes that GetSrtpKey
 * and GetSrtpAlgorithm read back.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

/**
 * <p>
	składnia m=
 */
public class CSdpMedia {


  public String m_strMedia;

  /**
   * Stays -1 until set. SetData relies on it still being -1 to tell that no slash was found.
   */
  public int m_iPort = -1;

  /**
   * -1 means there is no port count. toString writes "/count" only when the value differs from -1.
   */
  public int m_iNumberOfPort=-1;

  public String m_strProtocol;

  /**
   * Format tokens in m= order. AddAudioCodec appends to this list without checking it, so the
   * factories create it first.
   */
  public Vector<String> m_clsFmtList;

  public String m_strTitle;

  public CSdpConnection m_clsConnection;

  public Vector<CSdpBandWidth> m_clsBandWidthList;

  public CSdpEncryptionKey m_clsEncryptionKey;

  public Vector<CSdpAttribute> m_clsAttributeList;


	/*********************************<Defined in javadoc of Object>******************************************************/
  
  public String toString()
  {
    
    StringBuffer clsBuffer = new StringBuffer();
    if(clsBuffer == null)
       return "";
    
    clsBuffer.append(m_strMedia);
    clsBuffer.append(' ');
    
	clsBuffer.append(m_iPort);
    
	if(m_iNumberOfPort!=-1)
	{
		clsBuffer.append('/');
		clsBuffer.append(m_iNumberOfPort);
	}

	clsBuffer.append(' ');    

    clsBuffer.append(m_strProtocol);
    
    if(m_clsFmtList!=null)
    {
      int i , iSize = m_clsFmtList.size();
      for(i=0;i<iSize;++i)
      {
        clsBuffer.append(' ');    
        clsBuffer.append( m_clsFmtList.get(i) );   
      }
    }
        
    // The m= line ends here with CRLF. The following lines go through CSdp.Append with their
    // letter, in the order i, c, b, k, a.
    clsBuffer.append("\r\n");
    
    if(m_strTitle != null)
      CSdp.Append(clsBuffer,'i',m_strTitle);
    
    if(m_clsConnection != null)
      CSdp.Append(clsBuffer,'c',m_clsConnection.toString());
    
    if(m_clsBandWidthList != null)
    {
      int i , iSize = m_clsBandWidthList.size();
      for(i=0;i<iSize;++i)
        CSdp.Append(clsBuffer,'b', m_clsBandWidthList.get(i).toString() );   
    }
    
    if(m_clsEncryptionKey != null)
      CSdp.Append(clsBuffer,'k',m_clsEncryptionKey.toString());
    
    if(m_clsAttributeList != null)
    {
      int i , iSize = m_clsAttributeList.size();
      for(i=0;i<iSize;++i)
        CSdp.Append(clsBuffer,'a', m_clsAttributeList.get(i).toString() );   
    }

    return clsBuffer.toString();
  }

	private void SetData(String strText,int iStartPos,int iEndPos,int iType)
	{
		
		switch(iType)
		{
			case 0:
				m_strMedia = strText.substring(iStartPos,iEndPos);
			break;

			// Example: "49170/2" sets the port to 49170 and the count to 2. "49170" has no slash,
			// so the loop finds nothing and the block below takes the whole piece as the port.
			case 1:
			{
				// port albo port/liczba portów
				int i;
				for( i=iStartPos; i<iEndPos; ++i)
				{
						
					if(strText.charAt(i)=='/')
					{
						m_iPort = Integer.parseInt(strText.substring(iStartPos,i));
						
						++i; // nie wliczaj tego pomijanego znaku

						m_iNumberOfPort = Integer.parseInt(strText.substring(i,iEndPos));   
						break;
					}
				}

				if(m_iPort==-1) 
					m_iPort = Integer.parseInt(strText.substring(iStartPos,iEndPos));   
			}
			break;

			case 2:
				m_strProtocol = strText.substring(iStartPos,iEndPos);
			break;
			
            // Pieces from index 3 on are formats. The list is created on first use, and duplicates
            // are kept.
            default:
            {
				if(m_clsFmtList== null)
                {

					m_clsFmtList = new Vector<String>();
					if(m_clsFmtList==null)
						break; 

                }

				m_clsFmtList.add(strText.substring(iStartPos,iEndPos));
            }
            break;
		}
	}

	/**
	 * Only spaces split the text, so "audio 49170 RTP/AVP 0 8" yields five pieces and returns
	 * true, while fewer than three pieces return false. A non-numeric port makes SetData throw
	 * NumberFormatException.
	 */
	public boolean Parse(String strText, int iStartPos)
	{
		int iLen = strText.length();
		int i; 
		int iType=0;
		
	    for(i=iStartPos;i<iLen;++i)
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
              
		return iType >= 3; 
	}



	public boolean SetTitle(String strTitle)
	{
		m_strTitle = strTitle;
		return true;
	}

	public boolean SetConnection(CSdpConnection clsConnection)
	{
		m_clsConnection=clsConnection;
		return true;
	}

	public boolean AddBandWidth(CSdpBandWidth clsBandWidth)
	{
		if(m_clsBandWidthList==null)
		{
			m_clsBandWidthList = new Vector<CSdpBandWidth>();
			if(m_clsBandWidthList==null)
				return false;
		}

		m_clsBandWidthList.add(clsBandWidth);

		return true;
	}

	public boolean SetEncryptionKey(CSdpEncryptionKey clsEncryptionKey)
	{
		m_clsEncryptionKey = clsEncryptionKey;
		return true;
	}

	/**
	 * Rejects null, whereas AddBandWidth stores whatever it is given.
	 */
	public boolean AddAttribute(CSdpAttribute clsAttribute)
	{
		if(clsAttribute==null)
			return false;

		if(m_clsAttributeList==null)
		{
			m_clsAttributeList = new Vector<CSdpAttribute>();
			if(m_clsAttributeList==null)
				return false;
		}

		m_clsAttributeList.add(clsAttribute);

		return true;
	}

	public String GetDirection()
	{
		return GetDirection(m_clsAttributeList);
	}

	/**
	 * Returns the key from the first crypto attribute whose value splits on spaces and colons into
	 * exactly four parts. For "1 SUITE inline:KEY" the parts are tag, suite, "inline" and key, so
	 * index 3 is the key. A value with extra parameters splits into more parts and is skipped.
	 */
	public String GetSrtpKey()
	{
		if(m_clsAttributeList==null)
			return null;

		CSdpAttribute clsAttribute;
		String[] arrValue;
                        
		int iSize = m_clsAttributeList.size(); 
		for(int i=0;i < iSize ;++i)
		{
			clsAttribute = m_clsAttributeList.get(i);

			if(clsAttribute.m_strValue==null)
				continue;

			if(clsAttribute.m_strName.equalsIgnoreCase("crypto"))
			{
				arrValue = clsAttribute.m_strValue.split("[ :]");
				if(arrValue.length!=4)
					continue;

				return arrValue[3];  
			}	
		}

		return null;
	}

	/**
	 * Uses the same search as GetSrtpKey but returns index 1, the suite that CreateWithSrtp writes
	 * after the tag.
	 */
	public String GetSrtpAlgorithm()
	{
		if(m_clsAttributeList==null)
			return null;

		CSdpAttribute clsAttribute;
		String[] arrValue;
         
		int iSize = m_clsAttributeList.size(); 
		for(int i=0;i < iSize ;++i)
		{
			clsAttribute = m_clsAttributeList.get(i);

			if(clsAttribute.m_strValue==null)
				continue;

			if(clsAttribute.m_strName.equalsIgnoreCase("crypto"))
			{
				arrValue = clsAttribute.m_strValue.split("[ :]");
				if(arrValue.length!=4)
					continue;

				return arrValue[1];  
			}	
		}

		return null;
	}


	/**
	 * Direction attributes carry no value, so entries that have one are skipped. Returns the first
	 * entry named sendrecv, sendonly, recvonly or inactive, with its case as stored. Returns null
	 * when there is none or the list is null.
	 */
	public static String GetDirection(Vector<CSdpAttribute> clsAttributeList)
	{
		if(clsAttributeList==null)
			return null;

		CSdpAttribute clsAttribute;

		int iSize = clsAttributeList.size(); 
		for(int i=0;i < iSize ;++i)
		{
			clsAttribute = clsAttributeList.get(i);

			if(clsAttribute.m_strValue!=null)
				continue;

			if(clsAttribute.m_strName.equalsIgnoreCase("sendrecv"))
				return clsAttribute.m_strName;  

			if(clsAttribute.m_strName.equalsIgnoreCase("sendonly"))
				return clsAttribute.m_strName;  

			if(clsAttribute.m_strName.equalsIgnoreCase("recvonly"))
				return clsAttribute.m_strName;  

			if(clsAttribute.m_strName.equalsIgnoreCase("inactive"))
				return clsAttribute.m_strName;  
					
		}

		return null;
	}


	/**
	 * Adds format tokens with matching rtpmap attributes to a media whose format list already
	 * exists. A null or empty array falls back to payload 0 alone. Otherwise 0, 8 and 18 are added
	 * in array order, other numbers are skipped, and a repeated number is added twice. For {8, 0}
	 * the formats become 8, 0, 101, 111.
	 */
	private static void AddAudioCodec( CSdpMedia clsMedia , int[] arrAudioCodec )
	{
		
		if ( arrAudioCodec==null || arrAudioCodec.length<=0 )
        {
			//
			// Default
			//

			// Ulaw

			clsMedia.m_clsFmtList.add("0");

			clsMedia.AddAttribute( CSdpAttribute.Create( 
				"rtpmap",
				"0 PCMU/8000") ); 
        }
		else
        {
			for ( int i=0; i<arrAudioCodec.length; ++i )
            {
				switch ( arrAudioCodec[i] )
                {
					case 0:
						// Ulaw

						clsMedia.m_clsFmtList.add("0");

						clsMedia.AddAttribute( CSdpAttribute.Create( 
							"rtpmap",
							"0 PCMU/8000") ); 

					break;

					case 8:
						// Alaw

						clsMedia.m_clsFmtList.add("8");

						clsMedia.AddAttribute( CSdpAttribute.Create( 
							"rtpmap",
							"8 PCMA/8000") ); 
					break;

					case 18:
						// G729

						clsMedia.m_clsFmtList.add("18");

						clsMedia.AddAttribute( CSdpAttribute.Create( 
							"rtpmap",
							"18 G729/8000") ); 
					break;
				}
            }
        }
		
			//  Event Data
			clsMedia.m_clsFmtList.add("101");

			// Payload 101 with its fmtp line, and then 111, are added after the codecs whatever
			// the array holds.
			clsMedia.AddAttribute( CSdpAttribute.Create( 
				"rtpmap",
				"101 telephone-event/8000") ); 

			clsMedia.AddAttribute( CSdpAttribute.Create( 
				"fmtp",
				"101 0-15") );

		clsMedia.m_clsFmtList.add("111");

		clsMedia.AddAttribute( CSdpAttribute.Create( 
			"rtpmap",
			"111 X-nt-inforeq/8000") ); 
	}

	/**
	 * Example: Create(4000, "sendrecv", new int[]{8}) gives "audio 4000 RTP/AVP 8 101 111" with
	 * rtpmap and fmtp attributes and a sendrecv attribute. A null direction adds no direction
	 * attribute.
	 */
	public static CSdpMedia Create( int iPort , String strDirection , int[] arrAudioCodec )
	{
		CSdpMedia clsMedia = new CSdpMedia();
		if(clsMedia==null)
			return null;

		clsMedia.m_strMedia="audio";

		clsMedia.m_iPort= iPort;

		clsMedia.m_strProtocol = "RTP/AVP";

		// Must exist before AddAudioCodec runs, because that method adds to the list directly.
		clsMedia.m_clsFmtList = new Vector<String>();

		
        // Codec

		AddAudioCodec( clsMedia, arrAudioCodec );

        if(strDirection!=null)
			clsMedia.AddAttribute( CSdpAttribute.Create( strDirection , null) ); 

		return clsMedia;
	}
	
	/**
	 * Works like Create but uses RTP/SAVP and adds one crypto attribute tagged 1, whose value "1
	 * algorithm inline:key" has the layout that GetSrtpKey and GetSrtpAlgorithm split.
	 */
	public static CSdpMedia CreateWithSrtp( 
		int iPort , 
		String strDirection , 
		int[] arrAudioCodec, 
		String strAlgorithm, 
		String strKey )
	{
		CSdpMedia clsMedia = new CSdpMedia();
		if(clsMedia==null)
			return null;

		clsMedia.m_strMedia="audio";

		clsMedia.m_iPort= iPort;

		clsMedia.m_strProtocol = "RTP/SAVP";

		clsMedia.m_clsFmtList = new Vector<String>();

		
        // Codec

		AddAudioCodec( clsMedia, arrAudioCodec );

        if(strDirection!=null)
			clsMedia.AddAttribute( CSdpAttribute.Create( strDirection , null) ); 

		
		StringBuffer clsCrypto = new StringBuffer();
		if(clsCrypto==null)
			return null;

		clsCrypto.append("1");
		clsCrypto.append(" ");
		clsCrypto.append(strAlgorithm);  
		clsCrypto.append(" inline:");   
		clsCrypto.append(strKey);  

		clsMedia.AddAttribute( CSdpAttribute.Create( "crypto" , clsCrypto.toString() ) ); 

		return clsMedia;
	}

	public static CSdpMedia CreateWithSrtp( 
		int iPort , 
		String strDirection , 
		int[] arrAudioCodec, 
		String[] arrAlgorithm, 
		String strKey )
	{
		CSdpMedia clsMedia = new CSdpMedia();
		if(clsMedia==null)
			return null;

		clsMedia.m_strMedia="audio";

		clsMedia.m_iPort= iPort;

		clsMedia.m_strProtocol = "RTP/SAVP";

		clsMedia.m_clsFmtList = new Vector<String>();

		
        // Codec

		AddAudioCodec( clsMedia, arrAudioCodec );

        if(strDirection!=null)
			clsMedia.AddAttribute( CSdpAttribute.Create( strDirection , null) ); 

		
		
		// Adds one crypto attribute per algorithm, tagged 1, 2 and so on in array order, all with
		// the same key. A null array throws NullPointerException here, and an empty one adds no
		// crypto attribute.
		for(int i=0,iAlgorithmCount=arrAlgorithm.length; i<iAlgorithmCount; ++i)
		{

			StringBuffer clsCrypto = new StringBuffer();
			if(clsCrypto==null)
				return null;

			clsCrypto.append(i+1);
			clsCrypto.append(" ");
			clsCrypto.append(arrAlgorithm[i]);  
			clsCrypto.append(" inline:");   
			clsCrypto.append(strKey);  

			clsMedia.AddAttribute( CSdpAttribute.Create( "crypto" , clsCrypto.toString() ) ); 
		}

		return clsMedia;
	}

}
