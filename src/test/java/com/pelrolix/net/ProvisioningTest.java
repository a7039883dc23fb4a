package com.pelrolix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.PageAdvancedSettings;
import com.pelrolix.app.settings.SettingsDriver;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Provisioning: with UseProvisioning on, the engine start fetches the configuration file from the
 * provisioning server over HTTPS, applies it and, for the TLS transport it names, fetches the
 * certificates the include lines name and registers over TLS with them. The servers are the
 * test's own on 127.0.0.1: an HTTPS file server and a SIP-over-TLS listener that requires the
 * phone's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	private TestCerts m_clsCerts;
	private HttpsServer m_clsHttps;
	private SSLServerSocket m_clsSipServer;
	private String m_strImei;
	private final List<String> m_listRequests = new Vector<String>();
	private final LinkedBlockingQueue<String> m_clsRegisters = new LinkedBlockingQueue<String>();

	@After
	public void tearDown() throws IOException {
		TestPhone.shutdown();
		if (m_clsHttps != null)
			m_clsHttps.stop(0);
		if (m_clsSipServer != null)
			m_clsSipServer.close();
		deleteAppFiles();
		if (m_clsCerts != null)
			m_clsCerts.delete();
	}

	private void deleteAppFiles() {
		TestCerts.deleteFromAppFolder("127.0.0.1_sysconf_icomm_sip.cfg", "chainca.pem", "rootca.pem", m_strImei + ".pem", m_strImei + ".key");
	}

	@Test
	public void provisionedOverHttpsRegistersOverTlsWithFetchedCertificates() throws Exception {
		m_clsCerts = new TestCerts("phone 1012");
		m_clsCerts.trustRoot();
		startSipServer();

		TestPhone.setAccount("1012");
		TestPhone.setLoopbackNetwork();
		String strDeviceId = ((TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		m_strImei = strDeviceId.substring(strDeviceId.length() - 12);
		deleteAppFiles();

		// A short include line and a line of spaces first: neither may end the reading of the lines after it.
		String strConfig = "; provisioning of the test phone\n"
				+ "[SIP]\n"
				+ "include a.pem\n"
				+ "   \n"
				+ "timer_register_expires 600\n"
				+ "transport_mode tls\n"
				+ "line1_proxy_port " + m_clsSipServer.getLocalPort() + "\n"
				+ "tls_crypto AES_128_CBC_SHA\n"
				+ "http_svc_url http://127.0.0.1:8090/callservice\n"
				+ "include certs/chainca.pem\n"
				+ "include certs/rootca.pem\n"
				+ "include certs/$MAC.pem\n"
				+ "include certs/$MAC.key\n";
		Map<String, byte[]> mapFiles = new HashMap<String, byte[]>();
		mapFiles.put("/prov/sysconf_icomm_sip.cfg", strConfig.getBytes(StandardCharsets.US_ASCII));
		mapFiles.put("/prov/certs/chainca.pem", m_clsCerts.bytes("chainca.pem"));
		mapFiles.put("/prov/certs/rootca.pem", m_clsCerts.bytes("rootca.pem"));
		mapFiles.put("/prov/certs/" + m_strImei + ".pem", m_clsCerts.bytes("client.pem"));
		mapFiles.put("/prov/certs/" + m_strImei + ".key", m_clsCerts.bytes("client.key"));
		startHttpsServer(mapFiles);

		TestPhone.preferences().edit()
				.putBoolean("UseProvisioning", true)
				.putString("PorvisioningServer", "https://127.0.0.1:" + m_clsHttps.getAddress().getPort() + "/prov")
				.commit();
		ActivityController<PhoneanApp> app = TestPhone.launch();

		// The REGISTER comes over TLS to the provisioned port, with the provisioned expiry, from a
		// phone that shows the fetched certificate.
		String[] arrRegister = new String[1];
		assertTrue("REGISTER over TLS", TestPhone.waitFor(() -> (arrRegister[0] = m_clsRegisters.poll()) != null, 15000));
		assertTrue(arrRegister[0], arrRegister[0].startsWith("peer CN=phone 1012\nREGISTER sips:127.0.0.1 SIP/2.0\r\n"));
		assertTrue(arrRegister[0], arrRegister[0].contains("Via: SIP/2.0/TLS "));
		assertTrue(arrRegister[0], arrRegister[0].contains("\r\nExpires: 600\r\n"));
		assertEquals(List.of("/prov/sysconf_icomm_sip.cfg", "/prov/certs/rootca.pem", "/prov/certs/chainca.pem",
				"/prov/certs/" + m_strImei + ".pem", "/prov/certs/" + m_strImei + ".key"), m_listRequests);
		// The private key is kept in the app's own folder, not on the shared storage.
		assertTrue(new File(TestPhone.app().getFilesDir(), m_strImei + ".key").isFile());
		assertFalse(new File(TestCerts.appFolder(), m_strImei + ".key").exists());

		PageAdvancedSettings settings = SettingsDriver.openSettings(app).get();
		assertEquals(settings.getString(R.string.SucceededProvisioning), settings.findPreference("UseProvisioning").getSummary().toString());
		assertEquals("TLS", settings.findPreference("Transport").getSummary().toString());
		assertEquals("http://127.0.0.1:8090/callservice", settings.findPreference(AppSettings.STRCall_B_TKey).getSummary().toString());
	}

	private void startHttpsServer(Map<String, byte[]> mapFiles) throws Exception {
		m_clsHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_clsHttps.setHttpsConfigurator(new HttpsConfigurator(m_clsCerts.serverContext()));
		m_clsHttps.createContext("/", exchange -> {
			String strPath = exchange.getRequestURI().getPath();
			m_listRequests.add(strPath);
			byte[] arrBody = mapFiles.get(strPath);
			exchange.sendResponseHeaders(arrBody == null ? 404 : 200, arrBody == null ? -1 : arrBody.length);
			if (arrBody != null) {
				try (OutputStream output = exchange.getResponseBody()) {
					output.write(arrBody);
				}
			}
			exchange.close();
		});
		m_clsHttps.start();
	}

	/** Accepts TLS connections that present a certificate of the test's root and queues the first message of each. */
	private void startSipServer() throws Exception {
		m_clsSipServer = (SSLServerSocket) m_clsCerts.serverContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		m_clsSipServer.setNeedClientAuth(true);
		Thread thread = new Thread(() -> {
			while (!m_clsSipServer.isClosed()) {
				try (SSLSocket socket = (SSLSocket) m_clsSipServer.accept()) {
					socket.setSoTimeout(5000);
					String strPeer = socket.getSession().getPeerPrincipal().getName();
					InputStream input = socket.getInputStream();
					StringBuilder clsText = new StringBuilder();
					int c;
					while (clsText.indexOf("\r\n\r\n") < 0 && (c = input.read()) >= 0)
						clsText.append((char) c);
					m_clsRegisters.add("peer " + strPeer + "\n" + clsText);
				} catch (IOException e) {
					// a failed handshake or the server closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
