package com.elmemex.widget

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Shown on back from a home screen: yes closes every screen of the app, no stays.
 */
class ExitDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage("确定要退出吗？")
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { _, _ -> }
        setButton(DialogInterface.BUTTON_POSITIVE, "退出") { _, _ -> activity.finishAffinity() }
    }
}
