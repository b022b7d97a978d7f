/*
 * Converts dp sizes into pixels.
 */
package com.elmemex.base.util

import android.content.Context

object DensityUtil {
    /** dp to pixels, rounded. */
    @JvmStatic
    fun dipTopx(context: Context, dpValue: Float): Int {
        // Adding 0.5 before truncating rounds: 10dp at density 2.75 gives 28.
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
