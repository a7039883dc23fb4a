package com.prinelio.sdpparser;

import java.util.Vector;

/**
 * One SDP body. Single-value fields keep the last matching line parsed; list fields stay null
 * until their first line arrives.
 */
public class CSdp
{
	public String		m_strVersion;		// v=
	public CSdpOrigin	m_clsOrigin;		// o=
	public String		m_strSessionName;	// s=
	public String		m_strSessionInformation; // i=
	public String		m_strUri;			// u=
	public Vector<String> m_clsEmailList;	// e=
	public Vector<String> m_clsPhoneList;	// p=
	public CSdpConnection m_clsConnection;	// c=
	public Vector<CSdpBandWidth> m_clsBandWidthList;// b=s
	public Vector<CSdpTime> m_clsTimeList;	// t=
	public String		m_strTimeZone;		// z=
	public CSdpEncryptionKey m_clsEncryptionKey;// k=
	public Vector<CSdpAttribute> m_clsAttributeList;// a=
	public Vector<CSdpMedia> m_clsMediaList;// m=

	/**
	 * Parser String to SDP
	 * @param strText
	 * @return
	 */
	public boolean Parse(String strText)
	{
		// Lines split on CRLF only, so a body using bare LF is seen as a single line typed by its
		// first letter.
		String[] arrLine = strText.split("\r\n");
		// Once an m= line is seen, later i=, c=, b=, k= and a= lines belong to that media, not the
		// session; clsTime likewise receives the r= lines after the latest t=.
		CSdpMedia clsMedia = null;
		CSdpTime clsTime = null;
		int iTotalLine = arrLine.length;
		// Fields and lists are not reset first: parsing into a used object adds to its lists, and
		// a false return leaves everything set by earlier lines. Call Clear to start over.
		for (int i = 0; i < iTotalLine; ++i)
		{
			// Shorter lines cannot hold a type letter and '='. The second character is never
			// checked, so substring(2) drops it whatever it is.
			if (arrLine[i].length() < 2)
			{
				continue;
			}
			switch (arrLine[i].charAt(0))
			{
			case 'v':// v=(protocol version)
				m_strVersion = arrLine[i].substring(2);
				break;
			case 'o':// o=(<username> <session id> <version> <network type> <address type> <address>)
				m_clsOrigin = new CSdpOrigin();
				if (m_clsOrigin == null)
				{
					return false;
				}
				if (!m_clsOrigin.Parse(arrLine[i], 2))
				{
					return false;
				}
				break;
			case 's':// s=(session name)
				m_strSessionName = arrLine[i].substring(2);
				break;
			case 'i':
				if (clsMedia == null)
				{
					m_strSessionInformation = arrLine[i].substring(2);
				}
				else
				{
					clsMedia.SetTitle(arrLine[i].substring(2));
				}
				break;
			case 'u':// u=(uri)
				m_strUri = arrLine[i].substring(2);
				break;
			case 'e':// e=(email-address)
				if (m_clsEmailList == null)
				{
					m_clsEmailList = new Vector<String>();
					if (m_clsEmailList == null)
					{
						return false;
					}
				}
				m_clsEmailList.add(arrLine[i].substring(2));
				break;
			case 'p':// p=(phone-address)
				if (m_clsPhoneList == null)
				{
					m_clsPhoneList = new Vector<String>();
					if (m_clsPhoneList == null)
					{
						return false;
					}
				}
				m_clsPhoneList.add(arrLine[i].substring(2));
				break;
			case 'c':// c=(<network type> <address type> <connection-address>)
				if (clsMedia == null)
				{
					m_clsConnection = new CSdpConnection();
					if (m_clsConnection == null)
					{
						return false;
					}
					if (!m_clsConnection.Parse(arrLine[i], 2))
					{
						return false;
					}
				}
				else
				{
					CSdpConnection clsConnection = new CSdpConnection();
					if (clsConnection == null)
					{
						return false;
					}
					if (!clsConnection.Parse(arrLine[i], 2))
					{
						return false;
					}
					clsMedia.SetConnection(clsConnection);
				}
				break;
			case 'b':// b=(<bwtype>:<bandwidth>)
				if (clsMedia == null)
				{
					if (m_clsBandWidthList == null)
					{
						m_clsBandWidthList = new Vector<CSdpBandWidth>();
						if (m_clsBandWidthList == null)
						{
							return false;
						}
					}
					CSdpBandWidth clsBandWidth = new CSdpBandWidth();
					if (clsBandWidth == null)
					{
						return false;
					}
					if (!clsBandWidth.Parse(arrLine[i], 2))
					{
						return false;
					}
					m_clsBandWidthList.add(clsBandWidth);
				}
				else
				{
					CSdpBandWidth clsBandWidth = new CSdpBandWidth();
					if (clsBandWidth == null)
					{
						return false;
					}
					if (!clsBandWidth.Parse(arrLine[i], 2))
					{
						return false;
					}
					clsMedia.AddBandWidth(clsBandWidth);
				}
				break;
			case 't':// t=(<start-time> <stop-time>)
				if (m_clsTimeList == null)
				{
					m_clsTimeList = new Vector<CSdpTime>();
					if (m_clsTimeList == null)
					{
						return false;
					}
				}
				clsTime = new CSdpTime();
				if (clsTime == null)
				{
					return false;
				}
				if (!clsTime.Parse(arrLine[i], 2))
				{
					return false;
				}
				m_clsTimeList.add(clsTime);
				break;
			case 'r':// r=(<repeat interval> <active duration> <offsets from start-time>)
				// An r= line before any t= line makes the whole parse fail.
				if (clsTime == null)
				{
					return false;
				}
				clsTime.AddRepeatTime(arrLine[i], 2);
				break;
			case 'z':// z=(<adjustment time> <offset> ...)
				m_strTimeZone = arrLine[i].substring(2);
				break;
			case 'k':// k=(<method>)
				// k=(<method>:<encryption key>)
				if (clsMedia == null)
				{
					m_clsEncryptionKey = new CSdpEncryptionKey();
					if (m_clsEncryptionKey == null)
					{
						return false;
					}
					if (!m_clsEncryptionKey.Parse(arrLine[i], 2))
					{
						return false;
					}
				}
				else
				{
					CSdpEncryptionKey clsEncryptionKey = new CSdpEncryptionKey();
					if (clsEncryptionKey == null)
					{
						return false;
					}
					if (!clsEncryptionKey.Parse(arrLine[i], 2))
					{
						return false;
					}
					clsMedia.SetEncryptionKey(clsEncryptionKey);
				}
				break;
			case 'a':// a=flag or a=<attribute>:<value>
				if (clsMedia == null)
				{
					if (m_clsAttributeList == null)
					{
						m_clsAttributeList = new Vector<CSdpAttribute>();
						if (m_clsAttributeList == null)
						{
							return false;
						}
					}
					CSdpAttribute clsAttribute = new CSdpAttribute();
					if (clsAttribute == null)
					{
						return false;
					}
					if (!clsAttribute.Parse(arrLine[i], 2))
					{
						return false;
					}
					m_clsAttributeList.add(clsAttribute);
				}
				else
				{
					CSdpAttribute clsAttribute = new CSdpAttribute();
					if (clsAttribute == null)
					{
						return false;
					}
					if (!clsAttribute.Parse(arrLine[i], 2))
					{
						return false;
					}
					clsMedia.AddAttribute(clsAttribute);
				}
				break;
			case 'm':// m=(<media> <port>/<number of ports> <transport> <fmt list>)
				if (m_clsMediaList == null)
				{
					m_clsMediaList = new Vector<CSdpMedia>();
					if (m_clsMediaList == null)
					{
						return false;
					}
				}
				clsMedia = new CSdpMedia();
				if (clsMedia == null)
				{
					return false;
				}
				if (!clsMedia.Parse(arrLine[i], 2))
				{
					return false;
				}
				m_clsMediaList.add(clsMedia);
				break;
			// Unknown type letters are ignored, not rejected.
			default:
				break;
			}
		}
		return true;
	}
	/**
	 * Writes one terminated line: ('v', "0") gives "v=0\r\n".
	 */
	public static void Append(StringBuffer clsBuffer, char cName, String strValue)
	{
		// cName=strValue\r\n
		clsBuffer.append(cName);
		clsBuffer.append('=');
		clsBuffer.append(strValue);
		clsBuffer.append("\r\n");
	}

	/**
	 * Adds no CRLF, so the next field follows on the same line unless strValue already ends with
	 * one.
	 */
	public static void AppendNoNewLine(StringBuffer clsBuffer, char cName, String strValue)
	{
		// cName=strValue
		clsBuffer.append(cName);
		clsBuffer.append('=');
		clsBuffer.append(strValue);
	}

	private static void Append(StringBuffer clsBuffer, char cName, Vector<String> clsList)
	{
		// cName=strValue\r\n
		int iSize = clsList.size();
		for (int i = 0; i < iSize; ++i)
		{
			clsBuffer.append(cName);
			clsBuffer.append('=');
			clsBuffer.append(clsList.get(i));
			clsBuffer.append("\r\n");
		}
	}
	/*
	 * v= o= s= i= u= e= p= c= b= t= z= k= a= m=
	 */
	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();
		if (clsBuffer == null)
		{
			return "";
		}
		// Fields are written in the fixed order above, not the order they were parsed; null fields
		// and lists are skipped, so after Clear the result is empty.
		if (m_strVersion != null)
		{
			Append(clsBuffer, 'v', m_strVersion);
		}
		if (m_clsOrigin != null)
		{
			Append(clsBuffer, 'o', m_clsOrigin.toString());
		}
		if (m_strSessionName != null)
		{
			Append(clsBuffer, 's', m_strSessionName);
		}
		if (m_strSessionInformation != null)
		{
			Append(clsBuffer, 'i', m_strSessionInformation);
		}
		if (m_strUri != null)
		{
			Append(clsBuffer, 'u', m_strUri);
		}
		if (m_clsEmailList != null)
		{
			Append(clsBuffer, 'e', m_clsEmailList);
		}
		if (m_clsPhoneList != null)
		{
			Append(clsBuffer, 'p', m_clsPhoneList);
		}
		if (m_clsConnection != null)
		{
			Append(clsBuffer, 'c', m_clsConnection.toString());
		}
		if (m_clsBandWidthList != null)
		{
			int iSize = m_clsBandWidthList.size();
			for (int i = 0; i < iSize; ++i)
			{
				Append(clsBuffer, 'b', m_clsBandWidthList.get(i).toString());
			}
		}
		if (m_clsTimeList != null)
		{
			int iSize = m_clsTimeList.size();
			for (int i = 0; i < iSize; ++i)
			{
				AppendNoNewLine(clsBuffer, 't', m_clsTimeList.get(i).toString());
			}
		}
		if (m_strTimeZone != null)
		{
			Append(clsBuffer, 'z', m_strTimeZone);
		}
		if (m_clsEncryptionKey != null)
		{
			Append(clsBuffer, 'k', m_clsEncryptionKey.toString());
		}
		if (m_clsAttributeList != null)
		{
			int iSize = m_clsAttributeList.size();
			for (int i = 0; i < iSize; ++i)
			{
				Append(clsBuffer, 'a', m_clsAttributeList.get(i).toString());
			}
		}
		if (m_clsMediaList != null)
		{
			int iSize = m_clsMediaList.size();
			for (int i = 0; i < iSize; ++i)
			{
				AppendNoNewLine(clsBuffer, 'm', m_clsMediaList.get(i).toString());
			}
		}
		return clsBuffer.toString();
	}

	/**
	 * Get SDP IP
	 * @return String : IP
	 */
	public String GetIp()
	{
		// Reads only the session-level c= line; a connection given under an m= line is not
		// consulted.
		if (m_clsConnection != null && m_clsConnection.m_strAddr != null)
		{
			return m_clsConnection.m_strAddr;
		}
		return null;
	}

	/**
	 * Get SDP port
	 * @param strMediaName String : MediaName("audio" or "video"
	 * @return int : port
	 */
	public int GetPort(String strMediaName)
	{
		// Names match case-sensitively and the first matching media wins; -1 means no media list
		// or no match.
		if (m_clsMediaList != null)
		{
			int iSize = m_clsMediaList.size();
			for (int i = 0; i < iSize; ++i)
			{
				CSdpMedia clsMedia = m_clsMediaList.get(i);
				if (clsMedia.m_strMedia.equals(strMediaName))
				{
					return clsMedia.m_iPort;
				}
			}
		}
		return -1;
	}

	/**
	 * Get the call side attribute ("sendonly", "recvonly", "sendrecv", "inactive")
	 * @param strMediaName String : MediaName("audio" or "video"
	 * @return String
	 */
	public String GetDirection(String strMediaName)
	{
		// A direction on the first media with this name wins. Otherwise, or when no media matches,
		// session-level a= lines decide, and m_clsAttributeList may be null here.
		if (m_clsMediaList != null)
		{
			int iSize = m_clsMediaList.size();
			for (int i = 0; i < iSize; ++i)
			{
				CSdpMedia clsMedia = m_clsMediaList.get(i);
				if (clsMedia.m_strMedia.equals(strMediaName))
				{
					String strDirection = clsMedia.GetDirection();
					if (strDirection != null)
					{
						return strDirection;
					}
					break;
				}
			}
			return CSdpMedia.GetDirection(m_clsAttributeList);
		}
		else
		{
			return CSdpMedia.GetDirection(m_clsAttributeList);
		}
	}

	/**
	 * Get SDP SRTP key or crypto
	 * @param strMediaName String  MediaName("audio" or "video"
	 * @return SRTP key String or crypto String(key_params)
	 */
	public String GetSrtpKey(String strMediaName)
	{
		// Only the first media with this name is asked, even if it has no key. In the SDP built by
		// the String[] CreateWithSrtp, the SRTP media is added before the plain one.
		if (m_clsMediaList != null)
		{
			int iSize = m_clsMediaList.size();
			for (int i = 0; i < iSize; ++i)
			{
				CSdpMedia clsMedia = m_clsMediaList.get(i);
				if (clsMedia.m_strMedia.equals(strMediaName))
				{
					return clsMedia.GetSrtpKey();
				}
			}
		}
		return null;
	}

	/**
	 * Get SRTP algorithm
	 * @param strMediaName String : MediaName("audio" or "video"
	 * @return SRTP algorithm String
	 */
	public String GetSrtpAlgorithm(String strMediaName)
	{
		if (m_clsMediaList != null)
		{
			int iSize = m_clsMediaList.size();
			for (int i = 0; i < iSize; ++i)
			{
				CSdpMedia clsMedia = m_clsMediaList.get(i);
				if (clsMedia.m_strMedia.equals(strMediaName))
				{
					return clsMedia.GetSrtpAlgorithm();
				}
			}
		}
		return null;
	}

	/**
	 * Clear
	 */
	public void Clear()
	{
		m_strVersion = null;
		m_strSessionName = null;
		m_strSessionInformation = null;
		m_strUri = null;
		m_strTimeZone = null;
		m_clsOrigin = null;
		m_clsConnection = null;
		m_clsEncryptionKey = null;

		m_clsEmailList = null;
		m_clsPhoneList = null;
		m_clsBandWidthList = null;
		m_clsTimeList = null;
		m_clsAttributeList = null;
		m_clsMediaList = null;
	}

	/**
	 * Create SDP without SRTP
	 * @param strIp String : IPv4 String
	 * @param iPort int : port
	 * @param strDirection String : Call side attribute ("sendonly", "recvonly", "sendrecv", "inactive")
	 * @param arrAudioCodec int[] : Audio codec numbers
	 * @return CSdp
	 */
	public static CSdp Create(String strIp, int iPort, String strDirection, int[] arrAudioCodec)
	{
		// Builds a fixed session: v=0, s=prinelio, t=0 0, strIp for both o= and c=, and a single m=
		// line for iPort.
		CSdp clsSdp = new CSdp();
		if (clsSdp == null)
		{
			return null;
		}

		// v=
		clsSdp.m_strVersion = "0";

		// o=
		clsSdp.m_clsOrigin = CSdpOrigin.Create(strIp);

		// s=
		clsSdp.m_strSessionName = "prinelio";

		// c=
		clsSdp.m_clsConnection = CSdpConnection.Create(strIp);

		// t=
		CSdpTime clsTime = CSdpTime.Create("0", "0");
		clsSdp.m_clsTimeList = new Vector<CSdpTime>();
		if (clsSdp.m_clsTimeList == null)
		{
			return null;
		}
		clsSdp.m_clsTimeList.add(clsTime);

		// m=
		CSdpMedia clsMedia = CSdpMedia.Create(iPort, strDirection, arrAudioCodec);
		clsSdp.m_clsMediaList = new Vector<CSdpMedia>();
		clsSdp.m_clsMediaList.add(clsMedia);

		return clsSdp;
	}

	/**
	 * Create SDP with SRTP
	 * @param strIp String : IPv4 String
	 * @param iPort int : port
	 * @param strDirection String : Call side attribute ("sendonly", "recvonly", "sendrecv", "inactive")
	 * @param arrAudioCodec int[] : Audio codec numbers
	 * @param strAlgorithm String : Use algorithm
	 * @param strKey String : SRTP Key
	 * @return CSdp
	 */
	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrAudioCodec, String strAlgorithm, String strKey)
	{
		CSdp clsSdp = new CSdp();
		if (clsSdp == null)
		{
			return null;
		}
		//v=0 (protocol version)
		clsSdp.m_strVersion = "0";

		//o=
		clsSdp.m_clsOrigin = CSdpOrigin.Create(strIp);

		//s=
		clsSdp.m_strSessionName = "prinelio";

		//c=
		clsSdp.m_clsConnection = CSdpConnection.Create(strIp);

		//t=0 0
		CSdpTime clsTime = CSdpTime.Create("0", "0");
		clsSdp.m_clsTimeList = new Vector<CSdpTime>();
		if (clsSdp.m_clsTimeList == null)
		{
			return null;
		}
		clsSdp.m_clsTimeList.add(clsTime);

		//m= (with SRTP)
		CSdpMedia clsMedia = CSdpMedia.CreateWithSrtp(iPort, strDirection, arrAudioCodec, strAlgorithm, strKey);
		clsSdp.m_clsMediaList = new Vector<CSdpMedia>();
		clsSdp.m_clsMediaList.add(clsMedia);
		return clsSdp;
	}


	/**
	 * Gives two m= lines on the same port: the SRTP one first, then one without SRTP from the same
	 * codecs and direction.
	 */
	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrAudioCodec, String[] arrAlgorithm, String strKey)
	{
		CSdp clsSdp = new CSdp();
		if (clsSdp == null)
		{
			return null;
		}
		//v=0 (protocol version)
		clsSdp.m_strVersion = "0";

		//o=
		clsSdp.m_clsOrigin = CSdpOrigin.Create(strIp);

		//s=
		clsSdp.m_strSessionName = "prinelio";

		//c=
		clsSdp.m_clsConnection = CSdpConnection.Create(strIp);

		//t=0 0
		CSdpTime clsTime = CSdpTime.Create("0", "0");
		clsSdp.m_clsTimeList = new Vector<CSdpTime>();
		if (clsSdp.m_clsTimeList == null)
		{
			return null;
		}
		clsSdp.m_clsTimeList.add(clsTime);

		//m= (with SRTP)
		CSdpMedia clsMedia = CSdpMedia.CreateWithSrtp(iPort, strDirection, arrAudioCodec, arrAlgorithm, strKey);
		clsSdp.m_clsMediaList = new Vector<CSdpMedia>();
		clsSdp.m_clsMediaList.add(clsMedia);

		//m= (without SRTP, same port)
		clsMedia = CSdpMedia.Create(iPort, strDirection, arrAudioCodec);
		clsSdp.m_clsMediaList.add(clsMedia);

		return clsSdp;
	}
}
