package com.solraria.kaas.core.security.d.b;

import com.solraria.kaas.core.security.exception.CorruptedKeystoreException;
import com.solraria.kaas.core.security.exception.SecurityException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * Base of both vaults: the RSA cipher they share (it is also the lock around its use), the
 * encryption of key material with a vault key's public half, and the removal of the vault keys.
 * Decryption and the key pairs are the subclass's.
 */
public abstract class BaseVault implements Vault {

    static final KeyStore.LoadStoreParameter KEYSTORE_LOAD_PARAMETER = null;

    private final Cipher cipher;

    BaseVault() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    final Cipher getCipher() {
        return cipher;
    }

    /** Decrypts a stored form with the chosen vault key. */
    abstract KeyMaterial decryptStored(byte[] data, boolean withOsAuthentication) throws CorruptedKeystoreException;

    /** The vault key pair of that type, null when it can't be read. */
    abstract KeyPair readKeyPair(VaultKeyType keyType);

    /** The vault key pair of that type, made when missing. */
    abstract KeyPair getOrCreateKeyPair(VaultKeyType keyType);

    @Override
    public final KeyMaterial encrypt(KeyMaterial data, boolean withOsAuthentication) {
        KeyPair keyPair = getOrCreateKeyPair(withOsAuthentication ? VaultKeyType.OS_AUTHENTICATION : VaultKeyType.NO_AUTHENTICATION);
        synchronized (cipher) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                byte[] first = cipher.doFinal(data.getPrivateKey());
                byte[] second = cipher.doFinal(data.getPublicKey());
                return new KeyMaterial(data.getPrivateKey(), data.getPublicKey(), first, second);
            } catch (GeneralSecurityException e) {
                throw new SecurityException(e);
            }
        }
    }

    @Override
    public final KeyMaterial decrypt(KeyMaterial data, boolean withOsAuthentication) {
        return decryptStored(data.getEncoded(), withOsAuthentication);
    }

    @Override
    public final void deleteKeys() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(KEYSTORE_LOAD_PARAMETER);
            for (VaultKeyType keyType : VaultKeyType.values()) {
                keyStore.deleteEntry(keyType.getAlias());
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new SecurityException(e);
        }
    }
}
