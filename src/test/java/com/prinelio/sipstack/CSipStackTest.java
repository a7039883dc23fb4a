package com.prinelio.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * CSipStack over UDP, set up as com.pelrolix.net.SipStack sets it up. The registrar is kamailio with
 * stubs/kamailio.cfg on 127.0.0.1:5060, started before the tests (.ci/run).
 */
public class CSipStackTest
{
	private CSipStack m_clsSipStack;
	private DatagramSocket m_clsPeer;
	/**
	 * The stack's callbacks fill this queue from its own threads, and the test thread reads it
	 * with a timeout, so a blocking queue hands each result across safely.
	 */
	private final LinkedBlockingQueue<String> m_clsResults = new LinkedBlockingQueue<String>();
	/**
	 * Vector is synchronized, because RecvLog is called from the stack's receive side while the
	 * test thread reads the list.
	 */
	private final Vector<String> m_clsRecvLines = new Vector<String>();

	private final ISipRegisterCallBack m_clsRegisterCallBack = new ISipRegisterCallBack() {
		public void RegisterSuccess(boolean isEmergencyRegist, int ExpireTime) { m_clsResults.add("success " + ExpireTime); }
		public void RegisterError(boolean isEmergencyRegist, int statusCode) { m_clsResults.add("error " + statusCode); }
		public void HandoverCall() { }
		public void PrintLog(String strLog) { }
		public void PrintLog(String type, String strLog) { }
	};

	private void Start(int iServerPort, String strPassWord)
	{
		CSipStackSetup clsSetup = new CSipStackSetup();
		clsSetup.m_strSipServerIp = "127.0.0.1";
		clsSetup.m_strSipDomain = "127.0.0.1";
		clsSetup.m_iSipServerPort = iServerPort;
		clsSetup.m_strLocalIp = "127.0.0.1";
		clsSetup.m_strUserId = "1001";
		clsSetup.m_strDisplayName = "1001";
		clsSetup.m_strUserPassWord = strPassWord;
		clsSetup.m_eProtocol = ESipProtocol.E_UDP;

		m_clsSipStack = new CSipStack();
		m_clsSipStack.m_clsSipLog = new ISipLog() {
			public void SendLog(String strLog) { }
			// Keeps only the start line: "SIP/2.0 401 Unauthorized\r\nVia: ..." is stored as
			// "SIP/2.0 401 Unauthorized".
			public void RecvLog(String strLog) { m_clsRecvLines.add(strLog.substring(0, strLog.indexOf('\r'))); }
			public void DebugLog(String strLog) { }
			public void SaveLog(String strLogFilename, String strLog) { }
		};
		// Each test needs Start to return null before it goes on.
		assertNull(m_clsSipStack.Start(clsSetup, null));
		m_clsSipStack.GetRegisterManager().SetCallBack(m_clsRegisterCallBack);
	}

	private String NextResult(int iSeconds) throws InterruptedException
	{
		// poll returns null once the wait runs out, and the assertion turns that into a failure
		// that names the wait.
		String strResult = m_clsResults.poll(iSeconds, TimeUnit.SECONDS);
		assertNotNull("no register result in " + iSeconds + " s", strResult);
		return strResult;
	}

	@After
	public void Stop()
	{
		// Either field can still be null, because a test may fail before Start or never open a
		// peer socket.
		if (m_clsSipStack != null) m_clsSipStack.Stop(false);
		if (m_clsPeer != null) m_clsPeer.close();
	}

	@Test
	public void RegisterAnswersTheChallengeAndTheVendorCheckRefusesThe200() throws Exception
	{
		Start(5060, "pass1001");

		// kamailio accepts the Digest credentials; the register manager's own check of the 200
		// (To-tag and server model) does not pass for it and reports the 200 as an error.
		assertEquals("error 200", NextResult(5));
		assertEquals(2, m_clsRecvLines.size());
		assertEquals("SIP/2.0 401 Unauthorized", m_clsRecvLines.get(0));
		assertTrue(m_clsRecvLines.get(1), m_clsRecvLines.get(1).startsWith("SIP/2.0 200"));
		assertFalse(m_clsSipStack.GetRegisterManager().IsLogin());
	}

	@Test
	public void WrongPasswordEndsInRegisterError() throws Exception
	{
		Start(5060, "wrong");

		assertEquals("error 401", NextResult(5));
		assertEquals(2, m_clsRecvLines.size());
		// Waits one more second to show that the 401 failure is reported only once and is not
		// followed by another result.
		assertNull(m_clsResults.poll(1, TimeUnit.SECONDS));
	}

	/**
	 * The peer takes the server port, so the stack binds its fallback port, and never answers.
	 * The timer table runs to 32 s, so this test takes about 33 s.
	 */
	@Test
	public void UnansweredRegisterIsRetransmittedThenTimesOutWith408() throws Exception
	{
		// The socket is bound before Start, so the port is already taken when the stack comes up.
		m_clsPeer = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5090));
		Start(5090, "pass1001");

		assertEquals("error 408", NextResult(40));

		// The 408 comes only after the last timer, so every retransmission is already buffered,
		// and a 100 ms silence ends the drain loop.
		m_clsPeer.setSoTimeout(100);
		byte[] arrBuf = new byte[4096];
		String strFirst = null;
		int iCount = 0;
		try {
			while (true) {
				DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length);
				m_clsPeer.receive(clsPacket);
				String strText = new String(arrBuf, 0, clsPacket.getLength(), "UTF-8");
				if (strFirst == null) strFirst = strText;
				// Each retransmission must be byte-for-byte the same as the first send.
				assertEquals(strFirst, strText);
				iCount++;
			}
		} catch (SocketTimeoutException e) {
		}
		// the first send and one retransmission per table entry before the timeout
		assertEquals(CSipTransactionList.m_iMaxICTReSendCount, iCount);
		assertTrue(strFirst.startsWith("REGISTER "));
		// The peer sent nothing, yet the receive log shows the timeout as a 408 status line.
		assertTrue(m_clsRecvLines.get(0).startsWith("SIP/2.0 408"));
	}

	@Test
	public void RepeatedFinalResponseIsAbsorbed() throws Exception
	{
		m_clsPeer = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5090));
		// With this timeout, receive fails after 5 s if no REGISTER arrives, so the test does not
		// hang.
		m_clsPeer.setSoTimeout(5000);
		Start(5090, "pass1001");

		byte[] arrBuf = new byte[4096];
		DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length);
		m_clsPeer.receive(clsPacket);
		CSipMessage clsRequest = new CSipMessage();
		// Parse signals failure with -1.
		assertTrue(clsRequest.Parse(new String(arrBuf, 0, clsPacket.getLength(), "UTF-8")) != -1);

		byte[] arrResponse = clsRequest.CreateResponse(500, "t1", "server", "127.0.0.1", 5090).toString().getBytes("UTF-8");
		// The same 500 is sent twice to test whether the transaction passes on the duplicate.
		for (int i = 0; i < 2; i++) {
			m_clsPeer.send(new DatagramPacket(arrResponse, arrResponse.length, clsPacket.getSocketAddress()));
		}

		assertEquals("error 500", NextResult(5));
		// The second copy must produce no second callback within 2 s, and only one start line may
		// be logged.
		assertNull(m_clsResults.poll(2, TimeUnit.SECONDS));
		assertEquals(1, m_clsRecvLines.size());
	}
}
