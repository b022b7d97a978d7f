package com.elmemex.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks whether to delete (unregister) the account; the caller's listener decides what yes and no do.
 */
class DialogDeleteUser : DialogFragment() {

    interface DialogDeleteUserListener {
        fun yes()
        fun no()
    }

    private var listener: DialogDeleteUserListener? = null

    fun setZhuXiaoListener(listener: DialogDeleteUserListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle("注销账号")
            .setMessage("注销后账号将被删除，无法恢复，确定注销吗？")
            .setNegativeButton("取消") { _, _ -> listener?.no() }
            .setPositiveButton("注销") { _, _ -> listener?.yes() }
            .create()
    }
}
