/*
 * Drives the app through SmsDriver and TestPhone in two phases. First, a send while 1008 has no
 * registration fails, and that failure is tracked through the drafts count in the spinner label.
 * Then a sipp phone registers as 1008, and the same draft is sent from its page, with the spinner
 * labels polled until the counts move.
 */
package com.pelrolix.app;

import static com.pelrolix.app.SmsDriver.boxLabels;
import static com.pelrolix.app.SmsDriver.context;
import static com.pelrolix.app.SmsDriver.openBox;
import static com.pelrolix.app.SmsDriver.showBox;
import static com.pelrolix.app.SmsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrolix.callmanager.SippPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A message kamailio could not deliver stays in the drafts box; its page's button opens the writer
 * with it, and sending deletes the draft and sends it anew, to 1008's phone (sipp) this time.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsDraftTest
{
	@After
	public void tearDown()
	{
		TestPhone.shutdown();
	}

	@Test
	public void aDraftIsSentAgainFromTheDraftsBox() throws Exception
	{
		PageSMSBox box = openBox(SmsDriver.loggedIn().get());
		SmsDriver.sendUndelivered(box, "see you at 6");
		assertTrue(SmsDriver.toasted("Message could not be sent."));
		// The label changes asynchronously, so it is polled with the looper idled instead of read
		// once; position 2 is the drafts entry.
		assertTrue(TestPhone.waitFor(() -> boxLabels(box).get(2).equals("Drafts(1)"), 5000));
		assertEquals(Arrays.asList("1008: see you at 6"), showBox(box, 2, 1));

		SippPhone peer = SmsDriver.peerWaits("sms-to-1008.xml");
		try {
			// The registration must precede the resend, or kamailio would answer 404 again; the
			// finally block registers with expires 0 so the next test finds 1008 unregistered.
			assertTrue("1008 registered", SmsDriver.registerPeer(60));
			PageSMSView view = SmsDriver.view(box, 0);
			assertEquals("Forward", text(view, R.id.btnReply));
			assertTrue(view.findViewById(R.id.btnReply).performClick());
			PageSMSWrite writer = SmsDriver.nextWriter("1008", "see you at 6");
			assertTrue(writer.findViewById(R.id.btnSendSMS).performClick());

			assertEquals(0, peer.exitCode(10000));
			// The MESSAGE body carries the text as Base64 of its EUC-KR bytes, so the trace is
			// matched against context() rather than the plain text.
			assertTrue(peer.trace().contains("context=\"" + context("see you at 6") + "\""));
			assertTrue(TestPhone.waitFor(() -> boxLabels(box).subList(1, 3).equals(Arrays.asList("Sent(1)", "Drafts(0)")), 5000));
			assertEquals(Arrays.asList("1008: see you at 6"), showBox(box, 1, 1));
		} finally {
			peer.stop();
			SmsDriver.registerPeer(0);
		}
	}
}
