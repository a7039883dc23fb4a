package com.pelrolix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SIP over TLS: with the TLS transport set, the engine start hands the phone's certificate, chain,
 * root and key, kept in the program's folder, to the TLS library (CTlsFactory, the native
 * stand-in over OpenSSL), and the stack registers through CTlsSocketFactory with kamailio's TLS
 * listener on 127.0.0.1:5061 (stubs/kamailio.cfg). The register manager's server check refuses
 * kamailio's 200, so the app shows the login error with the TLS status icon.
 */
@RunWith(RobolectricTestRunner.class)
public class SipOverTlsTest {
	private static final String[] FILES = { "macaddr.pem", "macaddr.key", "chainca.pem", "rootca.pem" };
	private TestCerts m_clsCerts;

	@After
	public void tearDown() {
		TestPhone.shutdown();
		TestCerts.deleteFromAppFolder(FILES);
		if (m_clsCerts != null)
			m_clsCerts.delete();
	}

	@Test
	public void registersWithKamailioOverTlsAsFarAsTheServerCheck() throws Exception {
		m_clsCerts = new TestCerts("phone 1013");
		TestCerts.deleteFromAppFolder(FILES);
		m_clsCerts.install("client.pem", "macaddr.pem");
		m_clsCerts.install("client.key", "macaddr.key");
		m_clsCerts.install("chainca.pem", "chainca.pem");
		m_clsCerts.install("rootca.pem", "rootca.pem");

		TestPhone.setAccount("1013");
		TestPhone.preferences().edit().putString("Transport", "TLS").putString("SipServerPort", "5061").commit();
		TestPhone.setLoopbackNetwork();
		TestPhone.launch();

		assertTrue("REGISTER, 401, REGISTER with credentials, 200 over TLS", TestPhone.waitFor(() ->
				TestPhone.count(TestPhone.received(), "SIP/2.0 200", "Via: SIP/2.0/TLS ", "REGISTER") > 0, 15000));
		// RegisterService restarts the engine just after starting it, so the exchange may run twice.
		assertTrue(TestPhone.count(TestPhone.received(), "SIP/2.0 401", "Via: SIP/2.0/TLS ", "REGISTER") > 0);
		assertTrue(TestPhone.count(TestPhone.sent(), "REGISTER sips:127.0.0.1 SIP/2.0", "Via: SIP/2.0/TLS ", "Contact: <sips:1013@", "Authorization: Digest ") > 0);

		NotificationManager manager = (NotificationManager) TestPhone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("login error shown", TestPhone.waitFor(() -> shadowOf(manager).getNotification(2002) != null
				&& "Login failed".equals(String.valueOf(shadowOf(manager).getNotification(2002).tickerText)), 5000));
		Notification notification = shadowOf(manager).getNotification(2002);
		assertEquals(R.drawable.sym_presence_offline_tls, notification.getSmallIcon().getResId());
	}
}
