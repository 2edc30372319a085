/*
 * Wraps the first X509 trust manager that the default TrustManagerFactory builds from the given
 * key store. With allowAny set, the checks are skipped; otherwise each check is forwarded to that
 * trust manager.
 */
package com.dynatrace.android.agent.comm.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the given key store (the system's when null), or any certificate
 * when allowAny is set.
 */
public class LocalX509TrustManager implements X509TrustManager {

	private final X509TrustManager standardTrustManager;
	private final boolean allowAny;

	public LocalX509TrustManager(KeyStore keyStore, boolean allowAny) throws Exception {
		this.allowAny = allowAny;
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		X509TrustManager found = null;
		// The factory may return trust managers of several kinds; the loop keeps the first X509
		// one and leaves the field null if there is none.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
				break;
			}
		}
		standardTrustManager = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAny) {
			standardTrustManager.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAny) {
			standardTrustManager.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// With allowAny set, or without a wrapped manager, the accepted issuer list is empty.
		return allowAny || standardTrustManager == null ? new X509Certificate[0] : standardTrustManager.getAcceptedIssuers();
	}
}
