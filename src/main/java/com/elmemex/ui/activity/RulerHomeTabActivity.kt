/*
 * Shows a four-page tab screen: a ViewPager gets a fixed list of fragments and is bound to a
 * TabLayout, and each tab gets a custom view with an unselected icon, a selected icon and a title.
 * initView runs the setup in a set order: the adapter is set, setupWithViewPager then builds the
 * tabs, setTabView decorates them, and addTabChangeListener styles and watches those custom views.
 * Selecting a tab swaps which icon is visible, recolors the title and picks the status bar color;
 * only the last tab shows the action bar. onResume starts a file scan once per activity instance,
 * the first time storage permission is found granted.
 */
package com.elmemex.ui.activity

import android.Manifest
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ixravo.module_battery.ui.fragment.StorageFragment
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.notification.sendNotice
import com.elmemex.cleaning.ui.fragment.BatteryCleanFragment
import com.elmemex.measure.R
import com.elmemex.ui.OtherToolsActivity
import com.elmemex.ui.fragment.RulerHomeFragment
import com.elmemex.ui.fragment.SettingFragment
import com.elmemex.utils.LoginUtils
import com.elmemex.widget.ExitDialog
import com.google.android.material.tabs.TabLayout
import com.hjq.permissions.XXPermissions
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_home_tab.*

class RulerHomeTabActivity: BaseActivity() {
    // The adapter hands out these same instances instead of creating new ones, so their order sets
    // the tab order and must match the icon map and titles in setTabView.
    private val fragmentList = listOf(
        RulerHomeFragment(),
        BatteryCleanFragment(),
        StorageFragment(),
        SettingFragment()
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_home_tab
        }

    override fun initView() {
        // Before the UI is built, a stored login flag triggers a re-login, and the second flag
        // chooses third-party login or mobile login.
        if (SPUtil.getInstance().getBoolean("islogin")) {
            if (SPUtil.getInstance().getBoolean("isloginbythird")) {
                LoginUtils.otherLogin()
            } else {
                LoginUtils.loginByMobile()
            }
        }
        initYiDian()
        setShowBackImg(false)
        actionBar.visibility=View.GONE
        setTitleText(R.string.title_ruler)
        // The adapter must be set before setupWithViewPager, because that call creates one tab per
        // page; with no adapter there are no tabs for setTabView or the listener to style.
        viewPager.adapter = MyViewPagerAdapter(supportFragmentManager)
        tableLayout.setupWithViewPager(viewPager)
        setTabView()
        addTabChangeListener()
        sendNotice(this)
    }

    private fun toOtherTools(){
        IntentUtils.toActivity(this,OtherToolsActivity::class.java)
    }

    private fun setTabView() {
        // Maps a tab index to its unselected and selected icons; an index missing from the map
        // falls back to ic_chizi_tab for both icons.
        val map = mutableMapOf<Int, List<Int>>()
        map[0] = listOf(R.mipmap.icon_shouye_n, R.mipmap.icon_shouye_y)
        map[1] = listOf(R.mipmap.icon_qingli_n, R.mipmap.icon_qingli_y)
        map[2] = listOf(R.mipmap.icon_neicun_n, R.mipmap.icon_neicun_y)
        map[3] = listOf(R.mipmap.icon_me_n, R.mipmap.icon_me_y)

        // Runs once per tab that setupWithViewPager created, which is four here, matching
        // fragmentList.
        for (i in 0 until tableLayout.tabCount) {
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.item_home_tab, null)
            view.findViewById<ImageView>(R.id.tabNoSelectionIcon)
                ?.setImageResource(map[i]?.get(0) ?: R.drawable.ic_chizi_tab)
            view.findViewById<ImageView>(R.id.tabSelectionIcon)
                ?.setImageResource(map[i]?.get(1) ?: R.drawable.ic_chizi_tab)
            when (i) {
                0 -> view.findViewById<TextView>(R.id.tabTitle)?.text = "首页"
                1 -> view.findViewById<TextView>(R.id.tabTitle)?.text = "空间清理"
                2 -> view.findViewById<TextView>(R.id.tabTitle)?.text = "内存状态"
                3 -> view.findViewById<TextView>(R.id.tabTitle)?.text = "我的"
            }
            val tabAt = tableLayout.getTabAt(i)
            tabAt?.customView = view
        }
    }

    private fun addTabChangeListener() {
        // The listener only reacts to later changes, so the tab already selected at this point is
        // styled here by hand to match what onTabSelected would do.
        val selectedTabPosition = tableLayout.selectedTabPosition

        val tabAt = tableLayout.getTabAt(selectedTabPosition)
        val selectionIcon = tabAt?.customView?.findViewById<ImageView>(R.id.tabSelectionIcon)
        selectionIcon?.visibility = View.VISIBLE

        val noSelectionIcon = tableLayout.getTabAt(selectedTabPosition)?.customView?.findViewById<ImageView>(R.id.tabNoSelectionIcon)
        noSelectionIcon?.visibility = View.GONE

        tableLayout.getTabAt(selectedTabPosition)?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(Color.parseColor("#1EB5FF"))

        tableLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Reverses the selected styling: the selected icon is hidden, the unselected icon is
            // shown and the title goes back to the dark color.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val iconSelected = tab?.customView?.findViewById<View>(R.id.tabSelectionIcon)
                iconSelected?.visibility = View.GONE
                val iconNoSelected = tab?.customView?.findViewById<View>(R.id.tabNoSelectionIcon)
                iconNoSelected?.visibility = View.VISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(Color.parseColor("#191919"))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val iconSelected = tab?.customView?.findViewById<View>(R.id.tabSelectionIcon)
                iconSelected?.visibility = View.VISIBLE
                val iconNoSelected = tab?.customView?.findViewById<View>(R.id.tabNoSelectionIcon)
                iconNoSelected?.visibility = View.GONE
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(Color.parseColor("#1EB5FF"))
                // Switches on the TabLayout's current position, not on the tab argument; only
                // index 2 uses theme_base for the status bar, and only index 3 sets a title and
                // shows the action bar.
                when (tableLayout.selectedTabPosition) {
                    0 -> {
                        initImmersionBar(R.color.theme_blue)
                        actionBar.visibility=View.GONE
                    }
                    1 -> {
                        actionBar.visibility=View.GONE
                        initImmersionBar(R.color.theme_blue)
                    }
                    2 -> {
                        initImmersionBar(R.color.theme_base)
                        actionBar.visibility=View.GONE
                    }
                    3 -> {
                        initImmersionBar(R.color.theme_blue)
                        setTitleText("我的")
                        actionBar.visibility=View.VISIBLE
                    }
                }
            }

        })

    }


    // FragmentPagerAdapter keeps pages it has already created attached to the FragmentManager, and
    // getItem returns the shared list entries.
    inner class MyViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(pos: Int): Fragment {
            return fragmentList[pos]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

    }

    override fun onBackPressed() {
        // An exit dialog is shown on every channel except "_anzhi", where the normal back behavior
        // closes the activity.
        if (BaseConstant.channel != "_anzhi") {
            ExitDialog(this).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // The first flag makes FileManager.start run at most once, even though onResume runs on
        // every return to this screen.
        if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE) && first) {
            first = false
            FileManager.start()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private fun initYiDian() {
    }

    // The action bar is hidden in initView and becomes visible again only when tab 3 is selected.
    override fun isActionBar(): Boolean {
        return true
    }

    // the file scan is started only on the first resume with storage permission
    private var first = true

}
