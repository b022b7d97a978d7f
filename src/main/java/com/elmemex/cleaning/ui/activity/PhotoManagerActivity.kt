/*
 * Shows an album-management screen with two pages, one for the proposal-photo fragment and one for
 * the other-photo fragment. initView builds a fixed fragment list, hands it to a pager adapter,
 * links the tab layout to the pager and then relabels the tabs. No listeners are set.
 */
package com.elmemex.cleaning.ui.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.OtherPhotoManagerFragment
import com.elmemex.cleaning.ui.fragment.ProposalPhotoManagerFragment
import kotlinx.android.synthetic.main.act_photo_manager.*

class PhotoManagerActivity : BaseActivity2() {
    override fun getLayoutId(): Int {
        return R.layout.act_photo_manager
    }

    override fun initView() {
        setContentText(R.string.AlbumManagement)
        // List order decides page and tab order: index 0 gets the myAlbum label in the loop below,
        // and every other index gets otherAlbum.
        val fragmentList = listOf<BaseFragment2>(ProposalPhotoManagerFragment(), OtherPhotoManagerFragment())
        photoManagerViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }
        // This creates one tab per adapter page (two here), so relabelling must come after it or
        // tabCount would be zero.
        photoManagerTableLayout.setupWithViewPager(photoManagerViewPager)
        for (i in 0 until photoManagerTableLayout.tabCount) {
            // getTabAt returns a nullable tab, hence the safe calls on this.
            photoManagerTableLayout.getTabAt(i).apply {
                if (i == 0) {
                    this?.setText(R.string.myAlbum)
                } else {
                    this?.setText(R.string.otherAlbum)
                }
            }
        }
    }

    override fun initListener() {
    }
}
