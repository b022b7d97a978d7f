/*
 * Writes error-level log lines, under a default tag when none is given.
 */
package com.elmemex.base.util

import android.util.Log

object LogUtils {
    private const val TAG = "LogUtils"

    fun e(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }

    fun e(tag: String?, msg: String?) {
        Log.e(tag ?: TAG, msg ?: "null")
    }
}
