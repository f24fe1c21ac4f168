/*
 * Runs a permission request through EasyPermissionsHelper on a Robolectric activity. CAMERA starts
 * out not granted. The shadow activity records the request together with its code, and the test
 * then replays a granted answer through takeOverPermissionsResult to its callbacks object.
 */
package com.valderex.selrelia.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

@RunWith(RobolectricTestRunner.class)
public class EasyPermissionsHelperTest {

    /** N6: a missing permission is asked for, and the answer reaches the receiver handed to takeOver. */
    @Test
    public void asksForAMissingPermissionAndHandsOnTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String camera = Manifest.permission.CAMERA;
        assertFalse(EasyPermissionsHelper.hasPermissions(activity, camera));

        EasyPermissionsHelper.requestPermissions(activity, "camera", 7, camera);
        // The shadow keeps the last request, showing that code 7 was passed through unchanged.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, asked.requestCode);

        List<String> granted = new ArrayList<>();
        // The answer is replayed by hand, as the system would deliver it, with one grant result
        // per requested permission.
        EasyPermissionsHelper.takeOverPermissionsResult(7, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}, new EasyPermissions.PermissionCallbacks() {
                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        granted.addAll(perms);
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    }
                });
        // Only the camera permission is reported as granted.
        assertEquals(List.of(camera), granted);
    }
}
