package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.QQAndWeFileFragment
import com.elmemex.cleaning.utils.Constant

/**
 * Lists the files WeChat ("key" = "we") or QQ ("key" = "qq") has received, in QQAndWeFileFragment.
 */
class QQAndWeFileActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_qq_and_we_file_cleanui

    override fun initView() {
        val isWe = intent.getStringExtra("key") == "we"
        setContentText(if (isWe) R.string.weChatSaveFile else R.string.qqSaveFile)
        if (supportFragmentManager.findFragmentById(R.id.qqAndWeFileContainer) == null) {
            val paths = ArrayList(if (isWe) Constant.WE_FILE else Constant.QQ_FILE)
            val fragment = QQAndWeFileFragment()
            fragment.arguments = Bundle().apply {
                putStringArrayList(QQAndWeFileFragment.PATH_KEY, paths)
                putInt(QQAndWeFileFragment.STLY_KEY, QQAndWeFileFragment.STLY_L)
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.qqAndWeFileContainer, fragment)
                .commit()
        }
    }

    override fun initListener() {
    }
}
