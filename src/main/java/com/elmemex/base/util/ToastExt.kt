/*
 * Shows short toasts from a text or a string resource. The Fragment form shows nothing while the
 * fragment has no context.
 */
package com.elmemex.base.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, @StringRes msg: Int) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(@StringRes msg: Int) {
    context?.let { toast(it, msg) }
}
