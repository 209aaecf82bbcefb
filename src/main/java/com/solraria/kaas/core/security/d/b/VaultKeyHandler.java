/*
 * Manages AndroidKeyStore RSA key pairs, one per VaultKeyType, and uses a chosen private key with
 * the cipher from getCipher(). createMissingKeys records whether the OS-authentication key is in
 * use and makes the needed pairs. checkState reads that flag and sets up the cipher with the
 * matching private key to judge the vault VALID or CORRUPTED. decryptStored sets up the cipher
 * with the requested key and runs each half of its input through it. Every key lookup goes through
 * getOrCreateKeyPair, so reading a missing key generates it, and cipher methods are found by
 * reflection from names rebuilt by decodeString.
 */
package com.solraria.kaas.core.security.d.b;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.solraria.kaas.core.security.exception.CorruptedKeystoreException;
import com.solraria.kaas.core.security.exception.NoSecureLockScreenException;
import timber.log.Timber;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.inject.Singleton;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps one AndroidKeyStore RSA key pair per VaultKeyType key type, creating it on first
 * lookup, and uses the chosen pair's private key to process two-part data.
 */
@Singleton
public final class VaultKeyHandler extends BaseVault{

    /**
     * Read only by decodeString as a table of signed steps; each call site picks its start
     * position, first value and length from entries of this same table.
     */
    private static byte[] encodedBytes = {54, 68, 118, -46, 15, 5, 21, 1, 31, -11, 33, -64, 63, 25, 17, 1, 14, 5, -55, 31, 48, 17, 2, 7, 23, 3, 19, 5, -7, 25, 21, -31, 45, 15, -3, 21};

    public static final int ALIAS_CODE;

    private final Context context;

    /**
     * Set only by createMissingKeys, so until that runs it stays false and checkState consults
     * only the no-authentication key.
     */
    private boolean useOsAuthentication;

    static {
        ALIAS_CODE = 85;
    }

    /**
     * The context is needed later by KeyPairGeneratorSpec.Builder when a missing key pair is
     * generated.
     */
    public VaultKeyHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void createMissingKeys(boolean useOsAuthentication) {
        this.useOsAuthentication = useOsAuthentication;
        if (useOsAuthentication) {
            this.getOrCreateKeyPair(VaultKeyType.OS_AUTHENTICATION);
        }

        this.getOrCreateKeyPair(VaultKeyType.NO_AUTHENTICATION);
    }

    @Override
    public final Vault.VaultState checkState() {
        try {
            KeyPair WITH_AUTH_KEY_PAIR;
            try {
                // The OS-authentication key is looked up, and so made, only when it is in use.
                WITH_AUTH_KEY_PAIR = this.useOsAuthentication ? this.readKeyPair(VaultKeyType.OS_AUTHENTICATION) : null;
                KeyPair NO_AUTH_KEY_PAIR = this.readKeyPair(VaultKeyType.NO_AUTHENTICATION);
                // CORRUPTED comes from this branch only when both lookups give null; lookup
                // failures surface as exceptions instead.
                if (NO_AUTH_KEY_PAIR != null || WITH_AUTH_KEY_PAIR != null) {
                    // The cipher setup runs under a lock on the object returned by
                    // getCipher(). decryptStored(byte[], boolean) takes the same lock.
                    synchronized(this.getCipher()) {
                        // At most one of the two blocks runs, chosen by the flag, and VALID is
                        // returned once the chosen key has been accepted by the reflective call on
                        // the cipher.
                        if (!this.useOsAuthentication && NO_AUTH_KEY_PAIR != null) {
                            Cipher cipher = this.getCipher();
                            PrivateKey key = NO_AUTH_KEY_PAIR.getPrivate();
                            // Reflective call on the cipher; the invocation's cause is rethrown as is
                            try {
                                Class<?> targetClass = Class.forName(this.decodeString((byte)(encodedBytes[25]), (byte)(encodedBytes[25] + 3), (byte)(encodedBytes[4])));
                                Method targetMethod = targetClass.getMethod(this.decodeString((byte)(-1 + encodedBytes[7]), (byte)(encodedBytes[5]), (byte)(-5 + encodedBytes[5])), Integer.TYPE, Key.class);
                                targetMethod.invoke(cipher, 2, key);
                            }catch(Throwable invocationError) {
                                // For an InvocationTargetException the cause is the exception the
                                // cipher method itself threw, so rethrowing it lets the
                                // InvalidKeyException handler below see it; a failure without a
                                // cause is rethrown unchanged.
                                Throwable cause = invocationError.getCause();
                                if(cause != null)
                                    throw cause;
                                else
                                    throw invocationError;
                            }
                        }

                        if (this.useOsAuthentication && WITH_AUTH_KEY_PAIR != null) {
                            Cipher cipher = this.getCipher();
                            PrivateKey key = WITH_AUTH_KEY_PAIR.getPrivate();
                            try {
                                Class<?> targetClass = Class.forName(this.decodeString((byte)(encodedBytes[25]), (byte)(encodedBytes[25] + 3), (byte)(encodedBytes[4])));
                                Method targetMethod = targetClass.getMethod(this.decodeString((byte)(-1 + encodedBytes[7]), (byte)(encodedBytes[5]), (byte)(-5 + encodedBytes[5])), Integer.TYPE, Key.class);
                                targetMethod.invoke(cipher, 2, key);
                            }catch(Throwable invocationError) {
                                Throwable cause = invocationError.getCause();
                                if(cause != null)
                                    throw cause;
                                else
                                    throw invocationError;
                            }
                        }

                        return Vault.VaultState.VALID;
                    }
                } else {
                    return Vault.VaultState.CORRUPTED;
                }
            } catch (InvalidKeyException e) {
                // A key the cipher rejects turns into a CORRUPTED state rather than an exception.
                Timber.e(e, "Error encrypted keys are not longer valid, vault state %s", new Object[]{Vault.VaultState.CORRUPTED});
                return Vault.VaultState.CORRUPTED;
            }
        } catch (Throwable thrown) {
            // Any other failure, checked or not, passes out unchanged through rethrow, which needs
            // no throws clause.
            throw rethrow(thrown);
        }
    }

    @Override
    final KeyMaterial decryptStored(byte[] data, boolean withOsAuthentication) throws CorruptedKeystoreException {
        try {
            VaultKeyType keyStoreEcuCommandPrivate;
            KeyPair keyPair;
            // The flag selects which stored key pair processes the data, so data must come back
            // with the same choice it was stored under.
            if (withOsAuthentication) {
                keyStoreEcuCommandPrivate = VaultKeyType.OS_AUTHENTICATION;
            } else {
                keyStoreEcuCommandPrivate = VaultKeyType.NO_AUTHENTICATION;
            }
            try {
                keyPair = readKeyPair(keyStoreEcuCommandPrivate);
                if (keyPair == null) {
                    // readKeyPair creates missing keys, so this path is taken only if a lookup
                    // returns null.
                    throw new com.solraria.kaas.core.security.exception.SecurityException("Could not use Vault Key");
                } else {
                    // The lock is held across the setup and both per-half calls, so, as long as
                    // getCipher() returns the same object, another caller taking the lock cannot
                    // re-set the cipher between them.
                    synchronized(this.getCipher()) {
                        Cipher cipher = this.getCipher();
                        PrivateKey key = keyPair.getPrivate();
                        try {
                            Class<?> targetClass = Class.forName(this.decodeString((byte)(encodedBytes[25]), (byte)(encodedBytes[25] + 3), (byte)(encodedBytes[4])));
                            Method targetMethod = targetClass.getMethod(this.decodeString((byte)(-1 + encodedBytes[7]), (byte)(encodedBytes[5]), (byte)(-5 + encodedBytes[5])), Integer.TYPE, Key.class);
                            targetMethod.invoke(cipher, 2, key);
                        }catch(Throwable invocationError) {
                            Throwable cause = invocationError.getCause();
                            if(cause != null)
                                throw cause;
                            else
                                throw invocationError;
                        }

                        // Each half of the input is processed on its own; for halves A and B the
                        // result is KeyMaterial(f(A), f(B)), keeping their order.
                        byte[] KASS_SPLIT1 = KeyMaterial.firstPartOf(data);
                        byte[] KASS_SPLIT2 = KeyMaterial.secondPartOf(data);
                        Cipher cipherForKassSplit1 = this.getCipher();
                        byte[] KASS_SPLIT1_RESULT;
                        try {
                            Object[] kassSplit1Arguments = new Object[]{KASS_SPLIT1};
                            Class<?> kassSplit1TargetClass = Class.forName(this.decodeString((byte)(encodedBytes[25]), (byte)(encodedBytes[25] + 3), (byte)(encodedBytes[4])));
                            // This is a different method from the setup call: it takes one byte
                            // array and returns one, using the cipher state set just above.
                            Method kassSplit1TargetMethod = kassSplit1TargetClass.getMethod(this.decodeString((byte)(1 + encodedBytes[13]), (byte)(-1 + encodedBytes[7]), (byte)(encodedBytes[25])), byte[].class);
                            KASS_SPLIT1_RESULT = (byte[])kassSplit1TargetMethod.invoke(cipherForKassSplit1, kassSplit1Arguments);
                        }catch(Throwable invocationError) {
                            Throwable cause = invocationError.getCause();
                            if(cause != null)
                                throw cause;
                            else
                                throw invocationError;
                        }
                        Cipher cipherForKassSplit2 = this.getCipher();
                        byte[] KASS_SPLIT2_RESULT;
                        try {

                            Object[] kassSplit2Arguments = new Object[]{KASS_SPLIT2};
                            Class<?> kassSplit2TargetClass = Class.forName(this.decodeString((byte)(encodedBytes[25]), (byte)(encodedBytes[25] + 3), (byte)(encodedBytes[4])));
                            Method kassSplit2TargetMethod = kassSplit2TargetClass.getMethod(this.decodeString((byte)(1 + encodedBytes[13]), (byte)(-1 + encodedBytes[7]), (byte)(encodedBytes[25])), byte[].class);
                            KASS_SPLIT2_RESULT = (byte[])kassSplit2TargetMethod.invoke(cipherForKassSplit2, kassSplit2Arguments);
                        }catch(Throwable invocationError) {
                            Throwable cause = invocationError.getCause();
                            if(cause != null)
                                throw cause;
                            else
                                throw invocationError;
                        }

                        Object result = new KeyMaterial(KASS_SPLIT1_RESULT, KASS_SPLIT2_RESULT);
                        return (KeyMaterial)result;
                    }
                }
            } catch (BadPaddingException e) {
                // A BadPaddingException reaches here through the cause unwrapping and means the
                // stored data cannot be recovered with this key.
                throw new CorruptedKeystoreException("Impossible to extract Vault key");
            } catch (InvalidKeyException | IllegalBlockSizeException e) {
                // Other key or block-size failures are wrapped in the project's SecurityException.
                throw new com.solraria.kaas.core.security.exception.SecurityException(e);
            }
        } catch (Throwable thrown) {
            // Checked exceptions not handled above, including ones rethrown from reflective
            // causes, leave unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    @Override
    final KeyPair readKeyPair(VaultKeyType keyType) {
        // Reading has the side effect of generating the key pair when the alias is absent.
        return this.getOrCreateKeyPair(keyType);
    }

    @Override
    final KeyPair getOrCreateKeyPair(VaultKeyType keyType) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(KEYSTORE_LOAD_PARAMETER);
            // Generation happens only when no entry exists for the alias, so later calls reuse the
            // same pair and return the same keys.
            if (!keyStore.containsAlias(keyType.getAlias())) {
                try {
                    KeyStore.getInstance("AndroidKeyStore").load(KEYSTORE_LOAD_PARAMETER);
                    Calendar startDate = new GregorianCalendar();
                    Calendar endDate = new GregorianCalendar();
                    // Field 1 is Calendar.YEAR, giving the key's certificate a validity of one
                    // hundred years from now.
                    endDate.add(1, 100);
                    // The certificate is self-signed with subject CN set to the alias and serial
                    // number 1, and the key is 2048-bit RSA.
                    KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(this.context)
                            .setAlias(keyType.getAlias())
                            .setSubject(new X500Principal("CN=" + keyType.getAlias()))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(startDate.getTime())
                            .setKeySize(2048)
                            .setEndDate(endDate.getTime());

                    if(VaultKeyType.isSameType(VaultKeyType.OS_AUTHENTICATION, keyType)) {
                        specBuilder.setEncryptionRequired();
                    }

                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(specBuilder.build());
                    // The returned pair is dropped because the key store keeps it under the alias
                    // and the entry is read back below for both paths.
                    generator.generateKeyPair();
                } catch (IllegalStateException e) {
                    Timber.w("Phone is not protected but requires offline security");
                    throw new NoSecureLockScreenException(e.getMessage());
                } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | KeyStoreException e) {
                    Timber.e(e, "Error while generating Vault key `%s`", new Object[]{keyType.getAlias()});
                    throw new com.solraria.kaas.core.security.exception.SecurityException(e);
                }
            }

            // The cast assumes the alias holds a private key entry; the null argument means no
            // protection parameter is passed.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyType.getAlias(), null);
            // The public key is taken from the stored certificate, since the entry holds only the
            // private key and certificate.
            return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException e) {
            Timber.e(e, "Failed to get entry `%s`", new Object[]{keyType.getAlias()});
            throw new com.solraria.kaas.core.security.exception.SecurityException(e);
        }
    }

    // Rebuilds a string from the encoded byte table
    private static String decodeString(byte offset1, byte offset2, short length) {
        // The output has length + 4 bytes and reads length + 3 table entries starting at offset1 +
        // 4; for length 3 it builds 7 bytes from entries offset1 + 4 to offset1 + 9.
        byte[] buffer = new byte[length + 4];
        int index = 0;
        // The first output byte is offset2 + 100; each later byte is the previous value plus the
        // next table entry minus 10, with the int cut to its low 8 bits on storing.
        int target = 100 + offset2;
        int source = offset1 + 4;
        byte[] ENCODED_BYTES = encodedBytes;

        while(true) {
            buffer[index] = (byte)target;
            if (index == length + 4 - 1) {
                // The String(byte[], int) constructor with a high byte of 0 maps each byte to one
                // char without a charset.
                return new String(buffer, 0);
            }

            if (ENCODED_BYTES != null) {
                target -= 10 - ENCODED_BYTES[source];
                ++source;
            } else {
                target += source - 10;
                ++source;
            }

            ++index;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave a method without being declared; the
        // RuntimeException return type lets callers write throw rethrow(t) even though it never
        // returns.
        throw (T) thrown;
    }

}
