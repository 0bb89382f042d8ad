/*
 * Builds and checks the encrypted tokens of the lock handshake. encrypt packs the three values
 * behind a direction byte and seals them with AES-GCM under the build's lock key; decrypt reverses
 * that and returns the values only when the tag verifies and the direction and layout match. A
 * caller compares a decrypted instance with one built from the values it expects through equals,
 * which looks at the three arrays only.
 */
package lock.smart.com.smartlock.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lock.smart.com.smartlock.BuildConfig;

/**
 * The values of the lock's challenge-response handshake: the app's challenge, the lock's
 * challenge and the lock's serial. Both sides encrypt them with the shared lock key; the
 * direction byte inside makes the app's hash (fromClient true) differ from the lock's answer
 * (fromClient false), so one can not be replayed as the other.
 * <p>
 * Hash layout: 12-byte IV, then AES-GCM of [direction][length][client][length][server]
 * [length][serial].
 */
public class HashComponents {
    private static final String TAG = HashComponents.class.getSimpleName();

    /**
     * Length of the app's challenge; the lock's challenge and serial are written with whatever
     * length they have.
     */
    private static final int CHALLENGE_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final byte FROM_CLIENT = 0x01;
    private static final byte FROM_LOCK = 0x02;

    private final byte[] clientChallenge;
    private final byte[] serverChallenge;
    private final byte[] serial;

    public HashComponents(byte[] clientChallenge, byte[] serverChallenge, byte[] serial) {
        this.clientChallenge = clientChallenge;
        this.serverChallenge = serverChallenge;
        this.serial = serial;
    }

    /**
     * 16 random bytes.
     */
    public static byte[] generateClientChallenge() {
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        new SecureRandom().nextBytes(challenge);
        return challenge;
    }

    public byte[] encrypt(boolean fromClient) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(fromClient ? FROM_CLIENT : FROM_LOCK);
        // Each value is one length byte then its bytes, so readComponent can split them again.
        writeComponent(plain, clientChallenge);
        writeComponent(plain, serverChallenge);
        writeComponent(plain, serial);

        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per call, so encrypting the same values twice gives different output;
        // e.g. 16-byte challenges and an 8-byte serial make 44 plain bytes and a 12 + 44 + 16 =
        // 72-byte result.
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.toByteArray());
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            // Key or cipher errors surface as an unchecked exception here, while decrypt returns
            // null for them.
            throw new IllegalStateException("Hash encryption failed", e);
        }
    }

    /**
     * Returns null when the data does not decrypt with the lock key, was made for the other
     * direction or is malformed.
     */
    public static HashComponents decrypt(byte[] data, boolean fromClient) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes; data shorter than that fails here and ends
            // as null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag first, so a wrong key or any changed byte throws and returns
            // null before parsing.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

            ByteBuffer buffer = ByteBuffer.wrap(plain);
            if (buffer.get() != (fromClient ? FROM_CLIENT : FROM_LOCK)) {
                return null;
            }
            byte[] client = readComponent(buffer);
            byte[] server = readComponent(buffer);
            byte[] serial = readComponent(buffer);
            // Extra bytes after the serial also reject the data.
            if (buffer.hasRemaining()) {
                return null;
            }
            return new HashComponents(client, server, serial);
        } catch (Exception e) {
            Log.e(TAG, "decrypt " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static SecretKeySpec getKey() {
        // The UTF-8 bytes of LOCK_KEY are the AES key, so they must be 16, 24 or 32 bytes long for
        // init to succeed.
        return new SecretKeySpec(BuildConfig.LOCK_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    private static void writeComponent(ByteArrayOutputStream out, byte[] component) {
        out.write(component.length);
        out.write(component, 0, component.length);
    }

    /**
     * Throws BufferUnderflowException when the data is shorter than its length byte says.
     */
    private static byte[] readComponent(ByteBuffer buffer) {
        byte[] component = new byte[buffer.get() & 0xFF];
        buffer.get(component);
        return component;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HashComponents)) return false;
        HashComponents that = (HashComponents) o;
        // The direction is not stored, so a decrypted answer equals a locally built instance with
        // the same values.
        return Arrays.equals(clientChallenge, that.clientChallenge)
                && Arrays.equals(serverChallenge, that.serverChallenge)
                && Arrays.equals(serial, that.serial);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(clientChallenge);
        result = 31 * result + Arrays.hashCode(serverChallenge);
        result = 31 * result + Arrays.hashCode(serial);
        return result;
    }
}
