package com.elmemex.cleaning.ui.activity

import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.DocFragment

/**
 * The documents on the device, in DocFragment.
 */
class DocActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_file_section_cleanui

    override fun initView() {
        setContentText(R.string.cleanui_doc)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fileSectionContainer, DocFragment())
            .commit()
    }

    override fun initListener() {
    }
}
