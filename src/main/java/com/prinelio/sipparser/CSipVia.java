/*
 * Parses and writes one Via header value. Parse reads the sent-protocol token and splits it at its
 * last '/', then the host with an optional bracketed part and a digit-only port, then the ';'
 * parameters through CSipUtility.ParameterListParse. Parsing stops before a ',', so a caller can
 * go on to the next value from the consumed count. Create builds an outgoing Via with a branch and
 * an rport parameter, and SelectPramemter reads a parameter back by name.
 */
package com.prinelio.sipparser;

import java.util.Random;
import java.util.Vector;

/**
 * One Via value: "SIP/2.0/UDP host:port;branch=z9hG4bK...;rport".
 */
public class CSipVia
{
	public String					m_strProtocol;		// SIP/2.0
	public String					m_strTransport;		// UDP, TCP, TLS
	public String					m_strHost;
	public int						m_iPort;			// 0 or less: no port
	public Vector <CSipParameter>	m_clsParamList;

	public CSipVia()
	{
	}

	/**
	 * Parses one Via value from iStartPos and returns the characters consumed, or -1. It stops
	 * before a ',' that starts the next value.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen, iPos;
		char  cChar;

		iLen = strText.length();
		// Leading blanks are skipped but counted in the result.
		for (i = iStartPos; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);

		/*
		 * get "SIP/2.0/transport"
		 */
		iPos = i;
		for (; i < iLen && strText.charAt(i) != ' ' && strText.charAt(i) != '\t'; i++);
		String strSentProtocol = strText.substring(iPos, i);
		// Splitting at the last '/' turns "SIP/2.0/UDP" into "SIP/2.0" and "UDP"; a token with no
		// '/' or one beginning with '/' fails.
		iPos = strSentProtocol.lastIndexOf('/');
		if (iPos <= 0) return -1;
		m_strProtocol  = strSentProtocol.substring(0, iPos).trim();
		m_strTransport = strSentProtocol.substring(iPos + 1).trim();
		if (m_strTransport.length() == 0) return -1;

		/*
		 * get host and port
		 */
		for (; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);
		int iHostStart = i;
		if (i < iLen && strText.charAt(i) == '[')
		{
			iPos = strText.indexOf(']', i);
			if (iPos == -1) return -1;
			i = iPos + 1;
		}
		for (; i < iLen; i++)
		{
			cChar = strText.charAt(i);
			// The host ends at a port colon, a parameter, the next Via value or a blank.
			if (cChar == ':' || cChar == ';' || cChar == ',' || cChar == ' ' || cChar == '\t') break;
		}
		m_strHost = strText.substring(iHostStart, i);
		if (m_strHost.length() == 0) return -1;

		if (i < iLen && strText.charAt(i) == ':')
		{
			iPos = ++i;
			// Only digits are taken, so "host:;branch=x" leaves an empty string and fails the
			// parse.
			for (; i < iLen && Character.isDigit(strText.charAt(i)); i++);
			try
			{
				m_iPort = Integer.parseInt(strText.substring(iPos, i));
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}

		/*
		 * get parameter linked list
		 */
		if (m_clsParamList == null) m_clsParamList = new Vector <CSipParameter>();
		// Blanks and ';' are skipped and ',' is left unconsumed, so the count returned below ends
		// just before the next Via value.
		i = CSipUtility.ParameterListParse(m_clsParamList, strText, i, ';', ',');
		if (i == -1) return -1;

		return i - iStartPos;
	}

	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();

		clsBuffer.append(m_strProtocol == null ? "SIP/2.0" : m_strProtocol);
		clsBuffer.append('/');
		clsBuffer.append(m_strTransport);
		clsBuffer.append(' ');
		clsBuffer.append(m_strHost);
		// A port of 0 or less is left out, as after Create with iPort 0.
		if (m_iPort > 0)
		{
			clsBuffer.append(':');
			clsBuffer.append(m_iPort);
		}

		if (m_clsParamList != null)
		{
			for (int i = 0; i < m_clsParamList.size(); i++)
			{
				clsBuffer.append(';');
				clsBuffer.append(m_clsParamList.get(i).toString());
			}
		}

		return clsBuffer.toString();
	}

	public String SelectPramemter(String strName)
	{
		return CSipUtility.ParameterSearch(m_clsParamList, strName);
	}

	private boolean AddParameter(String strName, String strValue)
	{
		if (m_clsParamList == null) m_clsParamList = new Vector <CSipParameter>();

		return CSipUtility.ParameterAdd(m_clsParamList, strName, strValue);
	}

	/**
	 * Creates a Via with a new "z9hG4bK" branch and an rport flag.
	 */
	public static CSipVia Create(String strTransport, String strHost, int iPort)
	{
		// Random.nextInt can be negative and Integer.toHexString writes it as unsigned, so -1 adds
		// "ffffffff"; the millisecond time ahead of it sets branches made at different moments
		// apart.
		return Create(strTransport, strHost, iPort, "z9hG4bK" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new Random().nextInt()));
	}

	/**
	 * strBranch is the whole branch value, "z9hG4bK" included.
	 */
	public static CSipVia Create(String strTransport, String strHost, int iPort, String strBranch)
	{
		if (strTransport == null || strHost == null) return null;

		CSipVia clsVia = new CSipVia();
		clsVia.m_strProtocol  = "SIP/2.0";
		clsVia.m_strTransport = strTransport;
		clsVia.m_strHost      = strHost;
		clsVia.m_iPort        = iPort;

		// rport is stored with a null value, as a parameter that carries no value.
		if (!clsVia.AddParameter("branch", strBranch)) return null;
		if (!clsVia.AddParameter("rport", null)) return null;

		return clsVia;
	}
}
