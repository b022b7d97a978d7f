package com.elmemex.ad.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Tells the user which permissions were refused for good and offers this app's settings screen,
 * where they can be turned on.
 */
class PermissionSetting(private val context: Context) {

    fun showSetting(permissions: List<String>) {
        AlertDialog.Builder(context)
            .setTitle("权限提示")
            .setMessage("以下权限已被拒绝，请在设置中开启：\n" + permissionNames(context, permissions))
            .setNegativeButton("取消", null)
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .show()
    }
}

/** The system's labels for the permissions, one a line (the name itself when it has no label). */
internal fun permissionNames(context: Context, permissions: List<String>): String {
    val pm = context.packageManager
    return permissions.distinct().joinToString("\n") {
        try {
            pm.getPermissionInfo(it, 0).loadLabel(pm).toString()
        } catch (e: Exception) {
            it
        }
    }
}
