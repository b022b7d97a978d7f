// Stand-in for AndPermission (com.yanzhenjie.permission), which is not served from Maven Central.
// It does the real work in a small form: checks permissions with ContextCompat, asks for the
// missing ones through PermissionActivity (a transparent screen that calls requestPermissions),
// offers a Rationale first when the user refused before, and reports onGranted or onDenied with
// the permission lists. Only the members this app calls.
package com.yanzhenjie.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object AndPermission {

    @JvmStatic
    fun with(activity: Activity): Option = Option(activity)

    @JvmStatic
    fun with(fragment: Fragment): Option = Option(fragment.requireActivity())

    @JvmStatic
    fun with(context: Context): Option = Option(context)

    /** Whether any of the permissions is refused and the system will no longer ask for it. */
    @JvmStatic
    fun hasAlwaysDeniedPermission(activity: Activity, vararg permissions: String): Boolean =
        permissions.any { alwaysDenied(activity, it) }

    @JvmStatic
    fun hasAlwaysDeniedPermission(activity: Activity, permissions: List<String>): Boolean =
        permissions.any { alwaysDenied(activity, it) }

    @JvmStatic
    fun hasAlwaysDeniedPermission(fragment: Fragment, permissions: List<String>): Boolean {
        val activity = fragment.activity ?: return false
        return permissions.any { alwaysDenied(activity, it) }
    }

    private fun alwaysDenied(activity: Activity, permission: String): Boolean =
        !isGranted(activity, permission) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    internal fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    class Option internal constructor(private val context: Context) {
        fun runtime(): PermissionRequest = PermissionRequest(context)
    }
}

/** Shown before asking again; the executor asks (execute) or gives up (cancel). */
interface Rationale<T> {
    fun showRationale(context: Context, data: T, executor: RequestExecutor)
}

interface RequestExecutor {
    fun execute()
    fun cancel()
}

class PermissionRequest internal constructor(private val context: Context) {
    private var permissions: List<String> = emptyList()
    private var granted: ((List<String>) -> Unit)? = null
    private var denied: ((List<String>) -> Unit)? = null
    private var rationale: Rationale<List<String>>? = null

    fun permission(vararg permissions: String): PermissionRequest {
        this.permissions = permissions.toList()
        return this
    }

    /** Called with all requested permissions once every one is granted. */
    fun onGranted(action: (List<String>) -> Unit): PermissionRequest {
        granted = action
        return this
    }

    /** Called with the permissions still refused. */
    fun onDenied(action: (List<String>) -> Unit): PermissionRequest {
        denied = action
        return this
    }

    fun rationale(rationale: Rationale<List<String>>): PermissionRequest {
        this.rationale = rationale
        return this
    }

    fun start() {
        val missing = permissions.filter { !AndPermission.isGranted(context, it) }
        if (missing.isEmpty()) {
            granted?.invoke(permissions)
            return
        }
        val r = rationale
        val activity = context as? Activity
        if (r != null && activity != null &&
            missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        ) {
            r.showRationale(context, missing, object : RequestExecutor {
                override fun execute() = request(missing)
                override fun cancel() {
                    denied?.invoke(missing)
                }
            })
        } else {
            request(missing)
        }
    }

    private fun request(missing: List<String>) {
        PermissionActivity.request(context, missing.toTypedArray()) {
            val stillMissing = permissions.filter { !AndPermission.isGranted(context, it) }
            if (stillMissing.isEmpty()) granted?.invoke(permissions) else denied?.invoke(stillMissing)
        }
    }
}
