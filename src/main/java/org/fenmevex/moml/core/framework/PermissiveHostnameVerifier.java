package org.fenmevex.moml.core.framework;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name for the https connections of the http object (HttpTransfer), which
 * also trusts every certificate (PermissiveTrustManager).
 */
public final class PermissiveHostnameVerifier implements HostnameVerifier {
	public PermissiveHostnameVerifier() {
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
