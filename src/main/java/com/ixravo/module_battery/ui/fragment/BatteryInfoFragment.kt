/*
 * Shows live battery details and, from its save-power button, chooses between an optimize screen
 * and a power-saving screen. The battery receiver is registered in onResume and unregistered in
 * onPause, so updateInfo runs only while the fragment is resumed. Because ACTION_BATTERY_CHANGED
 * is a sticky broadcast, registering delivers the current battery state at once. The button reads
 * usage stats through getAccessUse and compares the most recently used other app against
 * firstPackageName, which it keeps between clicks.
 */
package com.ixravo.module_battery.ui.fragment

import android.app.AlertDialog
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixravo.module_battery.R
import com.ixravo.module_battery.bean.BatteryInfo
import com.ixravo.module_battery.ui.activity.BatteryTipsActivity
import com.ixravo.module_battery.ui.activity.OptimizeActivity
import com.ixravo.module_battery.ui.activity.SaveElectricityActivity
import com.ixravo.module_battery.view.BatteryView
import com.elmemex.ad.manager.AdController
import com.elmemex.base.GuideActivity
import com.elmemex.base.baseclass.BaseFragment2

class BatteryInfoFragment : BaseFragment2() {
    /**
     * Most recently used other app found on the previous save-power click; null until a click
     * finds one, and held only by this fragment instance.
     */
    private var firstPackageName: String? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_battery_info
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.batteryCapacityValue).text =
            BatteryInfo.getBatteryCapacityDes()
        // The ad is set up only while the fragment is attached to an activity; otherwise this step
        // is skipped.
        activity?.run {
            AdController.Builder(this, "home_page")
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayout))
                .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .create().show()
        }
    }

    override fun initListener() {
        requireView().findViewById<ConstraintLayout>(R.id.acrobaticsView).setOnClickListener {
            startActivity(Intent(context, BatteryTipsActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.saveElectricity).setOnClickListener {
            // Below Lollipop the usage-stats path is never taken and the button always opens the
            // power-saving screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                // If no activity can open the usage-access settings, there is nowhere to send the
                // user for the permission, so the power-saving screen opens directly.
                val resolveInfo: List<ResolveInfo>? =
                    context?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resolveInfo == null || resolveInfo.size <= 0) {
                    startActivity(Intent(context, SaveElectricityActivity::class.java))
                } else {
                    // An empty result is read as the permission not being granted, since
                    // queryUsageStats returns no entries without usage access.
                    val accessList = getAccessUse().filterNotNull()
                    if (accessList.isEmpty()) {//无使用情况权限
                        AlertDialog.Builder(context)
                            .setMessage("使用该功能需要打开“使用情况访问权限”，是否前去打开该权限？")
                            .setPositiveButton("是") { dialog, which ->
                                startActivity(intent)
                                // GuideActivity is started right after the settings intent.
                                startActivity(Intent(context, GuideActivity::class.java))
                            }
                            .setNegativeButton("否") { dialog, which ->
                            }
                            .show()
                    } else {
                        //得到第一栈顶使用的软件
                        val sortedAccessList = accessList.sortedByDescending { it.lastTimeStamp }
                        // Sorting newest first and then dropping this app leaves the most recently
                        // used other app at the head. For example, stamps A=200, self=300 and
                        // B=100 give [A, B].
                        val packageNameList = sortedAccessList.map { it.packageName }
                            .filterNot { it == context?.packageName }
                        // On the first click that finds an app, the stored value is null, so the
                        // two differ and OptimizeActivity opens. A later click with the same top
                        // app opens the power-saving screen instead. Finding no other app at all
                        // also falls to power saving.
                        if (firstPackageName == packageNameList.firstOrNull() || packageNameList.firstOrNull() == null) {
                            //第一栈顶无变化，不调用优化加速
                            startActivity(Intent(context, SaveElectricityActivity::class.java))
                        } else {
                            //第一栈顶有变化，开始优化加速
                            startActivity(Intent(context, OptimizeActivity::class.java))
                        }
                        // Stored after the choice so the next click compares against this one; it
                        // becomes null when the list was empty.
                        firstPackageName = packageNameList.firstOrNull()
                    }
                }
            } else
                startActivity(Intent(context, SaveElectricityActivity::class.java))
        }
    }

    /**
     * Returns every daily usage bucket from epoch 0 up to now. It is empty when there is no
     * context, when the service is not a UsageStatsManager, or when the call returns null.
     */
    private fun getAccessUse(): List<UsageStats> {
        val usageStatsManager =
            context?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return emptyList()
        return usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            0,
            System.currentTimeMillis()
        ) ?: emptyList()
    }

    override fun onResume() {
        super.onResume()
        // The sticky battery intent arrives right after registering, so the views fill without
        // waiting for a battery change.
        activity?.registerReceiver(
            batteryInfoReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume: each resume registers once and each pause
        // removes that registration.
        activity?.unregisterReceiver(batteryInfoReceiver)
    }

    private fun updateInfo(batteryInfo: BatteryInfo) {
        // br is a 0 to 1 fraction, and adding 0.5 before truncating rounds to the nearest percent;
        // for example, 0.456 becomes 46.1 and shows as 46%.
        val percent = (batteryInfo.br * 100 + 0.5).toInt()
        requireView().findViewById<TextView>(R.id.batteryLevel).text = "$percent%"
        requireView().findViewById<TextView>(R.id.batteryStatusValue).text =
            batteryInfo.getStatusString()
        requireView().findViewById<TextView>(R.id.batteryHealthValue).text = batteryInfo.health
        requireView().findViewById<TextView>(R.id.batteryPluggedValue).text =
            batteryInfo.getPluggedString()
        requireView().findViewById<TextView>(R.id.batteryVoltageValue).text = batteryInfo.voltage
        requireView().findViewById<TextView>(R.id.batteryTemperatureValue).text =
            batteryInfo.temperature
        requireView().findViewById<TextView>(R.id.batteryTechnologyValue).text =
            batteryInfo.technology ?: "未知"

        // 计算估算剩余时间
        val remaining = batteryInfo.canUseTime
        if (remaining == null) {
            requireView().findViewById<TextView>(R.id.availableTime).text = "获取可使用时间失败"
        } else {
            // canUseTime is treated as minutes: 135 gives 2 hours 15 minutes.
            val h = remaining / 60
            val m = remaining % 60
            requireView().findViewById<TextView>(R.id.availableTime).text = "预计可使用时间${h}小时${m}分钟"
        }
        requireView().findViewById<BatteryView>(R.id.batteryStatePictures).setBatterQuantity(batteryInfo.br)
    }

    private val batteryInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ignores any intent whose action is not a battery change.
            if (intent?.action != Intent.ACTION_BATTERY_CHANGED) return
            updateInfo(BatteryInfo(intent))
        }
    }
}
