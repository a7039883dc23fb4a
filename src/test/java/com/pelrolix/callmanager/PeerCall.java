package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.pelrolix.app.DeviceContactsProvider;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The far end of the tests in this package: sipp (Debian's sip-tester) running a scenario kept in
 * src/test/resources/sipp/ against kamailio on 127.0.0.1:5060, from the loopback ports 5080-5089;
 * the app logged in; and the activities it starts, the call screen among them.
 */
final class PeerCall {
	private PeerCall() { }

	private static final List<SippPhone> m_listSipp = new ArrayList<SippPhone>();

	/**
	 * The app launched for strUser, registered with kamailio (none of the user's earlier bindings
	 * left there) and logged in as a passed vendor check would leave it, once the check has refused
	 * kamailio's 200; with the device's contacts provider, where the app looks callers up.
	 */
	static ActivityController<PhoneanApp> login(String strUser) throws Exception {
		assertSippEnded(sipp("unregister.xml", strUser, 5089, strUser), 5000);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		ActivityController<PhoneanApp> app = TestPhone.start(strUser);
		loginAgain();
		return app;
	}

	/** Once the vendor check has refused the 200 of a new registration, logs the app in. */
	static void loginAgain() {
		String strRefused = TestPhone.app().getString(R.string.notify_loginerror);
		assertTrue("200 not refused", TestPhone.waitFor(() -> strRefused.equals(Receiver.getInstance().m_strNotifyText), 15000));
		assertTrue("not logged in", TestPhone.forceLogin(5000));
	}

	/** Changes a setting as the settings screen does: the file, then AppSettings told of the key. */
	static void setting(String strKey, Object value) {
		if (value instanceof Boolean)
			TestPhone.preferences().edit().putBoolean(strKey, (Boolean) value).commit();
		else
			TestPhone.preferences().edit().putString(strKey, (String) value).commit();
		Receiver.getInstance().mAppSetting.sharedPreferenceChanged(TestPhone.preferences(), strKey);
	}

	/**
	 * Starts sipp with the scenario for one call to or from strService, its SIP on 127.0.0.1:iPort
	 * and its media on iPort + 4, authenticating as the test user strUser where asked (null: no
	 * user). The process ends by itself: 0 when the scenario ran through.
	 */
	static SippPhone sipp(String strScenario, String strService, int iPort, String strUser) throws IOException {
		List<String> listArgs = new ArrayList<String>(Arrays.asList("-s", strService, "-p", String.valueOf(iPort),
				"-mi", TestPhone.SERVER, "-mp", String.valueOf(iPort + 4)));
		if (strUser != null)
			listArgs.addAll(Arrays.asList("-au", strUser, "-ap", "pass" + strUser));
		listArgs.add(TestPhone.SERVER + ":5060");
		SippPhone sipp = SippPhone.start(strScenario, listArgs.toArray(new String[0]));
		m_listSipp.add(sipp);
		return sipp;
	}

	/** Ends the sipp runs of a test and removes their files. */
	static void stopSipp() {
		for (SippPhone sipp : m_listSipp)
			sipp.stop();
		m_listSipp.clear();
	}

	/** The last intent the app started an activity of class cls with, waiting up to ms for one. */
	static Intent started(Class<? extends Activity> cls, long lMs) {
		Intent[] arrIntent = new Intent[1];
		assertTrue("no " + cls.getSimpleName() + " started", TestPhone.waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(TestPhone.app()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
					arrIntent[0] = intent;
			}
			return arrIntent[0] != null;
		}, lMs));
		return arrIntent[0];
	}

	/** The activity the app asked for, created and resumed. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls, long lMs) {
		ActivityController<T> activity = Robolectric.buildActivity(cls, started(cls, lMs)).setup();
		TestPhone.idle();
		return activity;
	}

	/** The call screen the app opened for an incoming call, its Accept button pressed: the call is up. */
	static ActivityController<PageCallControl> answer(long lMs) {
		ActivityController<PageCallControl> screen = open(PageCallControl.class, lMs);
		assertTrue("Accept not ready", TestPhone.waitFor(() -> screen.get().findViewById(R.id.btnCallAccept).isEnabled(), 5000));
		screen.get().findViewById(R.id.btnCallAccept).performClick();
		assertTrue("call not up", TestPhone.waitFor(() -> Receiver.getInstance().m_iCallState[0] == 3, 5000));
		return screen;
	}

	/** The app's notification with that id, once it is shown within ms. */
	static Notification notification(int iId, long lMs) {
		NotificationManager manager = (NotificationManager) TestPhone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("no notification " + iId, TestPhone.waitFor(() -> shadowOf(manager).getNotification(iId) != null, lMs));
		return shadowOf(manager).getNotification(iId);
	}

	/**
	 * Taps the notification: its intent must open the trampoline activity of class cls, which is
	 * run; returns the intent it started PhoneanApp with.
	 */
	static Intent tap(Notification notification, Class<? extends Activity> cls) {
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(cls, intent).setup();
		return started(PhoneanApp.class, 2000);
	}

	/** Hangs up from the call screen. */
	static void hangUp(PageCallControl screen) {
		screen.findViewById(R.id.btnCancelHangup).performClick();
		TestPhone.idle();
	}

	/** Waits, running the app meanwhile, until sipp has run its scenario through. */
	static void assertSippEnded(SippPhone sipp, long lMs) {
		int iExit = sipp.exitCode(lMs);
		assertTrue("sipp still runs", iExit != -1);
		assertEquals("sipp exit code", 0, iExit);
	}
}
