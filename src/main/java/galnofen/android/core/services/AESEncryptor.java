/*
 * encrypt and decrypt are inverses under one key that is fixed in the constructor. Output is the
 * IV bytes followed by the cipher bytes, Base64 encoded without line breaks, and decrypt splits
 * that layout at IV_SIZE. Each call builds its own Cipher, so the two methods share no mutable
 * state beyond the immutable key.
 */
package galnofen.android.core.services;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import galnofen.android.GalnofenException;

/**
 * The Store's encryptor: AES/CBC with a key taken from the SHA-256 of the API key. Each text is
 * encrypted under a fresh IV, written before the cipher text, and the whole is Base64 text. Text
 * that was not encrypted under the same key fails to decrypt with an IllegalStateException.
 */
public class AESEncryptor implements Encryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SecretKeySpec key;

    public AESEncryptor(String apiKey) throws GalnofenException {
        if (apiKey == null) {
            throw new GalnofenException("No api key to derive the store key from");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes("UTF-8"));
            // Uses the first 16 of the 32 digest bytes, giving a 128-bit AES key.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            throw new GalnofenException(e);
        }
    }

    @Override
    public String encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Initialising without an IV lets the provider pick a random one. It is read back so
            // it can be stored with the text, and for AES it is 16 bytes, matching IV_SIZE.
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(data.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decrypt(String data) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_SIZE));
            // Decrypts from byte 16 to the end. Input shorter than 16 bytes, bad Base64 or bad
            // padding all end up as IllegalStateException.
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
