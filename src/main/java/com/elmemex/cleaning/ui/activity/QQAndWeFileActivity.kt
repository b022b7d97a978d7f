package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.QQAndWeFileFragment
import com.elmemex.cleaning.utils.Constant
import kotlinx.android.synthetic.main.act_qq_and_we_file_cleanui.*

/**
 * What WeChat ("key" = "we") or QQ ("key" = "qq") keeps, on two pages of QQAndWeFileFragment: the
 * files it received as a list, and the pictures and videos it saved as a grid.
 */
class QQAndWeFileActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_qq_and_we_file_cleanui

    override fun initView() {
        val isWe = intent.getStringExtra("key") == "we"
        setContentText(if (isWe) R.string.weChatSaveFile else R.string.qqSaveFile)
        val pages = listOf(
            Triple(R.string.cleanui_received_files, QQAndWeFileFragment.STLY_L, if (isWe) Constant.WE_FILE else Constant.QQ_FILE),
            Triple(R.string.cleanui_saved_media, QQAndWeFileFragment.STLY_G,
                if (isWe) listOf(Constant.WE_SAVE_PIC) else listOf(Constant.QQ_PHOTO, Constant.QQ_VIDEO))
        )
        // The pager adapter finds the pages a re-created activity already holds.
        qqAndWeFilePager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = pages.size

            override fun getPageTitle(position: Int): CharSequence = getString(pages[position].first)

            override fun getItem(position: Int): Fragment = QQAndWeFileFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(QQAndWeFileFragment.PATH_KEY, ArrayList(pages[position].third))
                    putInt(QQAndWeFileFragment.STLY_KEY, pages[position].second)
                }
            }
        }
        qqAndWeFileTabs.setupWithViewPager(qqAndWeFilePager)
    }

    override fun initListener() {
    }
}
