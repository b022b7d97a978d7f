package com.elmemex.ui.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Asked when buying without ticking the agreement box: agreeing runs onAgree (which ticks the box
 * and buys), cancelling just closes.
 */
class ConfirmPaymentDialog(context: Context, private val onAgree: () -> Unit) : AlertDialog(context) {
    init {
        setTitle("温馨提示")
        setMessage("购买前请阅读并同意《会员服务协议》")
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { _, _ -> }
        setButton(DialogInterface.BUTTON_POSITIVE, "同意并购买") { _, _ -> onAgree() }
    }
}
