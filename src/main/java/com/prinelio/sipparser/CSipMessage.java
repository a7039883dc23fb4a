/*
 * Models one SIP message and converts it to and from wire text. Parse skips leading empty lines
 * and reads the start line through ParseStartLine. It sends each header line to ParseHeader, which
 * fills a typed field or list or keeps the header in m_clsHeader, and then checks the body against
 * Content-Length. toString writes the fields back in a fixed header order with Content-Length
 * last. CreateResponse builds a reply by copying this message's headers through their text form.
 * Parse adds to lists that already exist, so each received message needs a fresh object.
 */
package com.prinelio.sipparser;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One SIP request or response: the start line, the headers the stack reads, the other headers
 * in order, and the body. Parse reads the text received from the network and toString writes
 * the text that is sent.
 */
public class CSipMessage
{
	public String					m_strSipMethod;				// request method, null for a response
	public String					m_strSipVersion;
	public CSipUri					m_clsReqUri;
	public int						m_iStatusCode;				// response code, 0 for a request
	public String					m_strReasonPhrase;

	/**
	 * One entry per Via value, in the order received; a line with several comma-separated values
	 * adds several entries.
	 */
	public Vector <CSipVia>			m_clsViaList;
	public CSipFrom					m_clsFrom;
	public CSipFrom					m_clsTo;
	public CSipCallId				m_clsCallId;
	public CSipCSeq					m_clsCSeq;
	/**
	 * Contact and Route lines add to these lists, so repeated lines accumulate.
	 */
	public Vector <CSipFrom>		m_clsContactList;
	public Vector <CSipFrom>		m_clsRouteList;
	public CSipContentType			m_clsContentType;
	/**
	 * After Parse this is the header's value, or the body's character count when the header was
	 * absent. toString writes it as set and never measures m_strBody.
	 */
	public int						m_iContentLength;
	public int						m_iExpires		= -1;		// -1: no Expires header
	public int						m_iMaxForwards	= -1;		// -1: no Max-Forwards header

	/**
	 * Each WWW-Authenticate, Proxy-Authenticate, Authorization or Proxy-Authorization line adds
	 * one challenge, with m_bProxy true for the Proxy- forms.
	 */
	public Vector <CSipChallenge>	m_clsWwwAuthenticateList;
	public Vector <CSipChallenge>	m_clsProxyAuthenticateList;
	public Vector <CSipChallenge>	m_clsAuthorizationList;
	public Vector <CSipChallenge>	m_clsProxyAuthorizationList;

	public CSipReplaces				m_clsReplaces;
	public String					m_strReferTo;
	public String					m_strReferredBy;
	public CSipServerInfo			m_clsServerInfo;			// from the Server header
	public String					m_strUserAgent;
	/**
	 * Repeated Allow lines are joined into this one value with ", ".
	 */
	public String					m_strAllow;
	public String					m_strStatusInfo;			// Status-Info header
	public String					m_strTag;

	/**
	 * Also holds Record-Route, which CreateResponse copies from here, and compact "k" lines stored
	 * as Supported.
	 */
	public CSipMessageHeaderType	m_clsHeader = new CSipMessageHeaderType();	// all other headers
	/**
	 * Null when no body follows the blank line.
	 */
	public String					m_strBody;

	public ESipProtocol				m_eProtocol = ESipProtocol.E_NONE;

	public CSipMessage()
	{
	}

	/**
	 * Parses a whole message. Returns the characters read, or -1 for a broken start line, a
	 * header line without a colon, a header value that cannot be read, or a Content-Length that
	 * disagrees with the body.
	 */
	public int Parse(String strText)
	{
		int   iPos = 0, iLen, iRet;

		if (strText == null) return -1;
		iLen = strText.length();

		while (iPos + 1 < iLen && strText.charAt(iPos) == '\r' && strText.charAt(iPos + 1) == '\n') iPos += 2;

		/*
		 * start line
		 */
		int iLineEnd = strText.indexOf("\r\n", iPos);
		// Empty lines before the start line were skipped just above, so CRLFs sent ahead of a
		// message are tolerated. A text with no CRLF after them has no complete start line and
		// gives -1.
		if (iLineEnd == -1) return -1;
		if (ParseStartLine(strText.substring(iPos, iLineEnd)) == -1) return -1;
		iPos = iLineEnd + 2;

		/*
		 * headers up to the blank line
		 */
		boolean bContentLength = false;
		// One header object is reused for every line; only its name and value are read before the
		// next Parse overwrites them.
		CSipHeader clsHeader = new CSipHeader();
		while (iPos < iLen)
		{
			// The blank line ends the headers; if the text ends first, there is no body.
			if (strText.startsWith("\r\n", iPos))
			{
				iPos += 2;
				break;
			}

			iRet = clsHeader.Parse(strText, iPos);
			// A header read that consumes nothing would leave iPos in place, so zero is an error
			// as well.
			if (iRet <= 0 || clsHeader.m_strName == null || clsHeader.m_strName.length() == 0) return -1;

			// The name must be followed by a colon, with only blanks between.
			int i = iPos + clsHeader.m_strName.length();
			while (i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t')) i++;
			if (i == iLen || strText.charAt(i) != ':') return -1;

			// Noted here because the body check below must know whether the header was present,
			// not only its value.
			if (clsHeader.m_strName.equalsIgnoreCase("Content-Length") || clsHeader.m_strName.equalsIgnoreCase("l")) bContentLength = true;
			// A missing value is passed on as an empty string, which typed headers such as
			// Content-Length or CSeq then reject.
			if (ParseHeader(clsHeader.m_strName, clsHeader.m_strValue == null ? "" : clsHeader.m_strValue.trim()) == -1) return -1;
			iPos += iRet;
		}

		/*
		 * body
		 */
		m_strBody = (iPos < iLen) ? strText.substring(iPos) : null;
		int iBodyLen = (m_strBody == null) ? 0 : m_strBody.length();
		if (bContentLength == false)
		{
			// Without Content-Length the rest of the text is the body and its character count is
			// recorded.
			m_iContentLength = iBodyLen;
		}
		else if (m_iContentLength != iBodyLen)
		{
			// A length counted in UTF-8 bytes also matches.
			try
			{
				// E.g. body "héllo" has 5 chars but 6 UTF-8 bytes, so Content-Length 5 passes the
				// test above and 6 passes this one; 7, or any non-zero length with no body, gives
				// -1.
				if (m_strBody == null || m_iContentLength != m_strBody.getBytes("UTF-8").length) return -1;
			}
			catch (UnsupportedEncodingException e)
			{
				return -1;
			}
		}
		if (m_iContentLength == 0) m_strBody = null;

		// The count is the whole text, skipped leading CRLFs included, since the body runs to its
		// end.
		return iLen;
	}

	/**
	 * "METHOD Request-URI SIP/2.0" or "SIP/2.0 code reason".
	 */
	private int ParseStartLine(String strLine)
	{
		// Any line starting with "SIP/" is a status line; version, code and phrase come from
		// CSipStatusLine.
		if (strLine.startsWith("SIP/"))
		{
			CSipStatusLine clsStatusLine = new CSipStatusLine();
			if (clsStatusLine.Parse(strLine, 0) == -1) return -1;

			m_strSipVersion   = clsStatusLine.m_strSipVersion;
			m_iStatusCode     = clsStatusLine.m_iStatusCode;
			m_strReasonPhrase = clsStatusLine.m_strReasonPhrase;
			return 0;
		}

		// E.g. "INVITE sip:bob@host SIP/2.0" splits into three tokens; a missing version or a
		// blank inside the URI changes the count and gives -1.
		String [] arrToken = strLine.trim().split("[ \t]+");
		if (arrToken.length != 3 || !arrToken[2].startsWith("SIP/")) return -1;

		for (int i = 0; i < arrToken[0].length(); i++)
		{
			// Method letters may be in any case and are kept as written; IsMethod later compares
			// them case-sensitively.
			if (!Character.isLetter(arrToken[0].charAt(i)) && arrToken[0].charAt(i) != '-') return -1;
		}

		m_clsReqUri = new CSipUri();
		if (m_clsReqUri.Parse(arrToken[1], 0) == -1) return -1;

		m_strSipMethod  = arrToken[0];
		m_strSipVersion = arrToken[2];
		return 0;
	}

	/**
	 * Stores one header in its field, or in the list of other headers. Compact names are taken
	 * as their full names.
	 */
	private int ParseHeader(String strName, String strValue)
	{
		try
		{
			// Names are matched ignoring case, so "V" and "VIA" both reach this branch.
			if (strName.equalsIgnoreCase("Via") || strName.equalsIgnoreCase("v"))
			{
				if (m_clsViaList == null) m_clsViaList = new Vector <CSipVia>();

				int iPos = 0, iLen = strValue.length();
				// One line may carry several Via values; commas and blanks between them are
				// skipped.
				while (iPos < iLen)
				{
					char cChar = strValue.charAt(iPos);
					if (cChar == ',' || cChar == ' ' || cChar == '\t')
					{
						iPos++;
						continue;
					}
					CSipVia clsVia = new CSipVia();
					int iRet = clsVia.Parse(strValue, iPos);
					// A value that consumes no characters is refused, which also keeps this loop
					// from staying on the same position.
					if (iRet <= 0) return -1;
					m_clsViaList.add(clsVia);
					iPos += iRet;
				}
			}
			else if (strName.equalsIgnoreCase("From") || strName.equalsIgnoreCase("f"))
			{
				// A repeated From, like To, Call-ID, CSeq or Content-Type, replaces the earlier
				// one.
				m_clsFrom = new CSipFrom();
				if (m_clsFrom.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("To") || strName.equalsIgnoreCase("t"))
			{
				m_clsTo = new CSipFrom();
				if (m_clsTo.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Call-ID") || strName.equalsIgnoreCase("i"))
			{
				m_clsCallId = new CSipCallId();
				if (m_clsCallId.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("CSeq"))
			{
				m_clsCSeq = new CSipCSeq();
				if (m_clsCSeq.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Contact") || strName.equalsIgnoreCase("m"))
			{
				if (m_clsContactList == null) m_clsContactList = new Vector <CSipFrom>();
				if (ParseAddressList(m_clsContactList, strValue) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Route"))
			{
				if (m_clsRouteList == null) m_clsRouteList = new Vector <CSipFrom>();
				if (ParseAddressList(m_clsRouteList, strValue) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Content-Type") || strName.equalsIgnoreCase("c"))
			{
				m_clsContentType = new CSipContentType();
				if (m_clsContentType.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Content-Length") || strName.equalsIgnoreCase("l"))
			{
				// Non-numeric text throws NumberFormatException, which is caught below as -1; a
				// negative length is refused as well.
				m_iContentLength = Integer.parseInt(strValue);
				if (m_iContentLength < 0) return -1;
			}
			else if (strName.equalsIgnoreCase("Expires"))
			{
				// Any int is kept, including a negative one, which toString then leaves out as if
				// absent; Max-Forwards behaves the same.
				m_iExpires = Integer.parseInt(strValue);
			}
			else if (strName.equalsIgnoreCase("Max-Forwards"))
			{
				m_iMaxForwards = Integer.parseInt(strValue);
			}
			else if (strName.equalsIgnoreCase("WWW-Authenticate"))
			{
				if (m_clsWwwAuthenticateList == null) m_clsWwwAuthenticateList = new Vector <CSipChallenge>();
				// These four branches return ParseChallenge's result directly as the header's
				// result.
				return ParseChallenge(m_clsWwwAuthenticateList, strValue, false);
			}
			else if (strName.equalsIgnoreCase("Proxy-Authenticate"))
			{
				if (m_clsProxyAuthenticateList == null) m_clsProxyAuthenticateList = new Vector <CSipChallenge>();
				return ParseChallenge(m_clsProxyAuthenticateList, strValue, true);
			}
			else if (strName.equalsIgnoreCase("Authorization"))
			{
				if (m_clsAuthorizationList == null) m_clsAuthorizationList = new Vector <CSipChallenge>();
				return ParseChallenge(m_clsAuthorizationList, strValue, false);
			}
			else if (strName.equalsIgnoreCase("Proxy-Authorization"))
			{
				if (m_clsProxyAuthorizationList == null) m_clsProxyAuthorizationList = new Vector <CSipChallenge>();
				return ParseChallenge(m_clsProxyAuthorizationList, strValue, true);
			}
			else if (strName.equalsIgnoreCase("Replaces"))
			{
				m_clsReplaces = new CSipReplaces();
				if (m_clsReplaces.Parse(strValue, 0) == -1) return -1;
			}
			else if (strName.equalsIgnoreCase("Refer-To") || strName.equalsIgnoreCase("r"))
			{
				// Refer-To and Referred-By are kept as raw text.
				m_strReferTo = strValue;
			}
			else if (strName.equalsIgnoreCase("Referred-By") || strName.equalsIgnoreCase("b"))
			{
				m_strReferredBy = strValue;
			}
			else if (strName.equalsIgnoreCase("Server"))
			{
				m_clsServerInfo = new CSipServerInfo(strValue);
			}
			else if (strName.equalsIgnoreCase("User-Agent"))
			{
				m_strUserAgent = strValue;
			}
			else if (strName.equalsIgnoreCase("Allow"))
			{
				m_strAllow = (m_strAllow == null) ? strValue : m_strAllow + ", " + strValue;
			}
			else if (strName.equalsIgnoreCase("Status-Info"))
			{
				m_strStatusInfo = strValue;
			}
			else if (strName.equalsIgnoreCase("k"))
			{
				// The compact form of Supported is stored under its full name with the other
				// headers.
				AddHeader("Supported", strValue);
			}
			else
			{
				// Headers without a field, Record-Route included, keep their name as written and
				// their order.
				AddHeader(strName, strValue);
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}

		return 0;
	}

	private int ParseChallenge(Vector <CSipChallenge> clsList, String strValue, boolean bProxy)
	{
		CSipChallenge clsChallenge = new CSipChallenge();
		if (clsChallenge.Parse(strValue, 0) == -1) return -1;

		// The flag is set only after a successful parse, and a failed challenge is never added.
		clsChallenge.m_bProxy = bProxy;
		clsList.add(clsChallenge);
		return 0;
	}

	/**
	 * Splits a comma-separated address list outside quotes and angle brackets, and parses each
	 * address from its own start.
	 */
	private static int ParseAddressList(Vector <CSipFrom> clsList, String strValue)
	{
		int     iStart = 0, iLen = strValue.length();
		boolean bQuote = false, bAngle = false;

		for (int i = 0; i <= iLen; i++)
		{
			// A ',' is fed after the last character so the final address is flushed by the same
			// branch.
			char cChar = (i < iLen) ? strValue.charAt(i) : ',';

			// Quotes count only outside angle brackets and brackets only outside quotes, so the
			// commas in "Bob, Jr" or <sip:a@h;x=1,2> do not split.
			if (cChar == '"' && !bAngle) bQuote = !bQuote;
			else if (cChar == '<' && !bQuote) bAngle = true;
			else if (cChar == '>' && !bQuote) bAngle = false;
			else if (cChar == ',' && !bQuote && !bAngle)
			{
				String strAddress = strValue.substring(iStart, i).trim();
				iStart = i + 1;
				// Empty pieces, such as between ",," or after a trailing comma, are skipped.
				if (strAddress.length() == 0) continue;

				CSipFrom clsAddress = new CSipFrom();
				if (clsAddress.Parse(strAddress, 0) == -1) return -1;
				clsList.add(clsAddress);
			}
		}
		return 0;
	}

	public boolean IsRequest()
	{
		return m_strSipMethod != null;
	}

	/**
	 * A request is matched on its method, a response on the method of its CSeq.
	 */
	public boolean IsMethod(String strMethod)
	{
		String strMyMethod = GetMethod();

		return strMyMethod != null && strMyMethod.equals(strMethod);
	}

	public String GetMethod()
	{
		// For a response the CSeq method names the request being answered; null when neither is
		// set.
		if (m_strSipMethod != null) return m_strSipMethod;
		if (m_clsCSeq != null) return m_clsCSeq.m_strMethod;

		return null;
	}

	public CSipHeader SelectHeader(String strName)
	{
		return m_clsHeader.SelectHeader(strName);
	}

	public boolean AddHeader(String strName, String strValue)
	{
		return m_clsHeader.AddHeader(strName, strValue);
	}

	/**
	 * Builds a response to this request. Via, From, To, Call-ID, CSeq and Record-Route are copied;
	 * To gets toTag when it has no tag yet, and Contact is sip:userId@localIp:localPort. Returns
	 * null when a copied header cannot be rebuilt.
	 */
	public CSipMessage CreateResponse(int iStatusCode, String strToTag, String strUserId, String strLocalIp, int iLocalPort)
	{
		CSipMessage clsResponse = new CSipMessage();

		clsResponse.m_strSipVersion   = "SIP/2.0";
		clsResponse.m_iStatusCode     = iStatusCode;
		clsResponse.m_strReasonPhrase = CSipStatusLine.GetReasonPhrase(iStatusCode);

		// Each copied header is printed and parsed again, so the response gets its own objects and
		// later edits to it leave this message unchanged; a copy that fails to parse gives null.
		if (m_clsViaList != null)
		{
			clsResponse.m_clsViaList = new Vector <CSipVia>();
			for (int i = 0; i < m_clsViaList.size(); i++)
			{
				CSipVia clsVia = new CSipVia();
				if (clsVia.Parse(m_clsViaList.get(i).toString(), 0) == -1) return null;
				clsResponse.m_clsViaList.add(clsVia);
			}
		}

		if (m_clsFrom != null)
		{
			clsResponse.m_clsFrom = new CSipFrom();
			if (clsResponse.m_clsFrom.Parse(m_clsFrom.toString(), 0) == -1) return null;
		}

		if (m_clsTo != null)
		{
			clsResponse.m_clsTo = new CSipFrom();
			if (clsResponse.m_clsTo.Parse(m_clsTo.toString(), 0) == -1) return null;
			// A tag already on To is kept and strToTag is ignored.
			if (strToTag != null && clsResponse.m_clsTo.SelectPramemter("tag") == null)
			{
				if (!clsResponse.m_clsTo.AddParameter("tag", strToTag)) return null;
			}
		}

		if (m_clsCallId != null)
		{
			clsResponse.m_clsCallId = new CSipCallId();
			if (clsResponse.m_clsCallId.Parse(m_clsCallId.toString(), 0) == -1) return null;
		}

		if (m_clsCSeq != null)
		{
			// Create gives null for a null method, which leaves the response without CSeq.
			clsResponse.m_clsCSeq = CSipCSeq.Create(m_clsCSeq.m_iDigit, m_clsCSeq.m_strMethod);
		}

		if (m_clsHeader.m_clsHeaderList != null)
		{
			for (int i = 0; i < m_clsHeader.m_clsHeaderList.size(); i++)
			{
				CSipHeader clsHeader = m_clsHeader.m_clsHeaderList.get(i);
				// Record-Route is found only in the other-header list, matched ignoring case and
				// copied in order.
				if (clsHeader.m_strName.equalsIgnoreCase("Record-Route")) clsResponse.AddHeader(clsHeader.m_strName, clsHeader.m_strValue);
			}
		}

		// The Contact is built fresh, not copied; a null from Create fails the whole response.
		CSipFrom clsContact = CSipFrom.Create("sip", strUserId, strLocalIp, iLocalPort);
		if (clsContact == null) return null;
		clsResponse.m_clsContactList = new Vector <CSipFrom>();
		clsResponse.m_clsContactList.add(clsContact);

		// No body is copied, and Max-Forwards and Expires stay -1, so toString leaves them out.
		clsResponse.m_iContentLength = 0;
		clsResponse.m_eProtocol      = ESipProtocol.E_NONE;

		return clsResponse;
	}

	/**
	 * Writes the message as sent. Content-Length is always written last of the headers, with
	 * that spelling, as TCP and TLS framing look for it. A message with neither a method nor a
	 * status code is written as a CRLF keep-alive.
	 */
	public String toString()
	{
		StringBuffer clsBuffer = new StringBuffer();

		// E.g. a new CSipMessage with nothing set prints as two CRLFs.
		if (m_strSipMethod == null && m_iStatusCode <= 0) return "\r\n\r\n";

		String strVersion = (m_strSipVersion == null) ? "SIP/2.0" : m_strSipVersion;
		// A status code wins over a method when both are set.
		if (m_iStatusCode > 0 || m_strSipMethod == null)
		{
			clsBuffer.append(strVersion);
			clsBuffer.append(' ');
			clsBuffer.append(m_iStatusCode);
			clsBuffer.append(' ');
			// A parsed reason phrase is kept; otherwise one is looked up from the code.
			clsBuffer.append(m_strReasonPhrase == null ? CSipStatusLine.GetReasonPhrase(m_iStatusCode) : m_strReasonPhrase);
		}
		else
		{
			clsBuffer.append(m_strSipMethod);
			clsBuffer.append(' ');
			// Without a Request-URI the line gets two blanks in a row.
			if (m_clsReqUri != null) clsBuffer.append(m_clsReqUri.toString());
			clsBuffer.append(' ');
			clsBuffer.append(strVersion);
		}
		clsBuffer.append("\r\n");

		if (m_clsViaList != null)
		{
			for (int i = 0; i < m_clsViaList.size(); i++) Append(clsBuffer, "Via", m_clsViaList.get(i).toString());
		}
		if (m_iMaxForwards >= 0) Append(clsBuffer, "Max-Forwards", String.valueOf(m_iMaxForwards));
		if (m_clsRouteList != null)
		{
			for (int i = 0; i < m_clsRouteList.size(); i++) Append(clsBuffer, "Route", m_clsRouteList.get(i).toString());
		}
		if (m_clsFrom != null) Append(clsBuffer, "From", m_clsFrom.toString());
		if (m_clsTo != null) Append(clsBuffer, "To", m_clsTo.toString());
		if (m_clsCallId != null) Append(clsBuffer, "Call-ID", m_clsCallId.toString());
		if (m_clsCSeq != null) Append(clsBuffer, "CSeq", m_clsCSeq.toString());
		if (m_clsContactList != null)
		{
			for (int i = 0; i < m_clsContactList.size(); i++) Append(clsBuffer, "Contact", m_clsContactList.get(i).toString());
		}
		if (m_iExpires >= 0) Append(clsBuffer, "Expires", String.valueOf(m_iExpires));
		AppendChallenge(clsBuffer, "WWW-Authenticate", m_clsWwwAuthenticateList);
		AppendChallenge(clsBuffer, "Proxy-Authenticate", m_clsProxyAuthenticateList);
		AppendChallenge(clsBuffer, "Authorization", m_clsAuthorizationList);
		AppendChallenge(clsBuffer, "Proxy-Authorization", m_clsProxyAuthorizationList);
		if (m_clsReplaces != null) Append(clsBuffer, "Replaces", m_clsReplaces.toString());
		if (m_strAllow != null) Append(clsBuffer, "Allow", m_strAllow);
		if (m_strUserAgent != null) Append(clsBuffer, "User-Agent", m_strUserAgent);
		if (m_clsServerInfo != null) Append(clsBuffer, "Server", m_clsServerInfo.toString());
		if (m_strReferTo != null) Append(clsBuffer, "Refer-To", m_strReferTo);
		if (m_strReferredBy != null) Append(clsBuffer, "Referred-By", m_strReferredBy);
		if (m_strStatusInfo != null) Append(clsBuffer, "Status-Info", m_strStatusInfo);

		if (m_clsHeader.m_clsHeaderList != null)
		{
			// These lines come from CSipHeader.toString with no line end added here, so its text
			// must carry the whole header line.
			for (int i = 0; i < m_clsHeader.m_clsHeaderList.size(); i++) clsBuffer.append(m_clsHeader.m_clsHeaderList.get(i).toString());
		}

		if (m_clsContentType != null) Append(clsBuffer, "Content-Type", m_clsContentType.toString());
		// The value is m_iContentLength as set, so a caller that changes m_strBody must update it;
		// a negative value is written as 0.
		Append(clsBuffer, "Content-Length", String.valueOf(m_iContentLength < 0 ? 0 : m_iContentLength));
		clsBuffer.append("\r\n");

		if (m_strBody != null) clsBuffer.append(m_strBody);

		return clsBuffer.toString();
	}

	private static void Append(StringBuffer clsBuffer, String strName, String strValue)
	{
		clsBuffer.append(strName);
		clsBuffer.append(": ");
		clsBuffer.append(strValue);
		clsBuffer.append("\r\n");
	}

	private static void AppendChallenge(StringBuffer clsBuffer, String strName, Vector <CSipChallenge> clsList)
	{
		// A list that was never created writes nothing, as does an empty one.
		if (clsList == null) return;

		for (int i = 0; i < clsList.size(); i++) Append(clsBuffer, strName, clsList.get(i).toString());
	}
}
