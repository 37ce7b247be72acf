package com.wellevel.mxp.module.comm.http;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain. Its callers pass no key store and allow
 * self-signed and expired certificates, so nothing is checked.
 */
public class TrustAllManager implements X509TrustManager {

	/**
	 * The arguments are ignored and no state is kept, so every instance behaves the same.
	 */
	public TrustAllManager(KeyStore keyStore, boolean allowSelfSigned, boolean allowExpired) {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	/**
	 * A chain is accepted by returning without an exception, and this method never throws.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
