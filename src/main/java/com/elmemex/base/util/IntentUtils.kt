package com.elmemex.base.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Opens a screen by class, or by ARouter path (screens of other modules; a path with no route
 * opens nothing).
 */
class IntentUtils {
    companion object {
        fun toActivity(context: Context?, cls: Class<*>) {
            if (context == null) return
            val intent = Intent(context, cls)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun toActivity(path: String) {
            ARouter.getInstance().build(path).navigation()
        }
    }
}
