/*
 * Manages two RSA key pairs in the Android keystore, one gated by the device lock screen and one
 * not, and uses them to check the vault's health and decrypt stored key material.
 * createMissingKeys records whether authentication is wanted and makes sure the needed aliases
 * exist through getOrCreateKeyPair, which generates with generateKey and reads back with
 * readKeyPair. checkState and decryptStored read the pairs, prepare the cipher from BaseVault
 * through reflective calls whose class and method names come from decodeName, and turn keystore
 * failures into the vault's own exceptions. Until createMissingKeys has run, the requireAuth flag
 * is false, so checkState tests only the unauthenticated pair.
 */
package com.solraria.kaas.core.security.d.b;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import com.solraria.kaas.core.security.exception.CorruptedKeystoreException;
import com.solraria.kaas.core.security.exception.NoSecureLockScreenException;
import timber.log.Timber;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.inject.Singleton;

/**
 * Provides a Vault KeyPair.<br/>
 * <br/>
 * If this KeyPair has to be used for user authentication, then the vault access
 * has to be unlocked by the lock screen credential of the phone.<br/>
 * In all other cases of use, no authentication is requested to use the vault.
 */
@Singleton
public final class VaultKeyHandlerApi23 extends BaseVault {
    /**
     * Byte table read by decodeName; each decoded character is derived from the previous one and
     * the next entry here.
     */
    private static byte[] encodedBytes = {75, 81, -31, -29, -15, -5, -21, -1, -31, 11, -33, 64, -63, -25, -17, -1, -14, -5, 55, -31, -48, -17, -2, -7, -23, -3, -19, -5, 7, -25, -21, 31, -45, -15, 3, -21};
    public static final int ALIAS_CODE = 31;

    /**
     * Seconds the lock-screen key stays usable after the user unlocks the device; passed to
     * generateKey and applied only to that pair.
     */
    private final int validitySeconds;
    /**
     * Set only by createMissingKeys and read by checkState to decide which pair to test.
     */
    private boolean requireAuth;

    public VaultKeyHandlerApi23(int validitySeconds) {
        this.validitySeconds = validitySeconds;
    }

    @Override
    public final void createMissingKeys(boolean with) {
        // Stored before any generation, so checkState follows this mode even if generation below
        // throws.
        this.requireAuth = with;
        if (with) {
            getOrCreateKeyPair(VaultKeyType.OS_AUTHENTICATION);
        }
        // The unauthenticated pair is created in both modes.
        getOrCreateKeyPair(VaultKeyType.NO_AUTHENTICATION);
    }

    @Override
    public final Vault.VaultState checkState() {
        try {
            try {
                KeyPair authPair = readKeyPair(VaultKeyType.OS_AUTHENTICATION);
                KeyPair plainPair = readKeyPair(VaultKeyType.NO_AUTHENTICATION);

                // Only the case with neither pair counts as corrupted; a missing pair that the
                // current mode does not test still yields VALID.
                if (plainPair == null && authPair == null) {
                    return Vault.VaultState.CORRUPTED;
                }

                // The reflective setup runs while holding the lock of the object getCipher
                // returns, so code synchronizing on that object does not interleave with it.
                synchronized (getCipher()) {
                    if (!requireAuth && plainPair != null) {
                        Cipher plainCipher = getCipher();
                        PrivateKey privateKey = plainPair.getPrivate();
                        try {
                            // Looks up a class and method by decoded names and invokes the method
                            // on the cipher with DECRYPT_MODE and the private key; an invalidated
                            // key surfaces here as InvalidKeyException.
                            Class.forName(decodeName((byte) 11, (byte) 0, (byte) 3))
                                    .getMethod(decodeName((byte) 12, (byte) 15, (byte) 0), int.class, Key.class)
                                    .invoke(plainCipher, Cipher.DECRYPT_MODE, privateKey);
                        } catch (Throwable e) {
                            // Method.invoke wraps the target's exception in
                            // InvocationTargetException, so the cause is rethrown to let the
                            // InvalidKeyException catch below see the real error.
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                    }
                    // Same test for the lock-screen pair, done only when authentication was
                    // requested.
                    if (requireAuth && authPair != null) {
                        Cipher authCipher = getCipher();
                        PrivateKey privateKey = authPair.getPrivate();
                        try {
                            Class.forName(decodeName((byte) 11, (byte) 0, (byte) 3))
                                    .getMethod(decodeName((byte) 12, (byte) 15, (byte) 0), int.class, Key.class)
                                    .invoke(authCipher, Cipher.DECRYPT_MODE, privateKey);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                    }
                    return Vault.VaultState.VALID;
                }
            } catch (InvalidKeyException e) {
                // Any InvalidKeyException, subclasses included, is reported as CORRUPTED instead
                // of being thrown.
                Timber.e(e, "Error encrypted keys are not longer valid, vault state %s", Vault.VaultState.CORRUPTED);
                return Vault.VaultState.CORRUPTED;
            }
        } catch (Throwable t) {
            // Everything else, including checked exceptions from the reflective calls, propagates
            // unchanged and undeclared through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    @Override
    final KeyMaterial decryptStored(byte[] input, boolean with) throws CorruptedKeystoreException {
        try {
            // The with flag picks the alias: true uses the lock-screen pair, false the plain one.
            final VaultKeyType auth = with ? VaultKeyType.OS_AUTHENTICATION : VaultKeyType.NO_AUTHENTICATION;
            try {
                KeyPair keyPair = readKeyPair(auth);
                if (keyPair == null) {
                    // A null pair means the alias has no certificate or its entry could not be
                    // recovered.
                    throw new com.solraria.kaas.core.security.exception.SecurityException("Could not use Vault Key");
                }

                synchronized (getCipher()) {
                    Cipher unlockerCipher = getCipher();
                    PrivateKey privateKey = keyPair.getPrivate();
                    try {
                        Class.forName(decodeName((byte) 11, (byte) 0, (byte) 3))
                                .getMethod(decodeName((byte) 12, (byte) 15, (byte) 0), int.class, Key.class)
                                .invoke(unlockerCipher, Cipher.DECRYPT_MODE, privateKey);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }

                    // The input holds two encrypted parts that KeyMaterial splits; each part goes
                    // through its own reflective call taking and returning a byte array, and the
                    // two results are wrapped in a new KeyMaterial.
                    byte[] enc1 = KeyMaterial.firstPartOf(input);
                    byte[] enc2 = KeyMaterial.secondPartOf(input);
                    Cipher cipher = getCipher();
                    byte[] dec1;
                    try {
                        dec1 = (byte[]) Class.forName(decodeName((byte) 11, (byte) 0, (byte) 3))
                                .getMethod(decodeName((byte) 17, (byte) 12, (byte) 26), byte[].class)
                                .invoke(cipher, (Object) enc1);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }

                    Cipher cipher2 = getCipher();
                    byte[] dec2;
                    try {
                        dec2 = (byte[]) Class.forName(decodeName((byte) 11, (byte) 0, (byte) 3))
                                .getMethod(decodeName((byte) 17, (byte) 12, (byte) 26), byte[].class)
                                .invoke(cipher2, (Object) enc2);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }

                    return new KeyMaterial(dec1, dec2);
                }
            } catch (UserNotAuthenticatedException e) {
                // The platform's authentication exception becomes the vault's own type; this catch
                // has to stay above the GeneralSecurityException one because it is a subclass of
                // it.
                throw new com.solraria.kaas.core.security.exception.UserNotAuthenticatedException(e
                        .getMessage(), e);
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                // An expired authentication window can surface as a padding or block-size error
                // whose cause is the authentication exception; only that cause is reported as an
                // authentication problem, anything else as a corrupted keystore.
                Throwable cause = e.getCause();
                if (cause instanceof UserNotAuthenticatedException) {
                    throw new com.solraria.kaas.core.security.exception.UserNotAuthenticatedException(
                            "User has not been authenticated recently enough", e);
                }
                throw new CorruptedKeystoreException("Impossible to extract Vault key", e);
            } catch (GeneralSecurityException e) {
                // Remaining security errors are logged with the alias and reported as not
                // authenticated.
                Timber.e(e, "Error when trying to unwrap KeyPair `%s`", auth.getAlias());
                throw new com.solraria.kaas.core.security.exception.UserNotAuthenticatedException(
                        "Error when trying to unwrap KeyPair", e);
            }
        } catch (Throwable t) {
            // Exceptions from the catches above, including the vault's own ones, pass through
            // sneakyThrow unchanged.
            throw sneakyThrow(t);
        }
    }

    @Override
    final KeyPair getOrCreateKeyPair(VaultKeyType authRequired) {
        // A keystore error inside keyExists reads as absent, which leads to a generation attempt.
        if (!keyExists(authRequired)) {
            generateKey(authRequired, validitySeconds);
        }

        KeyPair keyPair = readKeyPair(authRequired);
        // readKeyPair returns null for a missing certificate or an unrecoverable entry; the pair
        // is then generated once more under the same alias, and a second null is fatal.
        if (keyPair == null) {
            Timber.w("Force re-generation of KeyPair `%s`", authRequired.getAlias());
            generateKey(authRequired, validitySeconds);
            keyPair = readKeyPair(authRequired);
        }
        if (keyPair == null) {
            throw new CorruptedKeystoreException("Impossible to recover KeyPair");
        }
        return keyPair;
    }

    @Override
    final KeyPair readKeyPair(VaultKeyType auth) {
        try {
            // The keystore is obtained and loaded on every call; no instance is kept in this
            // class.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(KEYSTORE_LOAD_PARAMETER);

            // Android keystore keys take no password, hence null.
            PrivateKey privateKey = (PrivateKey) ks.getKey(auth.getAlias(), null);
            Certificate certificate = ks.getCertificate(auth.getAlias());
            // The public key comes from the certificate, so an alias without one yields null
            // instead of a pair.
            if (certificate == null) {
                Timber.e("Cannot extract certificate from Keystore");
                return null;
            }
            PublicKey publicKey = certificate.getPublicKey();
            return new KeyPair(publicKey, privateKey);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            Timber.e(e, "Cannot get the Vault KeyPair `%s`", auth.getAlias());
            throw new com.solraria.kaas.core.security.exception.SecurityException(e);
        } catch (UnrecoverableEntryException e) {
            // An unrecoverable entry returns null so getOrCreateKeyPair can regenerate it, while
            // other keystore failures are thrown.
            Timber.w("Keypair %s is unrecoverable", auth);
            return null;
        }
    }

    private static boolean keyExists(VaultKeyType auth) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(KEYSTORE_LOAD_PARAMETER);
            return ks.containsAlias(auth.getAlias());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Timber.e(e, "Cannot check if KeyPair `%s` is already present in the Keystore", auth.getAlias());
            // A failed check reports the key as absent rather than throwing.
            return false;
        }
    }

    private static void generateKey(VaultKeyType auth, final int validity) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(KEYSTORE_LOAD_PARAMETER);

            // The pair is generated inside the Android keystore provider, so the private key stays
            // in the keystore.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // A 2048-bit key allowed to encrypt, decrypt, sign and verify, with PKCS#1 padding for
            // encryption.
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(auth.getAlias(),
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                    | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setKeySize(2048)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);

            // Only the lock-screen pair requires user authentication, valid for validity seconds
            // after each unlock.
            if (VaultKeyType.isSameType(VaultKeyType.OS_AUTHENTICATION,auth)) {
                builder.setUserAuthenticationRequired(true);
                builder.setUserAuthenticationValidityDurationSeconds(validity);
            }

            // setInvalidatedByBiometricEnrollment exists from API 24 on; with false, enrolling new
            // biometrics leaves the key usable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(false);
            }

            kpg.initialize(builder.build());
            KeyPair keyPair = kpg.generateKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            KeyFactory factory = KeyFactory.getInstance(
                    privateKey.getAlgorithm(), "AndroidKeyStore");

            // KeyInfo is read back only to log whether the private key sits in secure hardware;
            // the result does not change behaviour.
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            if (keyInfo.isInsideSecureHardware()) {
                Timber.i("Vault key `%s` created and located in a Secure Hardware", auth.getAlias());
            } else {
                Timber.w("Vault key `%s` created but is not located in a Secure Hardware", auth.getAlias());
            }

        } catch (InvalidAlgorithmParameterException e) {
            //user might have removed its phone lock or the phone is not secure, in this case there is no protection
            Timber.w("Phone is not protected but requires offline security");
            throw new NoSecureLockScreenException(e.getMessage());
        } catch (KeyStoreException | CertificateException | IOException | NoSuchProviderException |
                InvalidKeySpecException | NoSuchAlgorithmException e) {
            Timber.e(e, "Error when trying to generate Vault KeyPair `%s`", auth.getAlias());
            // Other generation failures are logged with the alias and wrapped in the vault's
            // SecurityException.
            throw new com.solraria.kaas.core.security.exception.SecurityException(e);
        }
    }

    /**
     * Decodes an obfuscated name from {@code encodedBytes}.
     */
    private static String decodeName(byte charSeed, byte lengthSeed, byte indexSeed) {
        // The output length is 19 minus lengthSeed, the first character is 117 minus charSeed, and
        // reading of encodedBytes starts at indexSeed plus 4.
        int length = 19 - lengthSeed;
        byte[] source = encodedBytes;
        int current = 117 - charSeed;
        int index = indexSeed + 4;
        byte[] result = new byte[length];
        if (source == null) {
            current = index++ + -current - 10;
        }
        int position = 0;
        while (true) {
            result[position++] = (byte) current;
            if (position == length) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a
                // char whose high byte is zero.
                return new String(result, 0);
            }
            // Each later character is the previous one minus the next table byte minus 10, cut to
            // a byte when stored.
            current = current + -source[index++] - 10;
        }
    }

    /**
     * Rethrows the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable, checked or not, is thrown as is; the
        // method never returns, and its RuntimeException return type lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
