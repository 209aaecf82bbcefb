/*
 * Stand-in for the vehicle module's side of the secure session (the real one runs in the car's
 * firmware): ECDH on P-256 with the vehicle's key, then AES-256-GCM records, as the native security
 * core stand-in speaks it.
 */
package standin.vehicle;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureSessionPeer {

    static final byte CLIENT_HELLO = 0x01;
    static final byte SERVER_HELLO = 0x02;
    static final byte ALERT = 0x15;
    static final byte RECORD = 0x17;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair keys;
    private SecretKeySpec sessionKey;

    public SecureSessionPeer(KeyPair keys) {
        this.keys = keys;
    }

    public void reset() {
        sessionKey = null;
    }

    /**
     * Handles one message from the phone. A ClientHello opens the session and gets the ServerHello
     * back (or a fatal Alert); a Record is decrypted and handed to application, whose answer, if
     * any, goes back sealed. Returns null when there is nothing to answer.
     */
    public byte[] onMessage(byte[] message, Function<byte[], byte[]> application) throws GeneralSecurityException {
        if (message.length == 0) {
            return null;
        }
        switch (message[0]) {
            case CLIENT_HELLO:
                return hello(message);
            case RECORD:
                if (sessionKey == null) {
                    return new byte[]{ALERT, 2, 10};
                }
                byte[] answer = application.apply(gcm(Cipher.DECRYPT_MODE, sessionKey,
                        Arrays.copyOfRange(message, 1, 13), Arrays.copyOfRange(message, 13, message.length)));
                return answer == null ? null : seal(answer);
            default:
                return new byte[]{ALERT, 2, 10};
        }
    }

    /**
     * Encrypts plaintext into a Record for the phone.
     */
    public byte[] seal(byte[] plaintext) throws GeneralSecurityException {
        byte[] iv = random(12);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, sessionKey, iv, plaintext);
        return ByteBuffer.allocate(13 + sealed.length).put(RECORD).put(iv).put(sealed).array();
    }

    private byte[] hello(byte[] message) throws GeneralSecurityException {
        ByteBuffer in = ByteBuffer.wrap(message, 1, message.length - 1);
        PublicKey clientKey;
        byte[] clientNonce = new byte[16];
        try {
            byte[] der = new byte[in.getShort() & 0xffff];
            in.get(der).get(clientNonce);
            clientKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (RuntimeException | GeneralSecurityException e) {
            sessionKey = null;
            return new byte[]{ALERT, 2, 40};
        }
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keys.getPrivate());
        agreement.doPhase(clientKey, true);
        byte[] serverNonce = random(16);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(agreement.generateSecret());
        sha.update(clientNonce);
        sha.update(serverNonce);
        sessionKey = new SecretKeySpec(sha.digest(), "AES");
        byte[] iv = random(12);
        byte[] proof = gcm(Cipher.ENCRYPT_MODE, sessionKey, iv, clientNonce);
        return ByteBuffer.allocate(29 + proof.length).put(SERVER_HELLO).put(serverNonce).put(iv).put(proof).array();
    }

    public static byte[] gcm(int mode, SecretKeySpec key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
