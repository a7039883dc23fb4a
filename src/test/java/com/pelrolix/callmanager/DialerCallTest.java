package com.pelrolix.callmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A call dialled in the phone's own dialer (NEW_OUTGOING_CALL): the app takes it off the cellular
 * network and offers it in its selection screen, which places it as the preferred-type setting
 * says: back on the cellular network, through the app (an INVITE), or after asking the user.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerCallTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	/** Dials strNumber in the phone's dialer; the number the cellular call then goes to, null if none. */
	private static String dial(String strNumber) {
		String[] arrResult = { "unset" };
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, strNumber);
		TestPhone.app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				arrResult[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, strNumber, null);
		assertTrue(TestPhone.waitFor(() -> !"unset".equals(arrResult[0]), 2000));
		return arrResult[0];
	}

	@Test
	public void dialledNumberGoesWhereThePreferredTypeSays() throws Exception {
		PeerCall.login("1014");
		shadowOf((TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01055550000");

		PeerCall.setting("PreferredType", "E_GeneralCall_Only");
		assertNull("cellular call not taken off", dial("1016"));
		PeerCall.open(CallSelectionDialog.class, 2000);
		Intent cellular = shadowOf(TestPhone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, cellular.getAction());
		assertEquals("tel:1016", cellular.getDataString());
		assertEquals("the chosen cellular call passes", "1016", dial("1016"));
		// that call ends: the next one is taken off again
		TestPhone.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		TestPhone.idle();

		PeerCall.setting("PreferredType", "E_Always_Ask");
		assertNull(dial("1016"));
		PeerCall.open(CallSelectionDialog.class, 2000);
		assertArrayEquals(new CharSequence[] { TestPhone.app().getString(R.string.app_name), TestPhone.app().getString(R.string.generalcall_name) },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

		PeerCall.setting("PreferredType", "E_iPECS_Communicator_Only");
		assertNull(dial("1016"));
		PeerCall.open(CallSelectionDialog.class, 2000);
		assertTrue("no INVITE to 1016", TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "INVITE sip:1016@127.0.0.1") > 0, 3000));
	}
}
