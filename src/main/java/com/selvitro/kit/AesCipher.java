/*
 * Encrypts and decrypts strings with AES in CBC mode and no padding, using the bytes of KEY both
 * as the secret key and as the IV, while ConfigReader turns the ciphertext into a string on
 * encrypt and back on decrypt.
 */
package com.selvitro.kit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static final String TRANSFORMATION = "AES/CBC/NOPadding";
    public static final String ALGORITHM = "AES";
    public static final String KEY = "YOUR_AES_KEY_16B";

    /**
     * With no padding, the decoded bytes must be a whole number of 16-byte blocks or doFinal
     * throws, and any fill bytes in the plaintext stay in the returned string.
     */
    public static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        IvParameterSpec ivParam = new IvParameterSpec(KEY.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
        byte[] raw = ConfigReader.decode(data);
        byte[] decrypted = cipher.doFinal(raw);
        return new String(decrypted);
    }

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        IvParameterSpec ivParam = new IvParameterSpec(KEY.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);
        // text.getBytes() uses the platform default charset, so the byte length, not the character
        // count, must be a multiple of 16.
        byte[] encrypted = cipher.doFinal(text.getBytes());
        return ConfigReader.encode(encrypted);
    }
}
