package com.ixravo.module_battery.ui.activity

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.elmemex.base.baseclass.BaseActivity2
import com.ixravo.module_battery.R

/**
 * Ends the background processes of the apps used in the last day, one at a time with a progress
 * bar, then shows how many apps it went through.
 */
class OptimizeActivity : BaseActivity2() {
    private val handler = Handler(Looper.getMainLooper())
    private var packages: List<String> = emptyList()
    private var index = 0

    override fun getLayoutId(): Int = R.layout.bat_activity_optimize

    override fun initView() {
        setContentText(R.string.bat_optimize_title)
        packages = recentPackages()
        findViewById<ProgressBar>(R.id.bat_optimizeProgress).max = packages.size.coerceAtLeast(1)
        handler.post(step)
    }

    override fun initListener() {
        findViewById<Button>(R.id.bat_optimizeDone).setOnClickListener { finish() }
    }

    /** Other apps used in the last 24 hours, most recent first. */
    private fun recentPackages(): List<String> {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return emptyList()
        val now = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY, now)
            ?: return emptyList()
        return stats.filter { it.lastTimeUsed >= now - DAY && it.packageName != packageName }
            .sortedByDescending { it.lastTimeUsed }
            .map { it.packageName }
            .distinct()
    }

    private val step = object : Runnable {
        override fun run() {
            val status = findViewById<TextView>(R.id.bat_optimizeStatus)
            if (index < packages.size) {
                val pkg = packages[index]
                status.text = getString(R.string.bat_optimize_running, pkg)
                (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                    ?.killBackgroundProcesses(pkg)
                index++
                findViewById<ProgressBar>(R.id.bat_optimizeProgress).progress = index
                handler.postDelayed(this, STEP_MS)
            } else {
                findViewById<ProgressBar>(R.id.bat_optimizeProgress).progress =
                    findViewById<ProgressBar>(R.id.bat_optimizeProgress).max
                status.text = if (packages.isEmpty()) getString(R.string.bat_optimize_nothing)
                else getString(R.string.bat_optimize_done, packages.size)
                findViewById<Button>(R.id.bat_optimizeDone).visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(step)
        super.onDestroy()
    }

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val STEP_MS = 150L
    }
}
