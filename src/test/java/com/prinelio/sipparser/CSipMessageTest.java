/*
 * Each test feeds SIP text through CSipMessage.Parse, checks the fields it fills, and mostly
 * checks that toString gives back the same text. Lines ends each argument with CRLF, and a
 * trailing "" adds the empty line that closes the header. ParseOk fails the test on -1, the value
 * Parse gives for bad input. The tests share no state: each builds its own messages, and
 * CreateResponse and the CSipChallenge and CSipStatusLine parsers are checked alongside.
 */
package com.prinelio.sipparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CSipMessageTest
{
	/**
	 * For example Lines("a", "") gives "a\r\n\r\n".
	 */
	private static String Lines(String... arrLine)
	{
		StringBuffer clsBuffer = new StringBuffer();
		for (String strLine : arrLine) clsBuffer.append(strLine).append("\r\n");
		return clsBuffer.toString();
	}

	private static CSipMessage ParseOk(String strText)
	{
		CSipMessage clsMessage = new CSipMessage();
		// Only -1 counts as a failure; any other return value is accepted.
		assertTrue(clsMessage.Parse(strText) != -1);
		return clsMessage;
	}

	@Test
	public void RegisterAndDigestChallengeRoundTrip()
	{
		String strRegister = Lines(
			"REGISTER sip:example.com SIP/2.0",
			"Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1a2b;rport",
			"Max-Forwards: 70",
			"From: \"Alice\" <sip:1001@example.com>;tag=4711",
			"To: \"Alice\" <sip:1001@example.com>",
			"Call-ID: 5f3a9c@127.0.0.1",
			"CSeq: 1 REGISTER",
			"Contact: <sip:1001@127.0.0.1:5060>",
			"Expires: 0",
			"User-Agent: softphone",
			"Status-Info: idle",
			"Content-Length: 0",
			"");
		CSipMessage clsRegister = ParseOk(strRegister);
		assertTrue(clsRegister.IsRequest() && clsRegister.IsMethod("REGISTER"));
		assertEquals(0, clsRegister.m_iExpires);
		// m_strName holds only the part of the Call-ID before '@'.
		assertEquals("5f3a9c", clsRegister.m_clsCallId.m_strName);
		assertEquals("z9hG4bK1a2b", clsRegister.m_clsViaList.get(0).SelectPramemter("branch"));
		// The text must come back byte for byte, header order and all, including headers with no
		// field of their own such as User-Agent and Status-Info.
		assertEquals(strRegister, clsRegister.toString());

		String strChallenge = "Digest realm=\"example.com\", nonce=\"a1b2c3\", qop=\"auth,auth-int\", algorithm=MD5";
		String str401 = Lines(
			"SIP/2.0 401 Unauthorized",
			"Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1a2b;rport=5060;received=127.0.0.1",
			"From: \"Alice\" <sip:1001@example.com>;tag=4711",
			"To: \"Alice\" <sip:1001@example.com>;tag=8e1f",
			"Call-ID: 5f3a9c@127.0.0.1",
			"CSeq: 1 REGISTER",
			"WWW-Authenticate: " + strChallenge,
			"Server: PBX-1 1.0",
			"Content-Length: 0",
			"");
		CSipMessage cls401 = ParseOk(str401);
		assertFalse(cls401.IsRequest());
		// A response is matched by the method in its CSeq.
		assertTrue(cls401.IsMethod("REGISTER"));
		assertEquals(401, cls401.m_iStatusCode);
		// Parameter lookup ignores case: "Tag" finds tag=8e1f, and "NONCE" below finds nonce.
		assertEquals("8e1f", cls401.m_clsTo.SelectPramemter("Tag"));
		// The model name is the part of the Server value before the space, "PBX-1".
		assertEquals("PBX-1", cls401.m_clsServerInfo.m_strModelName);
		CSipChallenge clsChallenge = cls401.m_clsWwwAuthenticateList.get(0);
		assertFalse(clsChallenge.m_bProxy);
		assertEquals("a1b2c3", clsChallenge.SelectPramemter("NONCE"));
		// The quotes are dropped and the comma inside them is kept.
		assertEquals("auth,auth-int", clsChallenge.SelectPramemter("qop"));
		assertEquals(str401, cls401.toString());

		// the saved challenge text parses back to the same value; a 407 challenge is marked as proxy
		CSipChallenge clsSaved = new CSipChallenge();
		// Parsing starts at offset 0 of the challenge's own text, which is the value without the
		// header name.
		assertTrue(clsSaved.Parse(clsChallenge.toString(), 0) != -1);
		assertEquals(strChallenge, clsSaved.toString());
		// Turning "WWW-" into "Proxy-" makes the header Proxy-Authenticate, which goes to the
		// proxy list with m_bProxy set.
		CSipMessage cls407 = ParseOk(str401.replace("401 Unauthorized", "407 Proxy Authentication Required").replace("WWW-", "Proxy-"));
		assertTrue(cls407.m_clsProxyAuthenticateList.get(0).m_bProxy);
	}

	@Test
	public void InviteWithSdpAndItsResponses()
	{
		// The SDP is all ASCII, so its char length below equals its byte length.
		String strSdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
		String strInvite = Lines(
			"INVITE sip:1002@127.0.0.1:5062 SIP/2.0",
			"Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKinv1;rport",
			"Max-Forwards: 70",
			"From: <sip:1001@example.com>;tag=11",
			"To: <sip:1002@example.com>",
			"Call-ID: inv1@127.0.0.1",
			"CSeq: 1 INVITE",
			"Contact: <sip:1001@127.0.0.1:5060>",
			"Allow: UPDATE",
			"Content-Type: application/sdp",
			"Content-Length: " + strSdp.length(),
			"") + strSdp;
		CSipMessage clsInvite = ParseOk(strInvite);
		// The match ignores case: "Application"/"SDP" matches application/sdp.
		assertTrue(clsInvite.m_clsContentType.Equal("Application", "SDP"));
		assertEquals(strSdp, clsInvite.m_strBody);
		assertEquals(5062, clsInvite.m_clsReqUri.m_iPort);
		assertEquals(strInvite, clsInvite.toString());

		// compact header names give the same fields
		CSipMessage clsCompact = ParseOk(Lines(
			"INVITE sip:1002@127.0.0.1:5062 SIP/2.0",
			"v: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKinv1;rport",
			"f: <sip:1001@example.com>;tag=11",
			"t: <sip:1002@example.com>",
			"i: inv1@127.0.0.1",
			"CSeq: 1 INVITE",
			"m: <sip:1001@127.0.0.1:5060>",
			"k: 100rel",
			"c: application/sdp",
			"l: " + strSdp.length(),
			"") + strSdp);
		// The compact message above uses the RFC 3261 short names v, f, t, i, m, k, c and l for
		// Via, From, To, Call-ID, Contact, Supported, Content-Type and Content-Length, and must
		// fill the same fields.
		assertEquals(clsInvite.m_clsCallId.toString(), clsCompact.m_clsCallId.toString());
		assertEquals(clsInvite.m_clsContactList.get(0).toString(), clsCompact.m_clsContactList.get(0).toString());
		// Looking up the full name "supported" finds the value sent under k.
		assertEquals("100rel", clsCompact.SelectHeader("supported").m_strValue);
		assertEquals(strSdp, clsCompact.m_strBody);

		// a response copies Via, From, Call-ID and CSeq, tags only its own To, and parses back
		CSipMessage clsRinging = clsInvite.CreateResponse(180, "22", "1002", "127.0.0.1", 5062);
		assertEquals("22", clsRinging.m_clsTo.SelectPramemter("tag"));
		// The request's own To stays untagged, so the response tags a separate To.
		assertNull(clsInvite.m_clsTo.SelectPramemter("tag"));
		CSipMessage clsReparsed = ParseOk(clsRinging.toString());
		// "Ringing" is filled in from 180; the first 19 chars are the whole status line.
		assertEquals("SIP/2.0 180 Ringing", clsRinging.toString().substring(0, 19));
		assertEquals("z9hG4bKinv1", clsReparsed.m_clsViaList.get(0).SelectPramemter("branch"));
		assertEquals("1 INVITE", clsReparsed.m_clsCSeq.toString());
		assertEquals("sip:1002@127.0.0.1:5062", clsReparsed.m_clsContactList.get(0).m_clsUri.toString());
		// The response has no body, so its length is 0.
		assertEquals(0, clsReparsed.m_iContentLength);
	}

	@Test
	public void OkWithContactListAndRecordRoute()
	{
		CSipMessage clsOk = ParseOk(Lines(
			"SIP/2.0 200 OK",
			"Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKproxy, SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKinv1;rport=5060",
			"Record-Route: <sip:127.0.0.1:5070;lr>",
			"From: <sip:1001@example.com>;tag=11",
			"To: <sip:1002@example.com>;tag=22",
			"Call-ID: inv1@127.0.0.1",
			"CSeq: 1 INVITE",
			"Contact: <sip:1002@127.0.0.1:5062>, \"Bob, B\" <sip:1002@127.0.0.1:5063;transport=tcp>;expires=60",
			"Content-Length: 0",
			""));
		assertTrue(clsOk.IsMethod("INVITE"));
		// The one Via line holds two comma-separated values, giving two entries; the second keeps
		// rport=5060.
		assertEquals(2, clsOk.m_clsViaList.size());
		assertEquals("5060", clsOk.m_clsViaList.get(1).SelectPramemter("rport"));
		assertEquals(2, clsOk.m_clsContactList.size());
		// The comma inside the quoted display name "Bob, B" must not split the Contact list.
		assertEquals("Bob, B", clsOk.m_clsContactList.get(1).m_strDisplayName);
		assertEquals("tcp", clsOk.m_clsContactList.get(1).m_clsUri.SelectUriPramemter("transport"));
		assertEquals("60", clsOk.m_clsContactList.get(1).SelectPramemter("expires"));
		// Record-Route has no dedicated field here and is read raw from the header list.
		assertEquals("<sip:127.0.0.1:5070;lr>", clsOk.SelectHeader("Record-Route").m_strValue);

		// After reparsing, only the list sizes and Record-Route are compared, not the full text.
		CSipMessage clsReparsed = ParseOk(clsOk.toString());
		assertEquals(2, clsReparsed.m_clsViaList.size());
		assertEquals(2, clsReparsed.m_clsContactList.size());
		assertEquals("<sip:127.0.0.1:5070;lr>", clsReparsed.SelectHeader("Record-Route").m_strValue);
	}

	@Test
	public void AckByeAndMessageRoundTrip()
	{
		String strHead = Lines(
			"Via: SIP/2.0/TCP 127.0.0.1:5060;branch=z9hG4bKx1;rport",
			"Max-Forwards: 70",
			"Route: <sip:127.0.0.1:5070;lr>",
			"From: <sip:1001@example.com>;tag=11",
			"To: <sip:1002@example.com>;tag=22",
			"Call-ID: inv1@127.0.0.1");
		// Each of the three messages shares this head, with a TCP Via and a Route carrying lr.
		String strAck = "ACK sip:1002@127.0.0.1:5062 SIP/2.0\r\n" + strHead + Lines("CSeq: 1 ACK", "Content-Length: 0", "");
		String strBye = "BYE sip:1002@127.0.0.1:5062 SIP/2.0\r\n" + strHead + Lines("CSeq: 2 BYE", "Content-Length: 0", "");
		String strMessage = "MESSAGE sip:1002@example.com SIP/2.0\r\n" + strHead
			+ Lines("CSeq: 3 MESSAGE", "Content-Type: text/plain;charset=UTF-8", "Content-Length: 5", "") + "hello";

		for (String strText : new String [] { strAck, strBye, strMessage })
		{
			CSipMessage clsMessage = ParseOk(strText);
			assertEquals(strText, clsMessage.toString());
			// lr is a URI parameter with no value; only its name is set.
			assertEquals("lr", clsMessage.m_clsRouteList.get(0).m_clsUri.m_clsUriParameterList.get(0).m_strName);
		}
		assertTrue(ParseOk(strAck).IsMethod("ACK"));
		assertEquals("hello", ParseOk(strMessage).m_strBody);
	}

	@Test
	public void ParseErrors()
	{
		String strHeaders = Lines("Via: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1", "Call-ID: e1", "CSeq: 1 MESSAGE");
		String strRequestLine = "MESSAGE sip:1002@example.com SIP/2.0\r\n";

		// broken start lines
		assertEquals(-1, new CSipMessage().Parse("MESSAGE sip:1002@example.com\r\n" + strHeaders + "\r\n"));
		// The line above lacks the SIP version; this one has the code and reason phrase swapped.
		assertEquals(-1, new CSipMessage().Parse("SIP/2.0 OK 200\r\n" + strHeaders + "\r\n"));
		// a header without a colon
		assertEquals(-1, new CSipMessage().Parse(strRequestLine + strHeaders + "Garbage\r\n\r\n"));
		// A header with a space where its colon should be is rejected like one with no colon.
		assertEquals(-1, new CSipMessage().Parse(strRequestLine + strHeaders + "Subject hello\r\n\r\n"));
		// Content-Length longer or shorter than the body
		assertEquals(-1, new CSipMessage().Parse(strRequestLine + strHeaders + "Content-Length: 10\r\n\r\nhello"));
		assertEquals(-1, new CSipMessage().Parse(strRequestLine + strHeaders + "Content-Length: 3\r\n\r\nhello"));
		// a length in UTF-8 bytes is accepted
		assertTrue(new CSipMessage().Parse(strRequestLine + strHeaders + "Content-Length: 6\r\n\r\nh\u00e9llo") != -1);
	}

	@Test
	public void StatusLineForSipfrag()
	{
		// The reason phrase comes from the code alone.
		assertEquals("SIP/2.0 486 Busy Here", CSipStatusLine.Create(486).toString());
		assertEquals(200, CSipStatusLine.Create("SIP/2.0 200 OK\r\n").m_iStatusCode);
		// Text that is not a status line gives null, not an exception.
		assertNull(CSipStatusLine.Create("hello"));
	}
}
