/*
 * Checks re-registration on network changes in two phases. With handover and mobile data on,
 * dropping Wi-Fi for mobile data must bring one more unregistering REGISTER and a REGISTER with a
 * new Call-ID. After logging in again with handover off and LTE only on, Wi-Fi coming back must do
 * the same. Network state is set on the shadow ConnectivityManager and announced with
 * CONNECTIVITY_ACTION. Registrations are told apart by Call-ID snapshots taken before each change.
 */
package com.pelrolix.callmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Handover between Wi-Fi and mobile data (the phone's connectivity broadcasts): with handover on,
 * the app registers again over the network the phone moved to; with LTE only, Wi-Fi coming back
 * makes it register again (over mobile data).
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	/** How many REGISTERs the app sent to end its registration. */
	private static int unregistrations() {
		return TestPhone.count(TestPhone.sent(), "REGISTER ", "Expires: 0");
	}

	/** The Call-IDs of the REGISTERs the app sent. */
	private static Set<String> registrations() {
		Set<String> set = new HashSet<String>();
		for (String strMessage : TestPhone.sent()) {
			if (strMessage.startsWith("REGISTER ")) {
				// Adding 9 skips the text "Call-ID: " itself; the value runs to the carriage
				// return that ends the header line.
				int iStart = strMessage.indexOf("Call-ID: ") + 9;
				set.add(strMessage.substring(iStart, strMessage.indexOf('\r', iStart)));
			}
		}
		return set;
	}

	private static void network(int iType, boolean bConnected) {
		ConnectivityManager connectivity = (ConnectivityManager) TestPhone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				iType, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(iType, info);
		// Only a connected network becomes the active one, so a disconnect leaves the active
		// network as it was until a later connected call replaces it.
		if (bConnected)
			shadowOf(connectivity).setActiveNetworkInfo(info);
	}

	private static boolean registersAgain(Set<String> before) {
		return TestPhone.waitFor(() -> {
			Set<String> after = registrations();
			// A registration counts as new only when its Call-ID was absent from the snapshot.
			after.removeAll(before);
			return !after.isEmpty();
		}, 10000);
	}

	@Test
	public void idleNetworkChangeRegistersAgain() throws Exception {
		PeerCall.login("1014");
		PeerCall.setting("Use_Handover", true);
		PeerCall.setting("use_mobile", true);
		Set<String> before = registrations();
		int iUnregistered = unregistrations();

		network(ConnectivityManager.TYPE_WIFI, false);
		network(ConnectivityManager.TYPE_MOBILE, true);
		TestPhone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue("not unregistered", TestPhone.waitFor(() -> unregistrations() == iUnregistered + 1, 5000));
		assertTrue("not registered again on mobile data", registersAgain(before));

		PeerCall.loginAgain();
		PeerCall.setting("Use_Handover", false);
		PeerCall.setting("LTEOnly", true);
		Set<String> onMobile = registrations();
		network(ConnectivityManager.TYPE_WIFI, true);
		TestPhone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// The unregister count is cumulative over both phases, so the second change must bring it
		// to the first count plus 2.
		assertTrue("not unregistered", TestPhone.waitFor(() -> unregistrations() == iUnregistered + 2, 5000));
		assertTrue("not registered again with LTE only", registersAgain(onMobile));
	}
}
