/*
 * Checks do-not-disturb and forwarding against a peer scenario. Ticking DoNotDisturb in the
 * advanced settings of user 1014 must send exactly one SUBSCRIBE carrying the feature event. A
 * NOTIFY from the scenario must then store forwardImmediate to 1016 in the preferences. It must
 * also raise a status notification whose tap opens the tab host on tab 9.
 */
package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.preference.CheckBoxPreference;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.ShowTabhost9;
import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.PageAdvancedSettings;
import com.pelrolix.app.settings.SettingsDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Call forwarding and do-not-disturb: the setting sends its SUBSCRIBE to the server, and the
 * server's NOTIFY (a sipp scenario) sets the forwarding, which the status notification then shows
 * and whose tap opens the app on the tab it names.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void settingSubscribesAndServerNotifySetsForwarding() throws Exception {
		ActivityController<PageAdvancedSettings> settings = SettingsDriver.openSettings(PeerCall.login("1014"));
		SettingsDriver.click(settings.get(), (CheckBoxPreference) settings.get().findPreference("DoNotDisturb"));
		// Exactly one match is required, so a repeated SUBSCRIBE fails the test as surely as a
		// missing one.
		assertTrue("no do-not-disturb SUBSCRIBE", TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "SUBSCRIBE sip:127.0.0.1",
				"Event: ipecs-feature-event", "<SetDoNotDisturb", "<doNotDisturbOn>true</doNotDisturbOn>") == 1, 3000));
		// The settings page is closed as Android closes it before the NOTIFY scenario starts.
		settings.pause().stop().destroy();

		// The scenario gets no caller number and must finish within 10 s.
		PeerCall.assertSippEnded(PeerCall.sipp("notify-forwarding.xml", "1014", 5081, null), 10000);

		assertTrue("forwarding not saved", TestPhone.waitFor(() ->
				"forwardImmediate".equals(TestPhone.preferences().getString("CallForwardType", null)), 2000));
		assertEquals("1016", TestPhone.preferences().getString("CallForwardNumber", null));
		Notification status = PeerCall.notification(2002, 0);
		assertEquals("Forward always(to:1016)", status.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(9, PeerCall.tap(status, ShowTabhost9.class).getIntExtra("InitialTab", -1));
	}
}
