// Part of the AndPermission stand-in: a transparent screen that asks the system for the given
// permissions with requestPermissions, closes on the answer and tells the waiting request.
// The manifest declares it (com.yanzhenjie.permission.PermissionActivity) with a translucent theme.
package com.yanzhenjie.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

class PermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val permissions = intent.getStringArrayExtra(KEY_PERMISSIONS)
        if (permissions == null || permissions.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            done()
            return
        }
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) done()
    }

    private fun done() {
        finish()
        val callback = synchronized(callbacks) { callbacks.remove(intent.getIntExtra(KEY_ID, -1)) }
        callback?.invoke()
    }

    companion object {
        private const val KEY_PERMISSIONS = "permissions"
        private const val KEY_ID = "request_id"
        private const val REQUEST_CODE = 1
        private val callbacks = HashMap<Int, () -> Unit>()
        private var nextId = 0

        internal fun request(context: Context, permissions: Array<String>, onResult: () -> Unit) {
            val id = synchronized(callbacks) {
                nextId++
                callbacks[nextId] = onResult
                nextId
            }
            val intent = Intent(context, PermissionActivity::class.java)
                .putExtra(KEY_PERMISSIONS, permissions)
                .putExtra(KEY_ID, id)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
