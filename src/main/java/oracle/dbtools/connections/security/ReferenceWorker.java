package oracle.dbtools.connections.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.connections.Messages;
import oracle.dbtools.connections.StorageException;

/**
 * Opens the values of a connection store. A value stored as {@code enc:<base64>} is encrypted with AES-GCM under a
 * key derived (PBKDF2) from the store's key; the base64 holds the salt, the IV and the encrypted value.
 */
public class ReferenceWorker {
    /** The name a worker is given to the store under. */
    public static final String KEY = ReferenceWorker.class.getName();

    private static final String PREFIX = "enc:";
    private static final int SALT = 16;
    private static final int IV = 12;

    private final char[] key;

    private ReferenceWorker(char[] key) {
        this.key = key;
    }

    /**
     * @return a worker that leaves the values as stored
     */
    public static ReferenceWorker createNullWorker() {
        return new ReferenceWorker(null);
    }

    /**
     * @return a worker that opens the enc: values with key
     */
    public static ReferenceWorker createDefaultWorker(String key) {
        return new ReferenceWorker(key.toCharArray());
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * @return the value opened when it is encrypted and this worker has a key, else the value as stored
     * @throws StorageException when the key does not open it
     */
    public String resolve(String value) throws StorageException {
        if (key == null || !isEncrypted(value)) {
            return value;
        }
        try {
            ByteBuffer sealed = ByteBuffer.wrap(Base64.getDecoder().decode(value.substring(PREFIX.length())));
            byte[] salt = new byte[SALT];
            byte[] iv = new byte[IV];
            sealed.get(salt).get(iv);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt, iv);
            return new String(cipher.doFinal(sealed.array(), SALT + IV, sealed.remaining()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new StorageException(Messages.format("BAD_KEY"), e);
        }
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(key, salt, 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(aes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
