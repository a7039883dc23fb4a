package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.ShowTabhost0;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Voice mail waiting: the server's NOTIFY (a sipp scenario) reaches the logged-in app through
 * kamailio; the app answers it and shows the count in its notification, whose tap opens the app
 * and offers to call the voice-mail number of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void waitingMessagesShowTheNotificationThatCallsTheVoiceMail() throws Exception {
		PeerCall.login("1014");

		PeerCall.assertSippEnded(PeerCall.sipp("notify-voicemail.xml", "1014", 5081, null), 10000);

		Notification notification = PeerCall.notification(2005, 3000);
		assertEquals("New voice messages: 2", notification.extras.getString(Notification.EXTRA_TITLE));

		Intent app = PeerCall.tap(notification, ShowTabhost0.class);
		assertEquals(99, app.getIntExtra("InitialTab", -1));
		ActivityController<PhoneanApp> main = Robolectric.buildActivity(PhoneanApp.class, app).setup();
		assertEquals(PhoneanApp.TAB_DIALER, main.get().getTabHost().getCurrentTab());
		assertTrue("no voice-mail number asked for", ShadowToast.showedToast(main.get().getString(R.string.message_setvoicemessagenumber)));

		// tapped again with the number set, in the open app
		PeerCall.setting("dn_voice_message", "1019");
		main.newIntent(app);
		assertEquals(main.get().getString(R.string.message_checkvoicemessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestPhone.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		PeerCall.open(CallSelectionDialog.class, 2000);
		assertTrue("no INVITE to the voice mail", TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "INVITE sip:1019@127.0.0.1") > 0, 3000));
	}
}
