package com.obnomex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CryptoUtil {

    /**
     * A trust manager that trusts exactly the given certificates.
     *
     * @param password password of the in-memory key store holding the certificates
     * @param certs    X.509 certificates, PEM encoded
     */
    public static X509TrustManager trustManagerForCertificates(char[] password, String... certs)
            throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            // A null stream creates an empty in-memory store, which then holds only the given
            // certificates.
            keyStore.load(null, password);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        int index = 0;
        for (String pem : certs) {
            Certificate certificate = certificateFactory.generateCertificate(
                    new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            // The aliases "0", "1", ... only need to be unique within this store.
            keyStore.setCertificateEntry(Integer.toString(index++), certificate);
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with this store only, so the system's CA certificates are not trusted.
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Callers need exactly one X509TrustManager; any other platform result is rejected rather
        // than guessed at.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new GeneralSecurityException("Unexpected default trust managers: " + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }
}
