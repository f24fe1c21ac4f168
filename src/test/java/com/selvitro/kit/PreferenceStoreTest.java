/*
 * Writes an int through a new PreferenceStore and reads it back both from the app's named
 * SharedPreferences file in private mode and through the store. This shows the store saves into
 * that file.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /** M1: the instrumentation hook the kit opens its preferences through gives the app's real preferences. */
    @Test
    public void storesThroughTheInstrumentedPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(context);

        store.putInt("gain", 42);

        // Reading the file directly, not through the store, shows the value really reached the
        // app's preferences.
        assertEquals(42, context.getSharedPreferences("com.mimero.smartuskit.preferences", Context.MODE_PRIVATE)
                .getInt("gain", 0));
        assertEquals(42, store.getInt("gain", 0));
    }
}
