package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.ShowTabhost1;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A missed call: the caller (sipp) gives up while the app's call screen rings; the app notifies
 * it, and the notification's tap opens the app on the call log tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void missedCallNotificationOpensTheCallLog() throws Exception {
		PeerCall.login("1014");
		SippPhone caller = PeerCall.sipp("caller-1015-cancels.xml", "1014", 5080, "1015");
		PeerCall.open(PageCallControl.class, 10000);
		PeerCall.assertSippEnded(caller, 15000);

		Notification missed = PeerCall.notification(2004, 3000);
		assertEquals("Missed call: 1015", missed.extras.getString(Notification.EXTRA_TITLE));

		Intent app = PeerCall.tap(missed, ShowTabhost1.class);
		PhoneanApp main = Robolectric.buildActivity(PhoneanApp.class, app).setup().get();
		assertEquals(PhoneanApp.TAB_CALLS, main.getTabHost().getCurrentTab());
	}
}
