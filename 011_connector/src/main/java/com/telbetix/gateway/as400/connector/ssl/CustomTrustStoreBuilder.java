/*
 * Builds an in-memory trust store of the platform's default key store type. The fluent setters
 * only record options in fields, and build() reads them all in one pass. When self-signed
 * certificates are allowed, build() adds every X.509 certificate file found directly in a
 * directory; files that are unreadable, expired or not yet valid are logged and skipped. If a file
 * path and a non-empty password are both set, the finished store is also written to that file
 * before it is returned.
 */
package com.telbetix.gateway.as400.connector.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomTrustStoreBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTrustStoreBuilder.class);

    /**
     * Defaults to false, so without setSelfSignedCertAllowed(true) build() returns an empty store.
     */
    private boolean selfSignedCertAllowed;
    private Path certsPath;
    private Path trustStoreFilepath;
    private String pwdTrustStore;

    private CustomTrustStoreBuilder() {
    }

    public static CustomTrustStoreBuilder getInstance() {
        return new CustomTrustStoreBuilder();
    }

    public CustomTrustStoreBuilder setSelfSignedCertAllowed(boolean selfSignedCertAllowed) {
        this.selfSignedCertAllowed = selfSignedCertAllowed;
        return this;
    }

    public CustomTrustStoreBuilder setCertsPath(Path certsPath) {
        this.certsPath = certsPath;
        return this;
    }

    public CustomTrustStoreBuilder setTrustStoreFilepath(Path trustStoreFilepath) {
        this.trustStoreFilepath = trustStoreFilepath;
        return this;
    }

    public CustomTrustStoreBuilder setPwdTrustStore(String pwdTrustStore) {
        this.pwdTrustStore = pwdTrustStore;
        return this;
    }

    public KeyStore build()
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, IllegalStateException {

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initialises an empty store; an unloaded KeyStore throws
        // KeyStoreException on setCertificateEntry and store.
        trustStore.load(null, null);

        // Add self signed certificate if it is allowed
        if (selfSignedCertAllowed) {
            // The certificate directory is required only when self-signed certificates are
            // allowed.
            if (certsPath == null) {
                throw new IllegalStateException(
                        "If selfSigned allowed, must be define a self-signed certificate path");
            }
            LOGGER.info("SSL self-signed allowed");
            addCertificatesFromPath(trustStore);
        }

        // Create the trust store in file if filepath and pwd are set
        if (trustStoreFilepath != null && validPassword(pwdTrustStore)) {
            storeTrustStoreInFile(trustStore);
        }

        return trustStore;
    }

    private void addCertificatesFromPath(KeyStore trustStore) {

        if (!Files.exists(certsPath)) {
            throw new IllegalStateException(
                    "Self signed certificate path do not exist: " + certsPath.toString());
        }

        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is added. Subdirectories are also listed; opening one fails and is logged as a
        // load error.
        File[] files = new File(certsPath.toString()).listFiles();

        if (files != null) {
            for (File file : files) {
                try {

                    // Get the X509 factory
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    // Get the input stream of certificate
                    X509Certificate cert;
                    try (FileInputStream fis = new FileInputStream(file)) {
                        cert = (X509Certificate) factory
                                .generateCertificate(fis);
                    }
                    // Valid the certificate
                    cert.checkValidity();
                    // Add certificate to keystore using file name
                    trustStore.setCertificateEntry(com.google.common.io.Files.getNameWithoutExtension(file.getName()),
                            cert);
                    LOGGER.info("Found valid certificate: " + file);
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    LOGGER.error("Certificate is not valid: " + file.getName());
                    e.printStackTrace();
                } catch (KeyStoreException | CertificateException | IOException e) {
                    LOGGER.error("Error to load certificate from: " + file.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    private void storeTrustStoreInFile(KeyStore trustStore)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Delete the file if exists
        Files.deleteIfExists(trustStoreFilepath);

        // Create a new directory if it is not exists
        if (!Files.exists(trustStoreFilepath.getParent())) {
            Files.createDirectory(trustStoreFilepath.getParent());
        }

        // Writes the full content in a file
        try (FileOutputStream out = new FileOutputStream(trustStoreFilepath.toFile())) {
            // The password is used for the store's integrity check, and the same password is
            // needed to load the file later.
            trustStore.store(out, pwdTrustStore.toCharArray());
        }
        LOGGER.info("Add a new trustore file in: " + trustStoreFilepath.getFileName());
    }

    /**
     * A password counts as usable only when it is non-null and non-empty.
     */
    private boolean validPassword(String pwd) {
        return pwd != null && !pwd.isEmpty();
    }
}
