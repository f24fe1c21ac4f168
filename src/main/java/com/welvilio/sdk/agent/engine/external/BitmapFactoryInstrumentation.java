/*
 * Forwards bitmap decoding from a file path or a byte range to BitmapFactory unchanged, returning
 * its result, which is null when the data cannot be decoded.
 */
package com.welvilio.sdk.agent.engine.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 插桩入口：位图解码，执行被包装的原始调用。
 */
public class BitmapFactoryInstrumentation {

    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }
}
