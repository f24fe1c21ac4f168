package valderex.com.valderex_flutter_uppay.handlers

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Storage permission for sharing files outside the app's own folders.
 */
class PermissionHandler(private val activity: Activity) {

    /** True when external storage may be read; otherwise asks the user and gives false. */
    fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 8888)
        return false
    }
}
