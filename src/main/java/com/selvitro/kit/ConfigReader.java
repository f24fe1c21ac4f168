package com.selvitro.kit;

import android.util.Base64;

/**
 * The kit's hidden names (model files, model folder) are kept encoded in its data; they are not
 * decoded here, so decode refuses. Data (AesCipher's cipher text) travels as Base64 text.
 */
public class ConfigReader {
    public static String decode(byte[] data) {
        throw new UnsupportedOperationException("hidden name, not decoded");
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
