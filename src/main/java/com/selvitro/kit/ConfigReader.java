package com.selvitro.kit;

/**
 * The kit's hidden names (model files, model folder) are kept encoded in its data; they are not
 * decoded here, so decode refuses.
 */
public class ConfigReader {
    public static String decode(byte[] data) {
        throw new UnsupportedOperationException("hidden name, not decoded");
    }
}
