package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.ShowTabhost0;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice mail waiting: the server's NOTIFY (a sipp scenario) reaches the logged-in app through
 * kamailio; the app answers it and shows the count in its notification, whose tap opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void waitingMessagesShowTheNotificationThatOpensTheApp() throws Exception {
		PeerCall.login("1014");

		PeerCall.assertSippEnded(PeerCall.sipp("notify-voicemail.xml", "1014", 5081, null), 10000);

		Notification notification = PeerCall.notification(2005, 3000);
		assertEquals("New voice messages: 2", notification.extras.getString(Notification.EXTRA_TITLE));

		Intent app = PeerCall.tap(notification, ShowTabhost0.class);
		assertEquals(99, app.getIntExtra("InitialTab", -1));
		PhoneanApp main = Robolectric.buildActivity(PhoneanApp.class, app).setup().get();
		assertEquals(PhoneanApp.TAB_DIALER, main.getTabHost().getCurrentTab());
	}
}
