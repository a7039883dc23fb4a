package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.SettingsDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cellular call while a SIP call is up (the phone's PHONE_STATE broadcasts): refused while the
 * auto-reject setting is on, and with it off, the SIP call put on hold once the cellular call is
 * taken. With SIP auto-reject off, a SIP call that comes while a cellular call rings can be answered.
 */
@RunWith(RobolectricTestRunner.class)
public class CellularCallTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		CallJob.close();
		TestPhone.shutdown();
	}

	private static void phoneState(String strState) {
		TestPhone.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, strState));
		TestPhone.idle();
	}

	@Test
	public void cellularCallIsRefusedOrHoldsTheSipCall() throws Exception {
		PeerCall.login("1014");
		PeerCall.sipp("caller-1015.xml", "1014", 5080, "1015");
		PeerCall.answer(10000);
		int iSent = TestPhone.sent().size();

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(TestPhone.app().getString(R.string.message_auto_rejected_cdmacall), SettingsDriver.toastText());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals("the SIP call left as it was", 3, Receiver.getInstance().m_iCallState[0]);
		assertEquals(iSent, TestPhone.sent().size());

		PeerCall.setting("auto_reject_CDMAcall", false);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(TestPhone.app().getString(R.string.message_sipcallisheld), SettingsDriver.toastText());
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals("no hold", 1, TestPhone.count(TestPhone.sent(), "INVITE sip:1015@", "a=sendonly"));
		assertTrue("hold not taken", TestPhone.waitFor(() ->
				TestPhone.count(TestPhone.received(), "SIP/2.0 200", "CSeq: 1 INVITE", "a=recvonly") == 1, 5000));
	}

	@Test
	public void sipCallWhileACellularCallRingsCanBeAnsweredWithSipAutoRejectOff() throws Exception {
		PeerCall.login("1014");
		PeerCall.setting("auto_reject_SIPcall", false);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		PeerCall.sipp("caller-1015.xml", "1014", 5080, "1015");
		PeerCall.answer(10000);
		assertEquals(0, TestPhone.count(TestPhone.sent(), "SIP/2.0 488"));
	}
}
