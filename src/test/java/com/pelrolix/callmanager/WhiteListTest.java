/*
 * The test works through TestPhone helpers and Robolectric's Wi-Fi shadow in a fixed order. It
 * writes the white list to the preferences before the phone starts, then checks the refusal toast
 * and that no REGISTER was sent. Next it plants a scan result and fires the scan broadcast,
 * expecting the app to enable and save the listed network. Last it sets the connection info to the
 * listed SSID and waits for the first REGISTER.
 */
package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The Wi-Fi white list: on a Wi-Fi network not in the list the app does not register and says
 * so; when a scan finds a listed network the phone knows, the app switches the phone to it, and
 * registers there.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {
	@After
	public void tearDown() {
		TestPhone.shutdown();
	}

	@Test
	public void appRegistersOnlyOnWhiteListedWiFiAndJoinsOneInRange() throws Exception {
		// Committed before TestPhone.start so the start already sees the list switched on, with
		// "office" as its one entry, the SSID the scan offers later.
		TestPhone.preferences().edit().putBoolean("use_whitelist", true).putString("WhiteList1", "office").commit();
		TestPhone.start("1014");
		String strRefused = TestPhone.app().getString(R.string.AddWhiteList);
		assertTrue("not refused on Wi-Fi \"loopback\"", TestPhone.waitFor(() -> ShadowToast.showedToast(strRefused), 10000));
		// Checked only after the refusal toast has shown, so any REGISTER sent up to the refusal
		// fails the test.
		assertEquals(0, TestPhone.count(TestPhone.sent(), "REGISTER"));

		WifiManager wifi = (WifiManager) TestPhone.app().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration office = new WifiConfiguration();
		// Android keeps a configured SSID inside double quotes, while the scan result below
		// carries it bare, so the app has to match the two forms.
		office.SSID = "\"office\"";
		int iOffice = wifi.addNetwork(office);
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("office", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -50, 2412)));
		TestPhone.broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The app must enable exactly the id addNetwork returned, passing true as enableNetwork's
		// second argument.
		assertEquals(new Pair<Integer, Boolean>(iOffice, true), shadowOf(wifi).getLastEnabledNetwork());
		assertTrue(shadowOf(wifi).wasConfigurationSaved());

		WifiInfo joined = wifi.getConnectionInfo();
		// The test sets the SSID on the connection info itself, so the app now finds the phone on
		// "office".
		shadowOf(joined).setSSID("office");
		shadowOf(wifi).setConnectionInfo(joined);
		assertTrue("no REGISTER on \"office\"", TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "REGISTER sip:127.0.0.1") > 0, 10000));
	}
}
