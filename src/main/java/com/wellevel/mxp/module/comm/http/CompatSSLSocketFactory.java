package com.wellevel.mxp.module.comm.http;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Apache HTTP client's TLS socket factory, making its sockets from the given SSL context.
 */
public class CompatSSLSocketFactory extends SSLSocketFactory {

	public CompatSSLSocketFactory(SSLContext sslContext) {
		// Only the context's socket factory is used, so its key and trust managers decide the
		// handshake.
		super(sslContext.getSocketFactory());
	}
}
