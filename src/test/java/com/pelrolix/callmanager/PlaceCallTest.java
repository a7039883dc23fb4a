/*
 * Each test here dials 7000 from the call screen of the base class's app, logged in as 1004,
 * against a sipp callee that is started first. It then checks the SIP the app sent and received,
 * what the call screen shows, and what the media socket in m_clsPeer's place, m_clsMedia, counts
 * and sends. The callee is always started before CallJob.dial because SippPhone.callee sleeps 300
 * ms, which gives sipp time to listen before the INVITE reaches it. Each call end is confirmed
 * three ways: sipp's scenario completes, statistics(0) turns null, and the screen finishes.
 */
package com.pelrolix.callmanager;

import static com.pelrolix.callmanager.CallJob.click;
import static com.pelrolix.callmanager.CallJob.sentOnce;
import static com.pelrolix.callmanager.CallJob.statistic;
import static com.pelrolix.callmanager.CallJob.statistics;
import static com.pelrolix.callmanager.CallJob.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Placing a call from the dialer to the test number 7000 (a sipp phone behind kamailio), with
 * the voice engine stand-in: the INVITE and its SDP, ringing, the answer, the media, and the ends
 * of the call: the app hangs up (BYE), the peer hangs up (BYE), the app cancels before the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest extends CallTestBase
{
	public PlaceCallTest()
	{
		super("1004");
	}

	@Test
	public void CallRingsIsAnsweredSendsMediaToThePeersSdpAndHangsUpWithBye() throws Exception
	{
		// The -d 3000 option sets sipp's default pause to 3 s. The timer check below relies on
		// that gap between dialling and the answer.
		m_clsPeer = SippPhone.callee("callee-answers.xml", "-d", "3000");
		PageCallControl clsScreen = CallJob.dial(m_clsApp, SippPhone.NUMBER);

		String strInvite = sentOnce("INVITE sip:7000@127.0.0.1", "Proxy-Authorization: Digest", "Content-Type: application/sdp", "c=IN IP4 127.0.0.1");
		// The app's own media port is read from its INVITE. It is checked later as the source port
		// of the RTP the peer receives, which shows the channel uses the port it offered.
		int iLocalPort = CallJob.mediaPort(strInvite);
		assertEquals(SippPhone.NUMBER, text(clsScreen, R.id.callerInfoFirst1));
		assertEquals("Connecting...", text(clsScreen, R.id.callStatus1));
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.received(), "SIP/2.0 180") > 0, 5000));

		// answered: the screen shows the call and its timer; the channel sends to the SDP's address
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(clsScreen, R.id.callStatus1)), 5000));
		sentOnce("ACK sip:7000@", "CSeq: 2 ACK");
		assertEquals(SippPhone.NUMBER, text(clsScreen, R.id.callerInfoFirst1));
		Chronometer clsTimer = clsScreen.findViewById(R.id.callduration1);
		assertEquals(View.VISIBLE, clsTimer.getVisibility());
		assertEquals("00:00", text(clsScreen, R.id.callduration1));
		// Suppose the answer comes 3 s after dialling. After 1200 ms of running, a timer based at
		// the answer reads about 1200 ms, while one based at the dial would read about 4200 ms.
		// The check below accepts only values from 1200 up to 3000.
		TestPhone.run(1200);
		// counting from the answer, not from the dialling 3 s before it
		long lCounted = SystemClock.elapsedRealtime() - clsTimer.getBase();
		assertTrue(lCounted + " ms", lCounted >= 1200 && lCounted < 3000);
		ImageView clsQos = clsScreen.findViewById(R.id.packet_lost_Image1);
		assertEquals(View.VISIBLE, clsQos.getVisibility());
		assertEquals(R.drawable.qos_sunny, shadowOf(clsQos.getDrawable()).getCreatedFromResId());
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() >= 10, 2000));
		assertEquals(iLocalPort, m_clsMedia.fromPort());
		assertTrue(statistic(0, 7) >= 10);
		// and plays out what the peer sends
		for (int iSeq = 1; iSeq <= 3; iSeq++)
			m_clsMedia.send(iLocalPort, iSeq);
		assertTrue(TestPhone.waitFor(() -> statistic(0, 9) == 3, 2000));

		click(clsScreen, R.id.btnCancelHangup);
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "BYE sip:7000@") == 1, 5000));
		m_clsPeer.assertCallDone(5000);
		// The line's statistics disappear once the call is torn down.
		assertTrue(TestPhone.waitFor(() -> statistics(0) == null, 2000));
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}

	@Test
	public void PeerHangsUpWithBye() throws Exception
	{
		m_clsPeer = SippPhone.callee("callee-hangs-up.xml");
		PageCallControl clsScreen = CallJob.dial(m_clsApp, SippPhone.NUMBER);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(clsScreen, R.id.callStatus1)), 5000));
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() > 0, 2000));

		// CSeq 101 belongs to the peer's BYE, so this waits for the app's 200 answering the peer's
		// hang-up, not for a BYE of its own.
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "SIP/2.0 200", "CSeq: 101 BYE") == 1, 5000));
		m_clsPeer.assertCallDone(5000);
		assertTrue(TestPhone.waitFor(() -> statistics(0) == null, 2000));
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
		// The first line's call state is back to 0, the value it has with no call.
		assertEquals(0, Receiver.getInstance().m_iCallState[0]);
	}

	@Test
	public void HangingUpBeforeTheAnswerCancels() throws Exception
	{
		m_clsPeer = SippPhone.callee("callee-rings.xml");
		PageCallControl clsScreen = CallJob.dial(m_clsApp, SippPhone.NUMBER);
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.received(), "SIP/2.0 180") > 0, 5000));

		click(clsScreen, R.id.btnCancelHangup);
		// Before the 200 arrives there is no dialog to end, so hanging up sends a CANCEL. The next
		// assertion checks that no BYE was sent at all.
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "CANCEL sip:7000@") == 1, 5000));
		m_clsPeer.assertCallDone(5000);
		assertEquals(0, TestPhone.count(TestPhone.sent(), "BYE "));
		assertTrue(TestPhone.waitFor(() -> statistics(0) == null, 2000));
		assertTrue(TestPhone.waitFor(clsScreen::isFinishing, 5000));
	}
}
