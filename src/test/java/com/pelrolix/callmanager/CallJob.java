package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolix.app.DeviceContactsProvider;
import com.pelrolix.app.PageDialer;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The call jobs as the user and Android drive them: the dialer's call button, the activities the
 * app starts, the call screen's views; and the voice engine's state read through the native
 * queries CGipsFactory has.
 */
final class CallJob
{
	// the activities started here, closed by close()
	private static final List<ActivityController<? extends Activity>> m_listStarted = new ArrayList<ActivityController<? extends Activity>>();

	private CallJob() { }

	/** The app of the test user, launched and logged in, with the device's contacts provider. */
	static ActivityController<PhoneanApp> login(String strUser)
	{
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		ActivityController<PhoneanApp> clsApp = TestPhone.start(strUser);
		assertTrue("not logged in", TestPhone.forceLogin(20000));
		return clsApp;
	}

	/**
	 * Types the number on the dialer tab and presses its call button; the app opens
	 * CallSelectionDialog, which places the call. Returns the call screen the app then opens.
	 */
	static PageCallControl dial(PhoneanApp clsApp, String strNumber)
	{
		clsApp.getTabHost().setCurrentTab(PhoneanApp.TAB_DIALER);
		TestPhone.idle();
		PageDialer clsDialer = (PageDialer) clsApp.getCurrentActivity();
		((EditText) clsDialer.findViewById(R.id.dial_edittext)).setText(strNumber);
		clsDialer.findViewById(R.id.dialsipcall_button).performClick();
		start(CallSelectionDialog.class, 2000);
		return callScreen(5000);
	}

	/** The call screen, once the app has asked for it. */
	static PageCallControl callScreen(long lMs)
	{
		return start(PageCallControl.class, lMs);
	}

	/**
	 * Starts the activity of class cls that the app asked for, created and resumed. The app asks
	 * for the call screen on several state changes before it is up; those requests go to the one
	 * screen started here.
	 */
	static <T extends Activity> T start(Class<T> cls, long lMs)
	{
		ActivityController<T> clsController = Robolectric.buildActivity(cls, PeerCall.started(cls, lMs));
		m_listStarted.add(clsController);
		clsController.setup();
		TestPhone.idle();
		return clsController.get();
	}

	/**
	 * After a test: the activities started here are closed as Android closes them (paused,
	 * stopped and destroyed). A call screen closed in a call keeps its registration with Receiver
	 * (PageCallControl.onDestroy), which a new process would not have.
	 */
	static void close()
	{
		for (ActivityController<? extends Activity> clsController : m_listStarted) {
			try {
				clsController.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		m_listStarted.clear();
		Receiver.mCallStateEvent = null;
	}

	static void click(Activity clsActivity, int iId)
	{
		View clsView = clsActivity.findViewById(iId);
		assertTrue(clsActivity.getResources().getResourceEntryName(iId) + " is disabled", clsView.isEnabled());
		assertTrue(clsView.performClick());
		TestPhone.idle();
	}

	/** Long-presses the view and picks the entry with that title from the context menu it opens. */
	static void chooseContextItem(Activity clsActivity, int iId, String strTitle)
	{
		assertTrue(clsActivity.findViewById(iId).performLongClick());
		AlertDialog clsMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView clsItems = clsMenu.getListView();
		for (int i = 0; i < clsItems.getAdapter().getCount(); i++) {
			if (strTitle.equals(String.valueOf(clsItems.getAdapter().getItem(i)))) {
				shadowOf(clsMenu).clickOnItem(i);
				TestPhone.idle();
				return;
			}
		}
		throw new AssertionError("no context item " + strTitle);
	}

	/** Types the digits on the call screen's dial pad. */
	static void type(Activity clsActivity, String strDigits)
	{
		for (char c : strDigits.toCharArray())
			click(clsActivity, clsActivity.getResources().getIdentifier("dial" + c + "_button", "id", clsActivity.getPackageName()));
	}

	static String text(Activity clsActivity, int iId)
	{
		return String.valueOf(((TextView) clsActivity.findViewById(iId)).getText());
	}

	/** The voice engine's statistics of a channel (see PageCallControl.QoS); null when it is closed. */
	static String statistics(int iChannel)
	{
		return Receiver.m_clsGipsFactory.GIPSVE_GetRTCPStatistics(iChannel);
	}

	/** A field of those statistics: 7 packets sent, 9 packets received. */
	static int statistic(int iChannel, int iField)
	{
		String strStatistics = statistics(iChannel);
		assertNotNull("channel " + iChannel + " is closed", strStatistics);
		return Integer.parseInt(strStatistics.split(", ")[iField]);
	}

	/**
	 * The one message the app sent that starts with strStart and holds every part, waiting up to
	 * 3 s for it.
	 */
	static String sentOnce(String strStart, String... arrParts)
	{
		TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), strStart, arrParts) > 0, 3000);
		List<String> listSent = TestPhone.sent();
		assertEquals(strStart + " sent " + TestPhone.firstLines(listSent), 1, TestPhone.count(listSent, strStart, arrParts));
		for (String strMessage : listSent) {
			boolean bAll = strMessage.startsWith(strStart);
			for (String strPart : arrParts)
				bAll &= strMessage.contains(strPart);
			if (bAll)
				return strMessage;
		}
		return null;
	}

	/** The port of the m=audio line of an SDP body. */
	static int mediaPort(String strMessage)
	{
		int iStart = strMessage.indexOf("m=audio ") + 8;
		return Integer.parseInt(strMessage.substring(iStart, strMessage.indexOf(' ', iStart)));
	}
}
