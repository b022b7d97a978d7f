package com.ixravo.module_battery.ui.activity

import com.elmemex.base.baseclass.BaseActivity2
import com.ixravo.module_battery.R

/**
 * A page of tips for making the battery last longer.
 */
class BatteryTipsActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.bat_activity_battery_tips

    override fun initView() {
        setContentText(R.string.bat_tips_title)
    }

    override fun initListener() {
    }
}
