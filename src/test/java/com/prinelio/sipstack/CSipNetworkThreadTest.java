package com.prinelio.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The framing of the TCP and TLS receive loops: GetMessage cuts one message off the characters
 * read so far, its body as long as Content-Length counts in UTF-8 bytes.
 */
public class CSipNetworkThreadTest
{
	@Test
	public void MessageWithHangulBodyIsCutAtItsContentLengthInBytes()
	{
		String strFirst = "MESSAGE sip:1001@127.0.0.1 SIP/2.0\r\nContent-Type: text/plain\r\nContent-Length: 6\r\n\r\n안녕";
		String strSecond = "SIP/2.0 200 OK\r\nContent-Length: 0\r\n\r\n";

		StringBuffer clsBuffer = new StringBuffer(strFirst.substring(0, strFirst.length() - 1));
		assertNull("half the body", CSipNetworkThread.GetMessage(clsBuffer));

		clsBuffer.append("녕").append(strSecond);
		assertEquals(strFirst, CSipNetworkThread.GetMessage(clsBuffer));
		assertEquals(strSecond, CSipNetworkThread.GetMessage(clsBuffer));
		assertEquals(0, clsBuffer.length());
	}
}
