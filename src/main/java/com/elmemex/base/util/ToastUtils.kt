package com.elmemex.base.util

import android.content.Context
import android.widget.Toast
import com.elmemex.base.BaseConstant

/**
 * Short toasts through the application context (the given context's, or the app's when null).
 */
class ToastUtils private constructor(private val context: Context) {

    fun showShortToast(msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context?): ToastUtils {
            return ToastUtils(context?.applicationContext ?: BaseConstant.application)
        }
    }
}
