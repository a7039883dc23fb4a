/*
 * Holds a SIP URI in public fields and converts it to and from text. Parse trims surrounding
 * blanks, then takes the scheme up to the first ':', the user up to the last '@' before any ';' or
 * '?', the host with an optional bracketed part, and the port, then the ';' parameters and the '?'
 * headers. toString writes the same parts back in that order. The Add and Select methods keep the
 * two parameter lists through CSipUtility, creating a list on first use.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/**
 * A SIP URI: scheme, user, host, port, URI parameters and header parameters,
 * written "sip:user@host:port;name=value?name=value".
 */
public class CSipUri
{
	public String					m_strProtocol;				// sip, sips, tel
	public String					m_strUser;
	public String					m_strHost;
	public int						m_iPort;					// 0 or less: no port
	/**
	 * Null until the first parameter is parsed or added; toString writes each one as ";" plus its
	 * text, in insertion order.
	 */
	public Vector <CSipParameter>	m_clsUriParameterList;
	/**
	 * Parameters from the part after '?'; toString writes the first with '?' and the rest with
	 * '&'.
	 */
	public Vector <CSipParameter>	m_clsHeaderParameterList;

	public CSipUri()
	{
	}

	/**
	 * Parses "scheme:[user@]host[:port][;params][?headers]" from iStartPos to the end of strText
	 * and returns the characters consumed, or -1. A trailing ';' is accepted.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen, iPos;
		char  cChar;

		iLen = strText.length();
		while (iLen > iStartPos && (strText.charAt(iLen - 1) == ' ' || strText.charAt(iLen - 1) == '\t')) iLen--;
		// Skips leading blanks; trailing blanks were already cut from iLen, so the result counts
		// the leading ones but not the trailing ones.
		for (i = iStartPos; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);

		/*
		 * get scheme
		 */
		iPos = strText.indexOf(':', i);
		// An empty scheme, as in ":host", fails, and so does a ':' found only in the trimmed tail.
		if (iPos <= i || iPos >= iLen) return -1;
		m_strProtocol = strText.substring(i, iPos);
		i = iPos + 1;

		/*
		 * get user: the text before an '@' that comes before any ';' or '?'
		 */
		int iEnd;
		for (iEnd = i; iEnd < iLen && strText.charAt(iEnd) != ';' && strText.charAt(iEnd) != '?'; iEnd++);
		// Searching back from iEnd - 1 means an '@' inside parameters or headers never marks a
		// user, and the user runs to the last '@' before them; the iPos >= i test ignores an '@'
		// found before the scheme's end.
		iPos = strText.lastIndexOf('@', iEnd - 1);
		if (iPos >= i)
		{
			m_strUser = strText.substring(i, iPos);
			i = iPos + 1;
		}

		/*
		 * get host and port
		 */
		int iHostStart = i;
		// Brackets let a host keep its colons: in "sip:[::1]:5060" the port search starts after
		// ']'.
		if (i < iEnd && strText.charAt(i) == '[')
		{
			iPos = strText.indexOf(']', i);
			if (iPos == -1 || iPos >= iEnd) return -1;
			i = iPos + 1;
		}
		for (; i < iEnd && strText.charAt(i) != ':'; i++);
		m_strHost = strText.substring(iHostStart, i);
		if (m_strHost.length() == 0) return -1;

		if (i < iEnd)
		{
			try
			{
				// The text between ':' and the first ';' or '?' must be a number, so "sip:host:"
				// fails; no range is checked, and toString writes the port only when it is above
				// 0.
				m_iPort = Integer.parseInt(strText.substring(i + 1, iEnd).trim());
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
		i = iEnd;

		/*
		 * get uri parameter list
		 */
		while (i < iLen)
		{
			cChar = strText.charAt(i);
			// Blanks and extra ';' are skipped, so "sip:host;" parses with no parameter.
			if (cChar == ';' || cChar == ' ' || cChar == '\t')
			{
				i++;
			}
			else if (cChar == '?')
			{
				break;
			}
			else
			{
				if (m_clsUriParameterList == null) m_clsUriParameterList = new Vector <CSipParameter>();

				CSipParameter clsParam = new CSipParameter();
				for (iPos = i; iPos < iLen && strText.charAt(iPos) != ';' && strText.charAt(iPos) != '?'; iPos++);
				// Each parameter is parsed alone from its own substring, and a result of 0 or -1
				// fails the whole URI.
				if (clsParam.Parse(strText.substring(i, iPos), 0) <= 0) return -1;
				m_clsUriParameterList.add(clsParam);
				i = iPos;
			}
		}

		/*
		 * get header parameter list: "?name=value&name=value"
		 */
		if (i < iLen)
		{
			i++;
			while (i < iLen)
			{
				for (iPos = i; iPos < iLen && strText.charAt(iPos) != '&'; iPos++);
				// Empty segments, as in "a=1&&b=2", add nothing; a segment without '=' is kept
				// with a null value.
				if (iPos > i)
				{
					String strHeader = strText.substring(i, iPos);
					int iEqual = strHeader.indexOf('=');

					if (iEqual == -1) AddHeaderParameter(strHeader, null);
					else AddHeaderParameter(strHeader.substring(0, iEqual), strHeader.substring(iEqual + 1));
				}
				i = iPos + 1;
			}
			i = iLen;
		}

		// The count runs to the trimmed end: "sip:1000@host:5060;transport=tcp" from 0 consumes
		// all 32 characters, with user "1000", host "host", port 5060 and one URI parameter.
		return i - iStartPos;
	}

	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();

		if (m_strProtocol != null)
		{
			clsBuffer.append(m_strProtocol);
			clsBuffer.append(':');
		}
		// An empty user is left out like a null one, so no lone '@' is written.
		if (m_strUser != null && m_strUser.length() > 0)
		{
			clsBuffer.append(m_strUser);
			clsBuffer.append('@');
		}
		if (m_strHost != null) clsBuffer.append(m_strHost);
		if (m_iPort > 0)
		{
			clsBuffer.append(':');
			clsBuffer.append(m_iPort);
		}

		if (m_clsUriParameterList != null)
		{
			for (int i = 0; i < m_clsUriParameterList.size(); i++)
			{
				clsBuffer.append(';');
				clsBuffer.append(m_clsUriParameterList.get(i).toString());
			}
		}

		if (m_clsHeaderParameterList != null)
		{
			for (int i = 0; i < m_clsHeaderParameterList.size(); i++)
			{
				clsBuffer.append(i == 0 ? '?' : '&');
				clsBuffer.append(m_clsHeaderParameterList.get(i).toString());
			}
		}

		return clsBuffer.toString();
	}

	public boolean AddUriParameter(String strName, String strValue)
	{
		if (m_clsUriParameterList == null) m_clsUriParameterList = new Vector <CSipParameter>();

		return CSipUtility.ParameterAdd(m_clsUriParameterList, strName, strValue);
	}

	/**
	 * Name matching ignores case and the first match wins; a parameter stored with a null value
	 * also gives null, like a missing one.
	 */
	public String SelectUriPramemter(String strName)
	{
		return CSipUtility.ParameterSearch(m_clsUriParameterList, strName);
	}

	/**
	 * The value is written as given, so it must already be escaped.
	 */
	public boolean AddHeaderParameter(String strName, String strValue)
	{
		if (m_clsHeaderParameterList == null) m_clsHeaderParameterList = new Vector <CSipParameter>();

		return CSipUtility.ParameterAdd(m_clsHeaderParameterList, strName, strValue);
	}

	public static CSipUri Create(String strProtocol, String strHost)
	{
		return Create(strProtocol, null, strHost);
	}

	public static CSipUri Create(String strProtocol, String strUser, String strHost)
	{
		// The port stays 0, so toString writes none until m_iPort is set.
		if (strProtocol == null || strHost == null) return null;

		CSipUri clsUri = new CSipUri();
		clsUri.m_strProtocol = strProtocol;
		clsUri.m_strUser     = strUser;
		clsUri.m_strHost     = strHost;

		return clsUri;
	}
}
