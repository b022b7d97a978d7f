package com.elmemex.base.widget.loaddialog

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.TextView
import com.elmemex.measure.R

/**
 * A small waiting dialog: a spinner and a title. isVisibility() also shows a cancel button that
 * calls the clickListener (or just closes the dialog when none is set).
 */
class LoadingDialog(context: Context) : Dialog(context) {

    interface clickListener {
        fun click()
    }

    private val titleView: TextView
    private val cancelView: TextView
    private var listener: clickListener? = null
    private val handler = Handler(Looper.getMainLooper())

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.base_loading_dialog)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
        titleView = findViewById(R.id.base_loading_title)
        cancelView = findViewById(R.id.base_loading_cancel)
        cancelView.setOnClickListener {
            val l = listener
            if (l != null) l.click() else dismiss()
        }
    }

    fun setTitleText(title: String?) {
        titleView.text = title
    }

    fun setClickListener(listener: clickListener?) {
        this.listener = listener
    }

    /** Shows the cancel button until the dialog is next dismissed. */
    fun isVisibility() {
        cancelView.visibility = View.VISIBLE
    }

    /** Closes the dialog after three seconds if it is still showing. */
    fun laterDismiss() {
        handler.postDelayed({ if (isShowing) dismiss() }, 3000)
    }

    override fun dismiss() {
        cancelView.visibility = View.GONE
        super.dismiss()
    }
}
