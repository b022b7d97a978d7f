/*
 * Wires the rows of the frag_my_clean screen: two rows send analytics click events, the clean row
 * also runs cleanOpenFile and shows a success or failure toast, and the float switch opens
 * DesktopZSActivity.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.widget.Toast
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.activity.DesktopZSActivity
import com.elmemex.cleaning.utils.cleanOpenFile
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.frag_my_clean.*

class MyFragment : BaseFragment() {
    // Milliseconds of the last successful clean; it starts at 0, so the first tap is never
    // throttled.
    private var preTime: Long = 0

    override fun getLayoutId(): Int {
        return R.layout.frag_my_clean
    }

    override fun initView() {
        super.initView()
        rl_mine_feedback.setOnClickListener {
            MobclickAgent.onEvent(context, "30001-yijianfankui-click")
        }
        rl_clean.setOnClickListener {
            try {
                MobclickAgent.onEvent(context, "30002-qingchumoren-click")
                // Only clean again once 3 seconds have passed since the last successful clean
                if (System.currentTimeMillis() - (preTime + 3000) > 0) {
                    cleanOpenFile()
                    Toast.makeText(context, R.string.cleanSuccess, Toast.LENGTH_SHORT).show()
                    // This is set only after cleanOpenFile returns without throwing, so a failed
                    // clean can be retried at once.
                    preTime = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                Toast.makeText(context, R.string.cleanFail, Toast.LENGTH_SHORT).show()
            }
        }
        floatSwitch.setOnClickListener { startActivity(Intent(context, DesktopZSActivity::class.java)) }
    }
}
