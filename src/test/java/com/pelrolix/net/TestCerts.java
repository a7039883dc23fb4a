package com.pelrolix.net;

import com.pelrolix.database.SettingXmlExporter;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small PKI made with openssl in a temporary folder for the TLS tests: a root CA (rootca.pem), an
 * intermediate CA (chainca.pem) that signs the phone's certificate (client.pem, client.key), and a
 * server certificate for 127.0.0.1 (server.pem, server.key) signed by the root. Also the folder the
 * program keeps its provisioned and certificate files in.
 */
public class TestCerts {
	public final File m_clsDir;

	public TestCerts(String strClientName) throws IOException, InterruptedException {
		m_clsDir = Files.createTempDirectory("tls-test").toFile();
		write("ca.ext", "basicConstraints=critical,CA:TRUE\nkeyUsage=critical,keyCertSign,cRLSign\n");
		write("server.ext", "subjectAltName=IP:127.0.0.1\n");
		openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-days", "2",
				"-subj", "/CN=Test Root CA", "-keyout", "root.key", "-out", "rootca.pem");
		newKey("chain", "/CN=Test Chain CA");
		sign("chain", "rootca.pem", "root.key", "chainca.pem", "ca.ext");
		newKey("client", "/CN=" + strClientName);
		sign("client", "chainca.pem", "chain.key", "client.pem", null);
		newKey("server", "/CN=127.0.0.1");
		sign("server", "rootca.pem", "root.key", "server.pem", "server.ext");
	}

	private void newKey(String strName, String strSubject) throws IOException, InterruptedException {
		openssl("req", "-new", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
				"-subj", strSubject, "-keyout", strName + ".key", "-out", strName + ".csr");
	}

	private void sign(String strName, String strCa, String strCaKey, String strOut, String strExt) throws IOException, InterruptedException {
		List<String> list = new ArrayList<String>(List.of("x509", "-req", "-in", strName + ".csr", "-CA", strCa, "-CAkey", strCaKey,
				"-CAcreateserial", "-days", "2", "-out", strOut));
		if (strExt != null) {
			list.add("-extfile");
			list.add(strExt);
		}
		openssl(list.toArray(new String[0]));
	}

	private void openssl(String... arrArgs) throws IOException, InterruptedException {
		List<String> list = new ArrayList<String>();
		list.add("openssl");
		list.addAll(List.of(arrArgs));
		Process process = new ProcessBuilder(list).directory(m_clsDir).redirectErrorStream(true).start();
		String strOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IOException(list + ": " + strOutput);
	}

	private void write(String strName, String strText) throws IOException {
		Files.write(file(strName).toPath(), strText.getBytes(StandardCharsets.UTF_8));
	}

	public File file(String strName) {
		return new File(m_clsDir, strName);
	}

	public byte[] bytes(String strName) throws IOException {
		return Files.readAllBytes(file(strName).toPath());
	}

	/**
	 * A server context with server.pem (and the root) as its certificate, which trusts the root:
	 * for the test's own HTTPS and TLS servers.
	 */
	public SSLContext serverContext() throws Exception {
		String strKey = new String(bytes("server.key"), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(strKey)));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", key, new char[0], new Certificate[] { certificate("server.pem"), certificate("rootca.pem") });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers().getTrustManagers(), null);
		return context;
	}

	private TrustManagerFactory trustManagers() throws Exception {
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trustStore());
		return trustManagers;
	}

	private KeyStore trustStore() throws Exception {
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("root", certificate("rootca.pem"));
		return trustStore;
	}

	/** The root becomes the JVM's trusted root, as a device with it installed: new default contexts trust it. */
	public void trustRoot() throws Exception {
		File file = file("truststore.p12");
		try (FileOutputStream output = new FileOutputStream(file)) {
			trustStore().store(output, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	public Certificate certificate(String strName) throws Exception {
		try (InputStream input = new FileInputStream(file(strName))) {
			return CertificateFactory.getInstance("X.509").generateCertificate(input);
		}
	}

	public void delete() {
		for (File file : m_clsDir.listFiles())
			file.delete();
		m_clsDir.delete();
	}

	/**
	 * The folder the program keeps its provisioned and certificate files in (a fixed path on the
	 * device's storage, the folder name the exporters use); made when missing.
	 */
	public static File appFolder() {
		String strName = ReflectionHelpers.getStaticField(SettingXmlExporter.class, "DATASUBDIRECTORY");
		File dir = new File("/sdcard", strName);
		dir.mkdirs();
		return dir;
	}

	/** Copies one of the files made here into the program's folder under another name. */
	public void install(String strName, String strAppName) throws IOException {
		Files.copy(file(strName).toPath(), new File(appFolder(), strAppName).toPath());
	}

	public static void deleteFromAppFolder(String... arrNames) {
		for (String strName : arrNames)
			new File(appFolder(), strName).delete();
	}
}
