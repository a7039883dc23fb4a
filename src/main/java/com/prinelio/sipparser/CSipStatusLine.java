/*
 * Reads and writes the first line of a SIP response, such as "SIP/2.0 486 Busy Here". Parse cuts
 * the line at the first CR, checks the "SIP/" prefix and a three-digit code of at least 100, and
 * fills the three public fields; Create(String) wraps it and returns null on failure. Create(int)
 * and toString fall back to GetReasonPhrase, which maps listed codes to their phrase and any other
 * code to a phrase for its hundred.
 */
package com.prinelio.sipparser;

/**
 * A status line, "SIP/2.0 200 OK", and the table of reason phrases.
 */
public class CSipStatusLine
{
	/**
	 * Version token as read, such as "SIP/2.0"; toString writes "SIP/2.0" when it is null.
	 */
	public String		m_strSipVersion;
	public int			m_iStatusCode;
	/**
	 * Parse sets this to an empty string when the line has no reason text; only null makes
	 * toString look up the table.
	 */
	public String		m_strReasonPhrase;

	public CSipStatusLine()
	{
	}

	/**
	 * Parses "SIP/2.0 code reason" and returns the characters consumed up to the CR or the end,
	 * or -1.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   iLen = strText.length(), iEnd, iPos;

		// Only CR ends the line; without one the line runs to the end of strText.
		iEnd = strText.indexOf('\r', iStartPos);
		if (iEnd == -1) iEnd = iLen;
		String strLine = strText.substring(iStartPos, iEnd);

		iPos = strLine.indexOf(' ');
		// Rejects a line with no space, a line that starts with a space, and any line not starting
		// with "SIP/".
		if (iPos <= 0 || !strLine.startsWith("SIP/")) return -1;
		m_strSipVersion = strLine.substring(0, iPos);

		// Trimming lets several blanks stand between the version and the code.
		String strRest = strLine.substring(iPos + 1).trim();
		iPos = strRest.indexOf(' ');
		String strCode = (iPos == -1) ? strRest : strRest.substring(0, iPos);
		// The code must be exactly three characters: "1000" fails here, while "+12" or "-12" parse
		// but then fail the check against 100.
		if (strCode.length() != 3) return -1;
		try
		{
			m_iStatusCode = Integer.parseInt(strCode);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		if (m_iStatusCode < 100) return -1;
		m_strReasonPhrase = (iPos == -1) ? "" : strRest.substring(iPos + 1).trim();

		// Counts up to but not including the CR: "SIP/2.0 180 Ringing\r\n" parsed from 0 gives 19.
		return iEnd - iStartPos;
	}

	public String toString()
	{
		// A parsed line without reason text holds an empty phrase, so this writes a trailing
		// space, as in "SIP/2.0 200 ".
		return (m_strSipVersion == null ? "SIP/2.0" : m_strSipVersion) + " " + m_iStatusCode + " " + (m_strReasonPhrase == null ? GetReasonPhrase(m_iStatusCode) : m_strReasonPhrase);
	}

	public static CSipStatusLine Create(int iStatusCode)
	{
		CSipStatusLine clsStatusLine = new CSipStatusLine();
		clsStatusLine.m_strSipVersion   = "SIP/2.0";
		clsStatusLine.m_iStatusCode     = iStatusCode;
		clsStatusLine.m_strReasonPhrase = GetReasonPhrase(iStatusCode);

		return clsStatusLine;
	}

	/**
	 * Returns null when strText does not start with a status line.
	 */
	public static CSipStatusLine Create(String strText)
	{
		// Leading blanks are trimmed before parsing at 0, and the consumed count is only tested
		// for -1, so text after the first line is ignored.
		if (strText == null) return null;

		CSipStatusLine clsStatusLine = new CSipStatusLine();
		if (clsStatusLine.Parse(strText.trim(), 0) == -1) return null;

		return clsStatusLine;
	}

	/**
	 * The RFC 3261 reason phrase of a status code. Unknown codes get the phrase of their class.
	 */
	public static String GetReasonPhrase(int iStatusCode)
	{
		switch (iStatusCode)
		{
		case 100: return "Trying";
		case 180: return "Ringing";
		case 181: return "Call Is Being Forwarded";
		case 182: return "Queued";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 202: return "Accepted";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 305: return "Use Proxy";
		case 380: return "Alternative Service";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 410: return "Gone";
		case 413: return "Request Entity Too Large";
		case 414: return "Request-URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Unsupported URI Scheme";
		case 420: return "Bad Extension";
		case 421: return "Extension Required";
		case 423: return "Interval Too Brief";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 482: return "Loop Detected";
		case 483: return "Too Many Hops";
		case 484: return "Address Incomplete";
		case 485: return "Ambiguous";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 489: return "Bad Event";
		case 491: return "Request Pending";
		case 493: return "Undecipherable";
		case 500: return "Server Internal Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Server Time-out";
		case 505: return "Version Not Supported";
		case 513: return "Message Too Large";
		case 600: return "Busy Everywhere";
		case 603: return "Decline";
		case 604: return "Does Not Exist Anywhere";
		case 606: return "Not Acceptable";
		}

		// Codes not listed fall to the phrase of their hundred: 299 gives "OK", 499 "Client
		// Error", and anything from 600 up, such as 700, "Global Failure"; codes below 200,
		// negatives included, give "Trying".
		if (iStatusCode < 200) return "Trying";
		if (iStatusCode < 300) return "OK";
		if (iStatusCode < 400) return "Redirection";
		if (iStatusCode < 500) return "Client Error";
		if (iStatusCode < 600) return "Server Error";
		return "Global Failure";
	}
}
