/*
 * Drives an answered incoming call into the audio settings page. A peer scenario calls user 1014,
 * and the answered call screen builds its options menu. The audio settings entry is then picked as
 * Android picks an options item. The page that opens must carry the EcMode preference before the
 * call is hung up and the peer must end.
 */
package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.Window;

import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.PageAudioSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The audio settings screen, reached from the call screen's options menu during a call.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
	@After
	public void tearDown() throws Exception {
		// The peer process is stopped before the phone is shut down, also when an assertion failed
		// in mid-call.
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void callScreenMenuOpensAudioSettings() throws Exception {
		PeerCall.login("1014");
		SippPhone caller = PeerCall.sipp("caller-1015.xml", "1014", 5080, "1015");
		PageCallControl screen = PeerCall.answer(10000).get();

		RoboMenu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		MenuItem item = menu.findItem(92);
		assertNotNull("no audio settings in the menu", item);
		assertEquals("Audio settings", item.getTitle().toString());
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
		PageAudioSettings audio = PeerCall.open(PageAudioSettings.class, 2000).get();
		assertEquals("Audio settings", audio.getTitle().toString());
		assertNotNull(audio.findPreference("EcMode"));

		PeerCall.hangUp(screen);
		PeerCall.assertSippEnded(caller, 10000);
	}
}
