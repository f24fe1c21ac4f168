/*
 * Runs YZAndroidSysUtils' location checks under Robolectric with a real Activity and a shadowed
 * LocationManager. Before each test both the GPS and network providers are turned off. The test
 * then checks the false result, the prompt dialog and its dismissal. Finally it turns one provider
 * back on.
 */
package com.example.valderex_flutter_kit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric supplies the Activity, system services and shadow objects without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class YZAndroidSysUtilsTest {
    private Activity activity;
    private ShadowLocationManager location;

    /**
     * Runs before each test, so each one starts with a fresh activity and both providers off.
     */
    @Before
    public void locationOff() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow lets the test switch providers on and off.
        location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** N5: location off gives false and a dialog whose one button closes it; the network provider on counts as on. */
    @Test
    public void locationOffAsksToTurnItOn() {
        assertFalse(YZAndroidSysUtils.isGpsOpen(activity));
        assertFalse(YZAndroidSysUtils.isGpsOpenWithDialog(activity));

        // The dialog that isGpsOpenWithDialog just showed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Compares the dialog's exact message text.
        assertEquals("请开启定位服务才能正常使用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is queued on the main looper, so the looper must run before the dismissal
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Only the network provider is on, and that alone counts as location on.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(YZAndroidSysUtils.isGpsOpenWithDialog(activity));
        // No new dialog was shown once location is on.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }
}
