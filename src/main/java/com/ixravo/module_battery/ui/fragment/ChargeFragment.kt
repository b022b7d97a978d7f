/*
 * Shows the charging state: the current percentage, the time to full, a charge mode picked from
 * the level, and a charging animation. A sticky ACTION_BATTERY_CHANGED receiver, live between
 * onResume and onPause, feeds each broadcast into updateInfo. updateInfo switches a ViewSwitcher
 * between the charging panel and a not-charging text. The mode radio buttons are set only by code.
 */
package com.ixravo.module_battery.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixravo.module_battery.R
import com.ixravo.module_battery.bean.BatteryInfo
import com.ixravo.module_battery.view.BatteryChargeView
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment2

class ChargeFragment : BaseFragment2() {
    override fun getLayoutId(): Int = R.layout.fragment_charge

    override fun initView() {
        // Each radio child consumes every touch, so the user cannot tick a mode; only updateInfo
        // checks or clears them.
        for (i in 0 until requireView().findViewById<RadioGroup>(R.id.chargeStatic).childCount) {
            requireView().findViewById<RadioGroup>(R.id.chargeStatic).getChildAt(i)
                .setOnTouchListener { v, event -> true }
        }
        activity?.run {
            AdController.Builder(this, "charge_page")
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayout))
                .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .create().show()
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.batteryAbout).setOnClickListener {
            // Tapping the info icon opens a popup half the screen wide.
            PopupWindow(context).run {
                contentView =
                    LayoutInflater.from(context).inflate(R.layout.window_battery_about, null)
                width = resources.displayMetrics.widthPixels / 2
                isOutsideTouchable = true
                setBackgroundDrawable(null)
                // An x offset of minus the width puts the popup's right edge at the icon's left
                // edge, so it opens leftwards below the icon.
                showAsDropDown(it, -width, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.registerReceiver(
            batteryInfoReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    override fun onPause() {
        super.onPause()

        activity?.unregisterReceiver(batteryInfoReceiver)
    }

    private fun updateInfo(batteryInfo: BatteryInfo) {
        // Rounds the fraction to the nearest percent: 0.734 becomes 73.9 and shows as 73%.
        val percent = (batteryInfo.br * 100 + 0.5).toInt()
        val s = "$percent%"
        requireView().findViewById<TextView>(R.id.currentElectricQuantityValue).text = s
        requireView().findViewById<TextView>(R.id.currentElectricQuantityValue2).text = s
        val needTime = batteryInfo.batteryFullNeedTime()
        // With no time-to-full value, the not-charging page shows with blank text, and the picture
        // and mode are left untouched.
        if (needTime == null) {
            // showNext is called only when the wanted page is not already showing, so repeated
            // broadcasts do not flip it away again.
            if (requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).currentView != requireView().findViewById<TextView>(
                    R.id.notCharge
                )
            )
                requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).showNext()
            requireView().findViewById<TextView>(R.id.notCharge).text = ""
        } else {
            requireView().findViewById<BatteryChargeView>(R.id.batteryStatePictures)
                .setBatterQuantity(batteryInfo.br)
            // The mode comes from the level: below 0.8 is fast, from 0.8 up to 0.95 is turbine,
            // and 0.95 or above is cyclic. For example, 0.9 checks turbineCharge.
            when {
                batteryInfo.br < 0.8 -> requireView().findViewById<RadioButton>(R.id.fastCharge).isChecked =
                    true
                batteryInfo.br < 0.95 -> requireView().findViewById<RadioButton>(R.id.turbineCharge).isChecked =
                    true
                else -> requireView().findViewById<RadioButton>(R.id.cyclicCharge).isChecked = true
            }
            // Only the charging status shows the countdown and animation; any other status that
            // still has a time shows the status text instead.
            if (batteryInfo.static == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).currentView != requireView().findViewById<ConstraintLayout>(
                        R.id.charge
                    )
                )
                    requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).showNext()
                // needTime is split as minutes: 95 gives 1 hour and 35 minutes.
                requireView().findViewById<TextView>(R.id.remainingTimeValueHour).text =
                    (needTime / 60).toString()
                requireView().findViewById<TextView>(R.id.remainingTimeValueMinute).text =
                    (needTime % 60).toString()
                requireView().findViewById<BatteryChargeView>(R.id.batteryStatePictures)
                    .startChargeAnimation()
            } else {
                if (requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).currentView != requireView().findViewById<TextView>(
                        R.id.notCharge
                    )
                )
                    requireView().findViewById<ViewSwitcher>(R.id.chargeViewSwitcher).showNext()
                requireView().findViewById<TextView>(R.id.notCharge).text =
                    batteryInfo.getStatusString()
                requireView().findViewById<BatteryChargeView>(R.id.batteryStatePictures)
                    .stopChargeAnimation()
                // Clears the mode checked just above, so no mode stays ticked while not charging.
                requireView().findViewById<RadioGroup>(R.id.chargeStatic).clearCheck()
            }
        }
    }

    private val batteryInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != Intent.ACTION_BATTERY_CHANGED) return
            updateInfo(BatteryInfo(intent))
        }
    }
}
