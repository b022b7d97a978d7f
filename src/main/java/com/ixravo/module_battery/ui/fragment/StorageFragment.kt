/*
 * Fills a one-time snapshot of memory, storage and processor details when the view is built;
 * nothing refreshes it afterwards. The RAM figures and first ring come from ActivityManager, and
 * the second ring and its labels come from StatFs over external storage. The cached-memory and
 * processor rows come from MemoryInfo and CpuInfo.
 */
package com.ixravo.module_battery.ui.fragment

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.ixravo.module_battery.R
import com.ixravo.module_battery.bean.CpuInfo
import com.ixravo.module_battery.bean.MemoryInfo
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.base.view.CircleProgressView

class StorageFragment : BaseFragment2() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_storage
    }

    override fun initView() {
        // Without an ActivityManager the whole method returns early, so none of the rows, rings or
        // the ad are filled.
        val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        requireView().findViewById<TextView>(R.id.useMemory).text =
            Formatter.formatFileSize(context, memInfo.totalMem - memInfo.availMem)
        requireView().findViewById<TextView>(R.id.haveMemory).text =
            Formatter.formatFileSize(context, memInfo.availMem)
        requireView().findViewById<TextView>(R.id.memTotalValue).text =
            Formatter.formatFileSize(context, memInfo.totalMem)
        // Gives the used fraction of RAM from 0 to 1: 3 GB used of 4 GB gives 0.75 and a label of
        // 75%.
        val per = (memInfo.totalMem - memInfo.availMem).toFloat() / memInfo.totalMem
        requireView().findViewById<CircleProgressView>(R.id.memoryCircleProgress)
            .setProgress(per)
        requireView().findViewById<TextView>(R.id.memoryPer).text =
            "${(per * 100 + 0.5).toInt()}%"

        // The cpu-named ring and labels take their values from the free and total bytes of
        // external storage. For example, 16 GB free of 64 GB gives 0.75, and the label shows 75%.
        val sf = StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val cpuPer = (1 - sf.availableBytes.toFloat() / sf.totalBytes.toFloat())
        requireView().findViewById<TextView>(R.id.cpuPer).text =
            "${(cpuPer * 100 + 0.5).toInt()}%"
        requireView().findViewById<CircleProgressView>(R.id.cpuCircleProgress)
            .setProgress(cpuPer)
        requireView().findViewById<TextView>(R.id.useCpu).text =
            Formatter.formatFileSize(context, sf.totalBytes - sf.availableBytes)
        requireView().findViewById<TextView>(R.id.haveCpu).text =
            Formatter.formatFileSize(context, sf.availableBytes)
        // The rings sit on a white card: their track and arc take the module's colours.
        for (id in intArrayOf(R.id.memoryCircleProgress, R.id.cpuCircleProgress)) {
            requireView().findViewById<CircleProgressView>(id).setProgressColor(
                ContextCompat.getColor(requireContext(), R.color.bat_primary),
                ContextCompat.getColor(requireContext(), R.color.bat_ring_track))
        }
        //内存
        val memoryInfo = MemoryInfo()
        requireView().findViewById<TextView>(R.id.cachedMemValue).text =
            Formatter.formatFileSize(context, memoryInfo.cached)
        //处理器
        val cpuInfo = CpuInfo()
        requireView().findViewById<TextView>(R.id.cpuHardwareValue).text =
            cpuInfo.getCpuHardware()
        requireView().findViewById<TextView>(R.id.coresValue).text = "${cpuInfo.getCores()}核"
        requireView().findViewById<TextView>(R.id.maxFreqValue).text =
            cpuInfo.getMaxFreq()
        // The ad runs last, after all rows are filled, and only when the fragment is attached to
        // an activity.
        activity?.run {
            AdController.Builder(this, "memory_page")
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayout))
                .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .create().show()
        }
    }

    override fun initListener() {
    }
}
