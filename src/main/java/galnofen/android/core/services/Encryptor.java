/*
 * Declares a string encrypt and decrypt pair for implementations to supply.
 */
package galnofen.android.core.services;

public interface Encryptor {
    public String encrypt(String data);
    public String decrypt(String data);
}
