package com.elmemex.base.util.permission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.elmemex.ad.permission.PermissionSetting
import com.hjq.permissions.XXPermissions
import com.yanzhenjie.permission.AndPermission

/**
 * Asks for permissions after explaining why (des) in a dialog; granted runs once all are held.
 * All-files access (MANAGE_EXTERNAL_STORAGE) is granted on its settings screen from Android R on,
 * so there the user comes back and taps again; below R it means read/write external storage.
 */
object PermissionUtils {
    private const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"

    fun askPermission(context: Context, des: String, vararg permissions: String, granted: () -> Unit) {
        ask(context, des, permissions.toList(), granted)
    }

    @JvmName("askPermissionArray")
    fun askPermission(context: Context, des: String, permissions: Array<String>, granted: () -> Unit) {
        ask(context, des, permissions.toList(), granted)
    }

    private fun ask(context: Context, des: String, permissions: List<String>, granted: () -> Unit) {
        val needed = permissions.filter { !XXPermissions.isGranted(context, it) }
        if (needed.isEmpty()) {
            granted()
            return
        }
        AlertDialog.Builder(context)
            .setTitle("权限申请")
            .setMessage(des)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> request(context, needed, granted) }
            .show()
    }

    private fun request(context: Context, needed: List<String>, granted: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needed.contains(MANAGE_EXTERNAL_STORAGE)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + context.packageName)
            )
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return
        }
        val runtime = needed.flatMap {
            if (it == MANAGE_EXTERNAL_STORAGE) {
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                listOf(it)
            }
        }.distinct()
        AndPermission.with(context)
            .runtime()
            .permission(*runtime.toTypedArray())
            .onGranted { granted() }
            .onDenied { denied ->
                // After "don't ask again" only the settings screen can grant it.
                if (context is Activity && AndPermission.hasAlwaysDeniedPermission(context, denied)) {
                    PermissionSetting(context).showSetting(denied)
                }
            }
            .start()
    }
}
