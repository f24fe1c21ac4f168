package com.selvitro.kit;

import android.content.Context;

/**
 * Prepares the kit for a screen: the preference store the probe settings read.
 */
public class SdkInitializer {
    public static void init(Context context) {
        PreferenceStore.getInstance(context);
    }
}
