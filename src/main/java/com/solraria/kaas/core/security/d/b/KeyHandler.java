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
public abstract class KeyHandler implements getId {

    static final KeyStore.LoadStoreParameter setEncodedCommand = null;

    private final Cipher cipher;

    KeyHandler() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    final Cipher setSharedDeviceId() {
        return cipher;
    }

    /** Decrypts a stored form with the chosen vault key. */
    abstract setSharedDeviceId getSharedDeviceId(byte[] data, boolean withOsAuthentication) throws CorruptedKeystoreException;

    /** The vault key pair of that type, null when it can't be read. */
    abstract KeyPair setSharedDeviceId(setSerialNumber keyType);

    /** The vault key pair of that type, made when missing. */
    abstract KeyPair getEncodedCommand(setSerialNumber keyType);

    @Override
    public final setSharedDeviceId setEncodedCommand(setSharedDeviceId data, boolean withOsAuthentication) {
        KeyPair keyPair = getEncodedCommand(withOsAuthentication ? setSerialNumber.OS_AUTHENTICATION : setSerialNumber.NO_AUTHENTICATION);
        synchronized (cipher) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                byte[] first = cipher.doFinal(data.setSharedDeviceId());
                byte[] second = cipher.doFinal(data.EcuCommandPrivate());
                return new setSharedDeviceId(data.setSharedDeviceId(), data.EcuCommandPrivate(), first, second);
            } catch (GeneralSecurityException e) {
                throw new SecurityException(e);
            }
        }
    }

    @Override
    public final setSharedDeviceId getEncodedCommand(setSharedDeviceId data, boolean withOsAuthentication) {
        return getSharedDeviceId(data.setEncodedCommand(), withOsAuthentication);
    }

    @Override
    public final void setEncodedCommand() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(setEncodedCommand);
            for (setSerialNumber keyType : setSerialNumber.values()) {
                keyStore.deleteEntry(keyType.EcuCommandPrivate());
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new SecurityException(e);
        }
    }
}
