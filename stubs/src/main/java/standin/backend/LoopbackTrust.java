/*
 * Stand-in for the public certificate authority that would vouch for the real backend: makes the
 * backend stand-in's self-signed certificate (SAN IP 127.0.0.1) and has this JVM trust it, through a
 * default TrustManagerFactory algorithm of its own (so whichever provider Robolectric puts first,
 * e.g. Conscrypt, OkHttp's platform trust manager and HttpsURLConnection take these certificates).
 */
package standin.backend;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class LoopbackTrust {

    private static final String ALGORITHM = "StandinBackendTrust";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final List<Certificate> TRUSTED = new ArrayList<>();

    private LoopbackTrust() {
    }

    /**
     * A server context with a new certificate, which from now on is trusted by default.
     */
    static synchronized SSLContext serverContext() throws GeneralSecurityException {
        KeyPair keys = BackendServer.ecKeyPair();
        X509Certificate certificate = certificate(keys);
        KeyStore keyStore = emptyKeyStore();
        keyStore.setKeyEntry("backend", keys.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);

        TRUSTED.add(certificate);
        Security.removeProvider(ALGORITHM);
        Security.addProvider(new TrustProvider());
        Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers(null), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    private static X509Certificate certificate(KeyPair keys) throws GeneralSecurityException {
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        try {
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 24 * 3600_000L), name, keys.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false,
                            new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        } catch (OperatorCreationException | IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * PKIX trust managers of the first provider that has them (SunJSSE's break once Robolectric has
     * put Conscrypt first) over the given key store, or over the stand-in's certificates.
     */
    private static synchronized TrustManager[] trustManagers(KeyStore keyStore) throws GeneralSecurityException {
        if (keyStore == null) {
            keyStore = emptyKeyStore();
            for (int i = 0; i < TRUSTED.size(); i++) {
                keyStore.setCertificateEntry("backend-" + i, TRUSTED.get(i));
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(keyStore);
        return factory.getTrustManagers();
    }

    private static KeyStore emptyKeyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(null, null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        return keyStore;
    }

    private static final class TrustProvider extends Provider {

        TrustProvider() {
            super(ALGORITHM, "1", "Trusts the backend stand-in's certificates");
            putService(new Service(this, "TrustManagerFactory", ALGORITHM, TrustFactory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new TrustFactory();
                }
            });
        }
    }

    private static final class TrustFactory extends TrustManagerFactorySpi {

        private TrustManager[] trustManagers;

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            try {
                trustManagers = trustManagers(keyStore);
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            // This always throws, whereas a PKIX TrustManagerFactory also accepts
            // CertPathTrustManagerParameters.
            throw new InvalidAlgorithmParameterException("Takes a key store or none");
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return trustManagers;
        }
    }
}
