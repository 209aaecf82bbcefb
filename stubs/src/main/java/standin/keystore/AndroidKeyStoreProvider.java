/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider (the phone's key store), which Robolectric
 * lacks: RSA key pairs generated from a KeyPairGeneratorSpec or a KeyGenParameterSpec are kept under
 * their alias for the life of the process, real JDK keys inside, with a KeyInfo for each. Keys that
 * need the user's authentication can't be made while the phone has no secure lock screen, as on a
 * phone.
 */
package standin.keystore;

import android.app.ActivityThread;
import android.app.KeyguardManager;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    /**
     * Entries live only in this static map and vanish when the process ends, whereas Android's key
     * store keeps keys across restarts.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only RSA key pairs can be generated here. Android's provider also generates EC key
        // pairs, and AES and HMAC secret keys through KeyGenerator.
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyFactory.RSA", Factory.class.getName());
    }

    /** Registers the provider once per process. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private record Entry(KeyPair keys, Certificate certificate, KeyInfo info) {
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the SDK");
    }

    private static boolean secureLockScreen() {
        Context context = ActivityThread.currentApplication();
        return context != null && context.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    /** A certificate that only carries its key pair's public key. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            // This throws, where a certificate from Android's key store returns the encoding of a
            // self-signed X.509 certificate.
            throw unused();
        }

        @Override
        public void verify(PublicKey key) {
            throw unused();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw unused();
        }

        @Override
        public String toString() {
            return "certificate of " + key;
        }
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.keys.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[]{entry.certificate};
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new KeyStore.PrivateKeyEntry(entry.keys.getPrivate(), new Certificate[]{entry.certificate});
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw unused();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key throws here, while Android's store accepts a private key with its
            // certificate chain.
            throw unused();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw unused();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw unused();
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Listing aliases, counting entries and creation dates all throw here, while Android's
            // store answers each of them.
            throw unused();
        }

        @Override
        public int engineSize() {
            throw unused();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw unused();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw unused();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw unused();
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private int purposes;
        private boolean userAuthentication;
        private int validitySeconds;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw unused();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec spec) {
                if (spec.isUserAuthenticationRequired() && !secureLockScreen()) {
                    throw new InvalidAlgorithmParameterException(new IllegalStateException(
                            "Secure lock screen must be enabled to create keys requiring user authentication"));
                }
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                purposes = spec.getPurposes();
                userAuthentication = spec.isUserAuthenticationRequired();
                validitySeconds = spec.getUserAuthenticationValidityDurationSeconds();
            } else if (params instanceof KeyPairGeneratorSpec spec) {
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                        | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec or KeyPairGeneratorSpec expected");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The private key is a plain JDK key whose encoding can be read. Android's store
                // gives null from getEncoded for its private keys.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize > 0 ? keySize : 2048);
                KeyPair keys = generator.generateKeyPair();
                String[] none = new String[0];
                // The KeyInfo always reports device credential as the authentication type, with no
                // digests, paddings, block modes or validity dates, whatever the spec asked. It
                // also records the spec's key size as given even when 2048 was used, while a phone
                // reports what the key was made with.
                KeyInfo info = new KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, keySize, null, null, null,
                        purposes, none, none, none, none, userAuthentication, validitySeconds,
                        KeyProperties.AUTH_DEVICE_CREDENTIAL, false, false, false, false, false, false,
                        KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                ENTRIES.put(alias, new Entry(keys, new KeyCertificate(keys.getPublic()), info));
                return keys;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Entry entry : ENTRIES.values()) {
                if (entry.keys.getPrivate().equals(key) && keySpec == KeyInfo.class) {
                    return keySpec.cast(entry.info);
                }
            }
            throw new InvalidKeySpecException("not a private key of this store, or not KeyInfo");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw unused();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw unused();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw unused();
        }
    }
}
