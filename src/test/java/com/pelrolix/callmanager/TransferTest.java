package com.pelrolix.callmanager;

import static com.pelrolix.callmanager.CallJob.click;
import static com.pelrolix.callmanager.CallJob.sentOnce;
import static com.pelrolix.callmanager.CallJob.statistics;
import static com.pelrolix.callmanager.CallJob.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two lines and transfers in a call to the test number 7000: a blind transfer (REFER to a typed
 * number), a consultation call on the second line with swapping between the lines and an attended
 * transfer (REFER with Replaces), a conference call (the server joins the lines), and a REFER
 * from the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends CallTestBase
{
	public TransferTest()
	{
		super("1004");
	}

	/** A call to 7000 whose sipp answers iCalls calls with the scenario. */
	private void InCall(String strScenario, int iCalls) throws Exception
	{
		InCall(strScenario, "-d", "500", "-m", String.valueOf(iCalls));
	}

	/** Types 7000 on the dial pad the transfer menu opened and calls it on the second line. */
	private void SecondCall()
	{
		CallJob.type(m_clsScreen, SippPhone.NUMBER);
		click(m_clsScreen, R.id.btnCallAccept);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(m_clsScreen, R.id.callStatus2)), 8000));
		assertEquals("On hold", text(m_clsScreen, R.id.callStatus1));
	}

	/** Hangs up twice: the lines are joined, then the one left is ended. */
	private void HangUpBoth() throws Exception
	{
		click(m_clsScreen, R.id.btnCancelHangup);
		assertTrue(TestPhone.waitFor(() -> statistics(0) == null || statistics(1) == null, 5000));
		// the button is back after a second
		assertTrue(TestPhone.waitFor(() -> m_clsScreen.findViewById(R.id.btnCancelHangup).isEnabled(), 3000));
		HangUp();
	}

	@Test
	public void BlindTransferHoldsRefersToTheTypedNumberAndEndsTheCall() throws Exception
	{
		InCall("callee-answers.xml", 1);

		CallJob.chooseContextItem(m_clsScreen, R.id.btnCallTransfer, "Transfer immediately");
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "INVITE sip:7000@", "a=sendonly") == 1, 3000));
		CallJob.type(m_clsScreen, "1005");
		click(m_clsScreen, R.id.btnCallAccept);

		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "BYE sip:7000@") == 1, 5000));
		sentOnce("REFER sip:7000@", "Refer-To: <sip:1005@127.0.0.1");
		sentOnce("SIP/2.0 200", "CSeq: 101 NOTIFY");
		m_clsPeer.assertCallDone(5000);
		assertTrue(TestPhone.waitFor(m_clsScreen::isFinishing, 5000));
	}

	@Test
	public void ConsultationCallSwapsLinesAndTransfersWithReplaces() throws Exception
	{
		InCall("callee-answers.xml", 2);

		// the second line: the first one is held while the number is typed
		click(m_clsScreen, R.id.btnCallTransfer);
		SecondCall();
		assertEquals(2, TestPhone.count(TestPhone.sent(), "ACK sip:7000@", "CSeq: 2 ACK"));

		// swap: hold the second line, take back the first
		click(m_clsScreen, R.id.btn_hold2_2);
		assertTrue(TestPhone.waitFor(() -> "On hold".equals(text(m_clsScreen, R.id.callStatus2)), 5000));
		click(m_clsScreen, R.id.btn_hold1_1);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(m_clsScreen, R.id.callStatus1)), 5000));
		assertEquals("On hold", text(m_clsScreen, R.id.callStatus2));
		sentOnce("INVITE sip:7000@", "CSeq: 4 INVITE", "a=sendrecv");

		// hanging up joins the lines: the held one is referred to the other and ended
		HangUpBoth();
		sentOnce("REFER sip:7000@", "Refer-To: <sip:7000@127.0.0.1", "Replaces=");
		// Replaces names the other line as the callee sees it: the callee's tag is the to-tag
		String strRefer = TestPhone.sent().stream().filter(s -> s.startsWith("REFER ")).findFirst().get();
		String strReplaces = TestPhone.header(strRefer, "Refer-To");
		strReplaces = strReplaces.substring(strReplaces.indexOf("Replaces=") + 9);
		String strCallId = strReplaces.substring(0, strReplaces.indexOf("%3B"));
		String strTo = TestPhone.header(TestPhone.withCallId(TestPhone.received(), strCallId).stream()
				.filter(s -> s.startsWith("SIP/2.0 200")).findFirst().get(), "To");
		assertTrue(strReplaces, strReplaces.startsWith(strCallId + "%3Bto-tag%3D" + strTo.substring(strTo.indexOf("tag=") + 4) + "%3B"));
		assertEquals(2, TestPhone.count(TestPhone.sent(), "BYE sip:7000@"));
	}

	@Test
	public void ConferenceCallAsksTheServerToJoinTheLines() throws Exception
	{
		InCall("callee-answers.xml", 2);

		CallJob.chooseContextItem(m_clsScreen, R.id.btnCallTransfer, "Conference call");
		SecondCall();
		// the server does the mixing: the second call asks it for a conference
		sentOnce("INVITE sip:7000@", "Proxy-Authorization: ", "iPECS-ServiceInfo: system_conf");

		HangUpBoth();
	}

	@Test
	public void ReferFromThePeerCallsTheTargetOnTheOtherLine() throws Exception
	{
		InCall("callee-refers.xml", 2);

		sentOnce("SIP/2.0 202", "CSeq: 101 REFER");
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(m_clsScreen, R.id.callStatus2)), 8000));
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "NOTIFY sip:7000@", "SIP/2.0 200") == 1, 5000));
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "SIP/2.0 200", "CSeq: 102 BYE") == 1, 5000));

		HangUp();
		assertTrue(TestPhone.waitFor(m_clsScreen::isFinishing, 5000));
	}
}
