/*
 * Each test starts a sipp caller that calls the base class's user, 1005, through kamailio. The
 * Ringing helper then waits up to 10 s for the app to open the call screen. It checks that the
 * screen reads Incoming call from 7000 and that the app sent a 180 for the INVITE. After that the
 * test acts on the screen, or waits for the caller, and checks the final response the app sent and
 * that sipp's scenario completed.
 */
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
 * Receiving a call: a sipp caller (7000) calls the app's user through kamailio; the call screen
 * rings, and the user answers, declines, or sends the call on to a typed number; or the caller
 * gives up before the answer. A call that asks for an automatic answer is answered untouched.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveCallTest extends CallTestBase
{
	public ReceiveCallTest()
	{
		super("1005");
	}

	private PageCallControl Ringing(String strScenario) throws Exception
	{
		// The caller must be started before callScreen waits, because the app opens the screen
		// only once the INVITE arrives.
		m_clsPeer = SippPhone.caller(strScenario, User());
		PageCallControl clsScreen = CallJob.callScreen(10000);
		assertTrue(TestPhone.waitFor(() -> "Incoming call".equals(text(clsScreen, R.id.callStatus1)), 5000));
		assertEquals("7000", text(clsScreen, R.id.callerInfoFirst1));
		sentOnce("SIP/2.0 180", "CSeq: 1 INVITE");
		return clsScreen;
	}

	@Test
	public void AnsweredCallSendsMediaToTheCallerAndEndsWithTheCallersBye() throws Exception
	{
		PageCallControl clsScreen = Ringing("caller-hangs-up.xml");

		click(clsScreen, R.id.btnCallAccept);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(clsScreen, R.id.callStatus1)), 5000));
		// The 200 carries SDP with a loopback address, which is where the caller's media is
		// expected to go.
		sentOnce("SIP/2.0 200", "CSeq: 1 INVITE", "Content-Type: application/sdp", "c=IN IP4 127.0.0.1");
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() >= 10, 3000));

		// CSeq 2 is the caller's BYE, and the app's 200 to it ends the call.
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "SIP/2.0 200", "CSeq: 2 BYE") == 1, 5000));
		m_clsPeer.assertCallDone(5000);
		assertTrue(TestPhone.waitFor(() -> statistics(0) == null, 2000));
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}

	@Test
	public void CallAskingForAnAutomaticAnswerIsAnsweredUntouched() throws Exception
	{
		m_clsPeer = SippPhone.caller("caller-auto-answer.xml", User());
		PageCallControl clsScreen = CallJob.callScreen(10000);
		// The call reaches In call without Accept being clicked.
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(clsScreen, R.id.callStatus1)), 5000));
		sentOnce("SIP/2.0 200", "CSeq: 1 INVITE", "Content-Type: application/sdp");
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() > 0, 3000));

		m_clsPeer.assertCallDone(8000);
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}

	@Test
	public void HangingUpWhileItRingsDeclinesWith603() throws Exception
	{
		PageCallControl clsScreen = Ringing("caller-declined.xml");

		// A hang-up while the call rings answers the INVITE with 603 instead of sending a BYE.
		click(clsScreen, R.id.btnCancelHangup);
		m_clsPeer.assertCallDone(5000);
		sentOnce("SIP/2.0 603", "CSeq: 1 INVITE");
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}

	@Test
	public void CallerCancelsWhileItRings() throws Exception
	{
		PageCallControl clsScreen = Ringing("caller-cancels.xml");

		// No button is pressed here. The caller's CANCEL ends the call, and the app closes the
		// INVITE transaction with 487.
		m_clsPeer.assertCallDone(8000);
		sentOnce("SIP/2.0 487", "CSeq: 1 INVITE");
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}

	@Test
	public void NumberTypedWhileItRingsDeflectsTheCallWith302() throws Exception
	{
		PageCallControl clsScreen = Ringing("caller-deflected.xml");

		// The dial pad lets the user type a number, and Accept then sends the call on to it. The
		// 302's Contact header names 1006 at the server.
		click(clsScreen, R.id.btnCallDialer);
		CallJob.type(clsScreen, "1006");
		assertEquals("1006", text(clsScreen, R.id.dial_edittext));
		click(clsScreen, R.id.btnCallAccept);

		m_clsPeer.assertCallDone(5000);
		sentOnce("SIP/2.0 302", "CSeq: 1 INVITE", "Contact: <sip:1006@127.0.0.1");
	}
}
