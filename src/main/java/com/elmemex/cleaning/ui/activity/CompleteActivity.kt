package com.elmemex.cleaning.ui.activity

import android.text.format.Formatter
import android.widget.Button
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R

/**
 * Shown after a clean; "size_key" (Long, bytes) is the size that was cleaned, or "text_key" says
 * what was cleaned.
 */
class CompleteActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_complete_cleanui

    override fun initView() {
        setContentText(R.string.cleanui_complete_title)
        val size = intent.getLongExtra("size_key", 0L)
        findViewById<TextView>(R.id.completeSize).text = intent.getStringExtra("text_key")
            ?: getString(R.string.cleanui_complete_size, Formatter.formatFileSize(this, size))
    }

    override fun initListener() {
        findViewById<Button>(R.id.completeDone).setOnClickListener { finish() }
    }
}
