/*
 * Supplies all-accepting trust and host name checks for connections whose user turned verification
 * off. One trust manager and one verifier are shared as constants. getInsecureSslContext builds a
 * fresh TLS context around the trust manager, and ignoreCertificateErrors applies it, together
 * with the verifier, to one connection.
 */
package com.alnodex.common.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * What a connection needs when the user turned SSL verification off for a server, e.g. one with a
 * self-signed certificate: a context whose trust manager accepts every certificate, and a host
 * name verifier that accepts every name. Only callers whose disableSslVerification flag is set
 * use these; nothing here changes the JVM-wide defaults.
 */
public class SslFixer {

    /**
     * Both check methods return without throwing, which is how an X509TrustManager accepts a
     * chain.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty issuer list: no certificate authority is advertised.
            return new X509Certificate[0];
        }
    };

    private static final HostnameVerifier NULL_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public static HostnameVerifier getNullVerifier() {
        return NULL_VERIFIER;
    }

    /**
     * Returns a new array on each call, holding the same shared manager.
     */
    public static TrustManager[] getTrustAllManagers() {
        return new TrustManager[] {TRUST_ALL};
    }

    /**
     * A new TLS context that trusts every certificate.
     */
    public static SSLContext getInsecureSslContext() {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, getTrustAllManagers(), new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            // Algorithm or initialisation failures surface as IllegalStateException, so callers
            // need no checked handling.
            throw new IllegalStateException("Can't create SSL context", e);
        }
    }

    /**
     * Makes this one connection accept any certificate and host name.
     */
    public static void ignoreCertificateErrors(HttpsURLConnection connection) {
        // A new context is built on every call; other connections keep their own socket factory
        // and verifier.
        connection.setSSLSocketFactory(getInsecureSslContext().getSocketFactory());
        connection.setHostnameVerifier(NULL_VERIFIER);
    }
}
