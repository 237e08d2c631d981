/*
 * Creates a trust manager factory for the platform's default algorithm and returns its single
 * X509TrustManager. The factory uses either a given KeyStore or, when passed null, the JRE's
 * default trust material. Checked factory errors, a result count other than one, or a result that
 * is not X509-based all surface as IllegalStateException.
 */
package com.telbetix.gateway.as400.connector.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManagerFactory {

    private CustomX509TrustManagerFactory() {
    }

    public static final X509TrustManager getTrustManagerFor(KeyStore trustStore) throws IllegalStateException {
        TrustManager[] trustManagers = getTrustManagerFactory(trustStore, TrustManagerFactory.getDefaultAlgorithm())
                .getTrustManagers();
        return getX509Instance(trustManagers);
    }

    public static final X509TrustManager getJreTrustManager() throws IllegalStateException {
        TrustManager[] trustManagers = jreTrustManagerFactory(TrustManagerFactory.getDefaultAlgorithm())
                .getTrustManagers();
        return getX509Instance(trustManagers);
    }

    /**
     * Passing null to TrustManagerFactory.init makes the factory use the runtime's default trust
     * store instead of a custom one.
     */
    private static final TrustManagerFactory jreTrustManagerFactory(String type) throws IllegalStateException {
        return getTrustManagerFactory(null, type);
    }

    private static final TrustManagerFactory getTrustManagerFactory(KeyStore trustStore, String type)
            throws IllegalStateException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(type);
            trustManagerFactory.init(trustStore);
            return trustManagerFactory;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            // The KeyStore and NoSuchAlgorithmException failures are wrapped in an unchecked
            // exception with the cause kept, so callers don't have to declare them.
            throw new IllegalStateException("Error to create a JreTrustManager: " + trustStore, e);
        }
    }

    private static X509TrustManager getX509Instance(TrustManager[] trustManagers) throws IllegalStateException {
        // Exactly one trust manager is required. Zero or several fail here, because picking one of
        // several would be arbitrary.
        if (trustManagers.length != 1) {
            throw new IllegalStateException("TrustManager must be unique:" + Arrays.toString(trustManagers));
        }
        TrustManager trustManager = trustManagers[0];
        // The single manager must also be an X509TrustManager, or the cast below would fail.
        // Anything else is rejected with its description.
        if (trustManager instanceof X509TrustManager) {
            return (X509TrustManager) trustManager;
        }
        throw new IllegalStateException("Required a X509TrustManager! The trustManager: " + trustManager
                + " isn't a X509TrustManager");
    }

}
