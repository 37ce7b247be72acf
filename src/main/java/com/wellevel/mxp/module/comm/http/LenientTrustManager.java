package com.wellevel.mxp.module.comm.http;

import java.security.KeyStore;

/**
 * The name the push classes give the trust-all manager.
 */
public class LenientTrustManager extends TrustAllManager {

	public LenientTrustManager(KeyStore keyStore, boolean allowSelfSigned, boolean allowExpired) {
		// The arguments are passed on unchanged, and TrustAllManager ignores them.
		super(keyStore, allowSelfSigned, allowExpired);
	}
}
