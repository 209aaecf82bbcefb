/*
 * Stand-in for a Desfire card that holds the shared device key pair (the real card answers the
 * phone's NFC reader): the card side of the mutual authentication, bytes in, bytes out.
 * Reader 0x5A | u16 BE length | reader public key DER | RndA  ->  0xAF | iv | AES-GCM(Kd, RndA | RndB);
 * reader 0xAF | iv | AES-GCM(Kd, RndB)  ->  0x00, or 0xAE when it does not open to RndB;
 * Kd = SHA-256(ECDH(card key, reader key) | diversification key).
 */
package standin.card;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import standin.vehicle.SecureSessionPeer;

public final class DesfireCard {

    private final KeyPair keys;
    private final byte[] diversificationKey;
    private SecretKeySpec sessionKey;
    private byte[] rndB;

    public DesfireCard(KeyPair keys, byte[] diversificationKey) {
        this.keys = keys;
        this.diversificationKey = diversificationKey;
    }

    /**
     * Answers one message from the reader; null for a message that is not part of the
     * authentication.
     */
    public byte[] onMessage(byte[] message) throws GeneralSecurityException {
        if (message.length > 3 && message[0] == 0x5A) {
            ByteBuffer in = ByteBuffer.wrap(message, 1, message.length - 1);
            byte[] readerKey = new byte[in.getShort() & 0xffff];
            byte[] rndA = new byte[16];
            in.get(readerKey).get(rndA);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keys.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(readerKey)), true);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(agreement.generateSecret());
            sessionKey = new SecretKeySpec(sha.digest(diversificationKey), "AES");
            rndB = SecureSessionPeer.random(16);
            byte[] iv = SecureSessionPeer.random(12);
            byte[] sealed = SecureSessionPeer.gcm(Cipher.ENCRYPT_MODE, sessionKey, iv,
                    ByteBuffer.allocate(32).put(rndA).put(rndB).array());
            return ByteBuffer.allocate(13 + sealed.length).put((byte) 0xAF).put(iv).put(sealed).array();
        }
        if (message.length > 13 && message[0] == (byte) 0xAF && sessionKey != null) {
            boolean proven;
            try {
                proven = Arrays.equals(rndB, SecureSessionPeer.gcm(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(message, 1, 13),
                        Arrays.copyOfRange(message, 13, message.length)));
            } catch (GeneralSecurityException e) {
                proven = false;
            }
            sessionKey = null;
            return new byte[]{proven ? 0x00 : (byte) 0xAE};
        }
        return null;
    }
}
