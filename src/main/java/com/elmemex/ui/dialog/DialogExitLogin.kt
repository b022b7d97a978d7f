package com.elmemex.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks whether to log out; the caller's listener decides what yes and no do.
 */
class DialogExitLogin : DialogFragment() {

    interface DialogExitLoginListener {
        fun yes()
        fun no()
    }

    private var listener: DialogExitLoginListener? = null

    fun setLoginListener(listener: DialogExitLoginListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setNegativeButton("取消") { _, _ -> listener?.no() }
            .setPositiveButton("退出") { _, _ -> listener?.yes() }
            .create()
    }
}
