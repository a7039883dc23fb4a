/*
 * Wraps the platform's default trust manager, built over one key store, so certificate chains are
 * judged against that store's entries. Every check and the issuer list are passed straight to it.
 */
package com.pelrolix.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager over a given key store (MySSLContext passes the CA chain it loaded): every check
 * goes to the platform's X509 trust manager initialised with that store.
 */
public class EasyX509TrustManager implements X509TrustManager {

	/**
	 * Set once by the constructor and not null after construction, because the constructor either
	 * assigns it or throws.
	 */
	private X509TrustManager mStandardTrustManager = null;

	public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		// The first X509 manager the factory offers is taken and any others are ignored.
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				mStandardTrustManager = (X509TrustManager) trustManager;
				return;
			}
		}
		throw new NoSuchAlgorithmException("no X509 trust manager found");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mStandardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mStandardTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mStandardTrustManager.getAcceptedIssuers();
	}
}
