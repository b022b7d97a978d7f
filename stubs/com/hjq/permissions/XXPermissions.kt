// Stand-in for XXPermissions (com.hjq.permissions), which is not served from Maven Central. Only
// isGranted: a runtime permission is checked with ContextCompat; MANAGE_EXTERNAL_STORAGE means
// all-files access (Environment.isExternalStorageManager) from Android R on, and read plus write
// external storage below R.
package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat

object XXPermissions {
    private const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean {
        if (permission == MANAGE_EXTERNAL_STORAGE) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        return granted(context, permission)
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
