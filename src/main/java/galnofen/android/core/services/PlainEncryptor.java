/*
 * Encryptor that returns every string unchanged in both directions, so data stays as plaintext.
 */
package galnofen.android.core.services;

public class PlainEncryptor implements Encryptor {
    @Override
    public String decrypt(String data) {
        return data;
    }
    @Override
    public String encrypt(String data) {
        return data;
    }
}
