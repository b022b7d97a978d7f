/*
 * Shows a dialog that cannot be cancelled and lists the refused permissions' labels through
 * permissionNames. The user's choice then resumes or cancels the pending request through the
 * executor.
 */
package com.elmemex.ad.permission

import android.app.AlertDialog
import android.content.Context
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor

/**
 * Explains, before asking again, which permissions are needed; "继续" asks, "取消" gives up.
 */
class DefaultRationale : Rationale<List<String>> {

    /**
     * Back presses and taps outside the dialog cannot dismiss it, so the request only ends through
     * one of the two buttons.
     */
    override fun showRationale(context: Context, data: List<String>, executor: RequestExecutor) {
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle("权限申请")
            .setMessage("需要以下权限才能继续使用该功能：\n" + permissionNames(context, data))
            .setPositiveButton("继续") { _, _ -> executor.execute() }
            .setNegativeButton("取消") { _, _ -> executor.cancel() }
            .show()
    }
}
