package com.selvitro.kit;

import android.content.Context;

/**
 * The frame converter's loader that DeviceHub starts: the members its caller uses; what it loads
 * is not written yet.
 */
public class AssetLoader {

    public static void load(Context context) {
    }
}
