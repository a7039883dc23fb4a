/*
 * Starts the app registered but without the forced login, then lets a sipp scenario send one
 * MESSAGE. It follows the notification's saved intent: ShowTabhost3 is built from it, and the
 * activity that ShowTabhost3 starts is handed to the running PhoneanApp as a new intent, which
 * lands on the messages box. The row is then opened through SmsDriver.view, and a Reply press is
 * checked to toast and to start nothing.
 */
package com.pelrolix.app;

import static com.pelrolix.app.SmsDriver.boxLabels;
import static com.pelrolix.app.SmsDriver.showBox;
import static com.pelrolix.app.SmsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrolix.callmanager.SippPhone;
import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * A MESSAGE from 1008 (sipp, plain text, the sender in Reply-To) through kamailio: the app answers
 * 200, keeps it unread in the inbox and shows the new-message notification, whose tap opens the
 * messages tab on the inbox; the message's page shows it and marks it read. The app receives
 * while registered, but its Reply waits for the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest
{
	@After
	public void tearDown()
	{
		TestPhone.shutdown();
	}

	@Test
	public void receivedMessageIsUnreadInTheInboxWithANotification() throws Exception
	{
		ActivityController<PhoneanApp> app = SmsDriver.registered();
		SippPhone peer = SmsDriver.peerSends("sms-from-1008.xml");
		try {
			// A zero exit means sipp ran its scenario through without a failure; the peer is
			// stopped in finally even when this assertion throws.
			assertEquals(0, peer.exitCode(10000));
		} finally {
			peer.stop();
		}

		NotificationManager manager = (NotificationManager) TestPhone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestPhone.waitFor(() -> shadowOf(manager).getNotification(2003) != null, 5000));
		Notification notification = shadowOf(manager).getNotification(2003);
		assertEquals("New messages: 1", String.valueOf(shadowOf(notification).getContentTitle()));

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ShowTabhost3.class.getName(), tap.getComponent().getClassName());
		// Robolectric only records the activity that ShowTabhost3 starts, so that intent is
		// fetched next and delivered by hand to the already running PhoneanApp.
		Robolectric.buildActivity(ShowTabhost3.class, tap).setup();
		Intent open = shadowOf(TestPhone.app()).getNextStartedActivity();
		assertNotNull(open);
		app.newIntent(open);
		TestPhone.idle();
		PageSMSBox box = (PageSMSBox) app.get().getCurrentActivity();
		assertTrue(TestPhone.waitFor(() -> boxLabels(box).get(0).equals("Inbox(1/1)"), 5000));
		assertEquals(Arrays.asList("1008: Lunch at noon?"), showBox(box, 0, 1));
		// The notification is expected to be cancelled once the inbox is listed, so its absence is
		// polled for up to 2 s.
		assertTrue(TestPhone.waitFor(() -> shadowOf(manager).getNotification(2003) == null, 2000));

		PageSMSView view = SmsDriver.view(box, 0);
		assertEquals("1008", text(view, R.id.number));
		assertEquals("Lunch at noon?", text(view, R.id.smsMessage).trim());
		assertEquals(0, DatabaseManager.engine(null).getCountSMS(814, 1));

		assertTrue(view.findViewById(R.id.btnReply).performClick());
		// registered() never forced the login, so Reply is refused with a toast, and the
		// assertNull below checks that no writer was started.
		assertTrue(SmsDriver.toasted("Please log in first."));
		assertNull(shadowOf(TestPhone.app()).getNextStartedActivity());
	}
}
