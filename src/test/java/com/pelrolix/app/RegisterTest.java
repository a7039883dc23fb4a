/*
 * Two registration runs against the SIP server on loopback. The first starts account 1001, waits
 * for the login-error status, checks that the dialer's hint shows the same text, and checks the
 * exchange of the dialog that ended in a 200: REGISTER, 401, REGISTER with a Digest answer, 200.
 * The second launches account 1002 with a wrong password and checks that the second 401 ends the
 * login, with no third REGISTER and no 200. callIdOf and dialerHint are package-visible static
 * helpers; RegisterFailoverTest also calls dialerHint.
 */
package com.pelrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelrolix.callmanager.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Registration from the app's start, against kamailio (stubs/kamailio.cfg on 127.0.0.1:5060).
 * Kamailio is not the maker's PBX: the register manager's check refuses its 200, and that login
 * error is where the job ends here.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@After
	public void tearDown() {
		// Runs after every test, a failing one included, so what TestPhone started does not carry
		// over into the next test.
		TestPhone.shutdown();
	}

	@Test
	public void registrationReachesTheVendorCheckAndShowsTheLoginError() {
		PhoneanApp app = TestPhone.start("1001").get();
		String strError = app.getString(R.string.notify_loginerror);
		assertTrue("login error shown", TestPhone.waitFor(() -> strError.equals(TestPhone.statusNotification()), 15000));
		// The dialer's number field shows the status as its hint, and it must match the
		// notification's text.
		assertEquals(strError, dialerHint(app));
		assertFalse(Receiver.m_bLogin);

		// the dialog answered with 200: REGISTER, 401, REGISTER with the Digest answer, 200
		String strCallId = callIdOf(TestPhone.received(), "SIP/2.0 200", 1);
		// Both lists are filtered by the same Call-ID, so the sent list holds only that dialog's
		// two REGISTERs and the received list holds only its 401 and its 200.
		List<String> listRegister = TestPhone.withCallId(TestPhone.sent(), strCallId);
		List<String> listReply = TestPhone.withCallId(TestPhone.received(), strCallId);
		assertEquals(2, listRegister.size());
		assertEquals(2, listReply.size());
		assertTrue(listRegister.get(0).startsWith("REGISTER sip:127.0.0.1 SIP/2.0"));
		assertEquals("<sip:1001@127.0.0.1>", TestPhone.header(listRegister.get(0), "To").replaceAll(".*(<.*>).*", "$1"));
		// The first REGISTER goes out without credentials. That is what draws the 401 and its
		// WWW-Authenticate challenge, which is checked next.
		assertNull(TestPhone.header(listRegister.get(0), "Authorization"));
		assertTrue(listReply.get(0).startsWith("SIP/2.0 401"));
		assertTrue(TestPhone.header(listReply.get(0), "WWW-Authenticate").startsWith("Digest realm=\"127.0.0.1\""));
		assertTrue(TestPhone.header(listRegister.get(1), "Authorization").startsWith("Digest username=\"1001\", realm=\"127.0.0.1\""));
		assertTrue(listReply.get(1).startsWith("SIP/2.0 200"));
		// The authenticated retry keeps the Call-ID but takes the next sequence number, so its
		// reply carries "2 REGISTER".
		assertEquals("2 REGISTER", TestPhone.header(listReply.get(1), "CSeq"));
	}

	@Test
	public void wrongPasswordEndsInTheLoginErrorWithoutAnotherTry() throws InterruptedException {
		// The account is set up here with its own password instead of through start, and the
		// network and launch are set up the same way.
		TestPhone.setAccount("1002", "wrong1002", TestPhone.SERVER);
		TestPhone.setLoopbackNetwork();
		PhoneanApp app = TestPhone.launch().get();
		String strError = app.getString(R.string.notify_loginerror);

		// kamailio refuses the credentials with a second 401
		assertTrue(TestPhone.waitFor(() -> callIdOf(TestPhone.received(), "SIP/2.0 401", 2) != null, 15000));
		assertTrue(TestPhone.waitFor(() -> strError.equals(TestPhone.statusNotification()), 8000));
		assertEquals(strError, dialerHint(app));

		// Waits one more second after the error shows, so a third REGISTER sent late would still
		// appear in the count below.
		Thread.sleep(1000);
		String strCallId = callIdOf(TestPhone.received(), "SIP/2.0 401", 2);
		List<String> listRegister = TestPhone.withCallId(TestPhone.sent(), strCallId);
		assertEquals("no third REGISTER with the refused password", 2, listRegister.size());
		assertTrue(TestPhone.header(listRegister.get(1), "Authorization").startsWith("Digest username=\"1002\""));
		assertEquals(0, TestPhone.count(TestPhone.received(), "SIP/2.0 200"));
		assertFalse(Receiver.m_bLogin);
	}

	/** The Call-ID of the first dialog with iCount messages that start with strStart, or null. */
	static String callIdOf(List<String> listMessages, String strStart, int iCount) {
		// Messages are scanned in list order, and for each one the whole dialog sharing its
		// Call-ID is counted. The first dialog whose count of messages starting with strStart
		// equals iCount exactly wins, so a dialog with three 401s does not match iCount 2. An
		// empty list gives null.
		for (String strMessage : listMessages) {
			String strCallId = TestPhone.header(strMessage, "Call-ID");
			if (TestPhone.count(TestPhone.withCallId(listMessages, strCallId), strStart) == iCount)
				return strCallId;
		}
		return null;
	}

	static String dialerHint(PhoneanApp app) {
		// The dialer page is looked up by its id "PageDialer" in the tab host's
		// LocalActivityManager. String.valueOf turns an unset hint into the text "null", which
		// then fails the comparison with the error string.
		EditText digits = (EditText) app.getLocalActivityManager().getActivity("PageDialer").findViewById(R.id.dial_edittext);
		return String.valueOf(digits.getHint());
	}
}
