/*
 * Shows a storage-cleaning home screen. It reads external storage usage through StatFs into a
 * percentage ring, a wave and two size labels. It starts one background scan that adds up the
 * bytes in app leftover and ad cache directories, and switches the header to warning colours when
 * that total is above 300 MiB. Scan state lives in the companion object, so it outlives any single
 * fragment. A new instance either reuses a finished total or registers as sizeCallBack and gets
 * onGarbageSize, which moves to the UI thread before calling setBackground. Storage tiles ask for
 * permission, then pass through checkPermissionR before starting their activity.
 */
package com.elmemex.cleaning.ui.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.view.CircleProgressView
import com.elmemex.base.view.WaveViewDouble
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.adGarbagePaths
import com.elmemex.cleaning.file.applicationGarbagePath
import com.elmemex.cleaning.filevisit.DocumentFileUtil
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.BatteryCleanActivity
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.DocActivity
import com.elmemex.cleaning.ui.activity.LatelyActivity
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.activity.NotificationCleanActivity
import com.elmemex.cleaning.ui.activity.PhotoCleanActivity
import com.elmemex.cleaning.ui.activity.PhotoManagerActivity
import com.elmemex.cleaning.ui.activity.ShortVideoDesActivity2
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity
import com.elmemex.cleaning.ui.activity.VideoManagerActivity
import com.elmemex.cleaning.ui.activity.WeChatAndQQCleanActivity
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.getInstallAppPackageName

/**
 * Receives the scan total through GarbageSizeCallBack. Only one instance is registered at a time,
 * because sizeCallBack holds a single reference that each waiting instance overwrites.
 */
class BatteryCleanFragment : BaseFragment2(), GarbageSizeCallBack {
    /**
     * Everything here is shared by every instance of the fragment, so the scan result and the
     * cleaned flag carry over when the screen is recreated.
     */
    companion object {
        /**
         * The instance waiting for the scan result, or null. It is set in initView and cleared in
         * onGarbageSize or onDestroy.
         */
        private var sizeCallBack: GarbageSizeCallBack? = null
        /**
         * Becomes true only after BatteryCleanActivity returns CLEAN_RESULT. From then on initView
         * skips scanning and every setBackground call passes false.
         */
        private var isClean = false
        /**
         * Set just before the callback fires. A later initView then reads totalGarbageSize
         * directly instead of registering and waiting.
         */
        private var scannerFinished = false
        /**
         * Total in bytes, built up on the scan thread. setBackground also reads it for the warning
         * text.
         */
        private var totalGarbageSize = 0L
        private var isScanner = false

        /**
         * Runs on the low-priority thread started by initView and does blocking file I/O in three
         * passes. isScanner is set here and never cleared, so any later call returns at once and
         * the first total stays.
         */
        private fun startScanning() {
            if (isScanner) return
            // Reset before adding, so the three passes below start from zero.
            totalGarbageSize = 0
            isScanner = true
            val pkgNames = getInstallAppPackageName()
            // Garbage directories of installed apps
            for (name in pkgNames) {
                // One installed package can match several entries in applicationGarbagePath. Each
                // matching entry is scanned in turn.
                val garbages = applicationGarbagePath.filter { it.packageName == name }
                garbages.forEach {
                    // The filter accepts every file, so each directory adds the summed length of
                    // all files scanned under it. A missing or empty directory adds 0.
                    totalGarbageSize += FileManager.scanDirFile(FileR(it.path), { this }) {
                        true
                    }.map { file -> file.length() }.sum()
                }
            }
            // Garbage directories left by apps that are no longer installed
            val otherGarbages = applicationGarbagePath.toMutableList()
            // Collection.removeIf needs API 24. Older versions remove each installed package's
            // entries with Kotlin's removeAll, which leaves the same list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otherGarbages.removeIf { it.packageName in pkgNames }
            } else {
                pkgNames.forEach { pkgName ->
                    otherGarbages.removeAll { it.packageName == pkgName }
                }
            }
            otherGarbages.forEach {
                totalGarbageSize += FileManager.scanDirFile(FileR(it.path), { this }) {
                    true
                }.map { file -> file.length() }.sum()
            }

            // Ad cache directories
            totalGarbageSize += FileManager.scanDirsFile(adGarbagePaths.map {
                FileR(it.path)
            }, { this }) {
                true
            }.map { it.length() }.sum()
            // Marked finished before the callback. If no instance is registered, the total is only
            // stored for the next initView.
            scannerFinished = true
            // Called on the scan thread, so the receiving onGarbageSize must move to the UI thread
            // before touching views.
            sizeCallBack?.onGarbageSize(totalGarbageSize)
        }
    }

    /**
     * Request code for the document-folder grant. onActivityResult hands results carrying it, with
     * non-null data, to DocumentFileUtil.
     */
    private val REQUEST_DIR_CODE = 21
    override fun getLayoutId(): Int {
        return R.layout.frag_clean_battery
    }

    /**
     * Fills the storage gauge, builds the wave animation, then either applies a known scan result
     * or waits for one. Finally it attaches the ad containers.
     */
    override fun initView() {
        val sf =
            StatFs(Environment.getExternalStorageDirectory().absolutePath)

        // Used fraction of external storage. For example, 128 GB total with 32 GB available gives
        // 1 - 0.25 = 0.75.
        val percent: Float = 1 - sf.availableBytes.toFloat() / sf.totalBytes
        requireView().findViewById<TextView>(R.id.usedStoragePer).text =
            "${(100 * percent + 0.5).toInt()}%"
        requireView().findViewById<CircleProgressView>(R.id.usedCircleProgress).setProgress(percent)
        requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView).waterLevelRatio =
            percent
        requireView().findViewById<TextView>(R.id.usedStorageValue).text =
            Formatter.formatFileSize(context, sf.totalBytes - sf.availableBytes)
        requireView().findViewById<TextView>(R.id.haveStorageValue).text =
            Formatter.formatFileSize(context, sf.availableBytes)

        // Fills animatorSet, which onResume starts and onPause ends.
        initAnim()
        // On the "_huawei" channel there is no scan and no recolouring, so the header keeps its
        // layout colours.
        if (BaseConstant.channel != "_huawei") {
            // No new scan is needed once a total exists or the user has already cleaned. The
            // header is set straight away.
            if (scannerFinished || isClean) {
                // More than 300 MB of garbage is shown as high
                setBackground(!isClean && (totalGarbageSize shr 20) > 300)
            } else {
                // Registers before the thread starts so the callback is in place when the scan
                // ends. If a scan is already running, this instance only takes over the
                // registration.
                sizeCallBack = this
                if (!isScanner) {
                    Thread {
                        startScanning()
                    }.apply { priority = Thread.MIN_PRIORITY }.start()
                }
            }
        }
        // With no attached activity, no ad controller is built.
        activity?.let {
            AdController.Builder(
                it, "clear_page"
            ).setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayout)).create()
                .show()
        }

    }

    override fun initListener() {
        // Every storage tile follows the same order: askPermission with a rationale and
        // MANAGE_EXTERNAL_STORAGE, then checkPermissionR, then the activity launch inside its
        // lambda.
        requireView().findViewById<TextView>(R.id.batteryClean).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, BatteryCleanActivity::class.java)
                        // onActivityResult matches the request code to mark the clean as done.
                        startActivityForResult(intent, BatteryCleanActivity.REQUEST_CODE)
                    }
                }
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.batteryPicture).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的图片",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        startActivity(Intent(context, PhotoCleanActivity::class.java))
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryShortVideo).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的视频",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        startActivity(Intent(context, ShortVideoDesActivity2::class.java))
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryQQ).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
                        // The "key" extra picks which chat app WeChatAndQQCleanActivity works on.
                        // This tile sends "qq" and the WeChat tile sends "we_chat".
                        intent.putExtra("key", "qq")
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryWechat).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的微信文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, WeChatAndQQCleanActivity::class.java)
                        intent.putExtra("key", "we_chat")
                        startActivity(intent)
                    }
                }
            }

        }

        // The notification and software tiles start their activities directly, without asking for
        // storage permission or going through checkPermissionR.
        requireView().findViewById<RelativeLayout>(R.id.batteryNotification).setOnClickListener {
            val intent = Intent(context, NotificationCleanActivity::class.java)
            startActivity(intent)
        }

        // The "_oppo" channel labels the software tile with package-manager strings. Other
        // channels use the software-management strings. Both tiles open SoftwareManagerActivity.
        if (BaseConstant.channel == "_oppo") {
            requireView().findViewById<TextView>(R.id.batterySoftwareTitle)
                .setText(R.string.apkManager)
            requireView().findViewById<TextView>(R.id.batterySoftwareDes)
                .setText(R.string.packageDes)
        } else {
            requireView().findViewById<TextView>(R.id.batterySoftwareTitle)
                .setText(R.string.SoftwareManagement)
            requireView().findViewById<TextView>(R.id.batterySoftwareDes)
                .setText(R.string.apkDes)
        }
        requireView().findViewById<RelativeLayout>(R.id.batterySoftware).setOnClickListener {
            val intent = Intent(context, SoftwareManagerActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.batteryLately).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, LatelyActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryBig).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, BigFileActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryDoc).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文档",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, DocActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryAlbum).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的文件",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, PhotoManagerActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryVideo).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的视频",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, VideoManagerActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

        }

        requireView().findViewById<RelativeLayout>(R.id.batteryMusic).setOnClickListener {
            context?.let {
                PermissionUtils.askPermission(
                    it,
                    "我们将向您申请存储权限，该权限将被用于扫描手机上的音乐",
                    arrayOf(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                ) {
                    checkPermissionR {
                        val intent = Intent(context, MusicActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    fun checkPermissionR(toDo: () -> Unit) {
        if (Build.VERSION.SDK_INT in Constant.needDocumentPermissionVersion &&
            !DocumentFileUtil.isDataDirPermission(requireContext())
        ) {
            AlertDialog.Builder(requireContext())
                .setMessage("由于系统升级，应用部分功能无法使用，需要授权使用手机的文件夹，是否前去授权")
                .setTitle("申请权限")
                .setPositiveButton(
                    "去申请"
                ) { _, _ ->
                    DocumentFileUtil.requestDataDocument(this, REQUEST_DIR_CODE)
                }
                .setNegativeButton("取消") { _, _ ->
                    toDo()
                }
                .show()
        } else {
            toDo()
        }
    }

    override fun onResume() {
        // Restarts the infinite wave animators that onPause ended.
        animatorSet.start()
        super.onResume()

    }

    override fun onPause() {
        // end() stops the infinite animators so they do not keep updating the wave while the
        // fragment is paused.
        animatorSet.end()
        super.onPause()
    }

    /**
     * Created when the fragment is constructed, so it already exists when initAnim adds animators
     * and when onResume or onPause use it.
     */
    private var animatorSet = AnimatorSet()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only CLEAN_RESULT, not Activity.RESULT_OK (-1), marks the clean as done.
        if (requestCode == BatteryCleanActivity.REQUEST_CODE && resultCode == BatteryCleanActivity.CLEAN_RESULT) {
            setBackground(false)
            isClean = true
        }
        // A result with null data, such as a cancelled picker, is not forwarded.
        if (requestCode == REQUEST_DIR_CODE && data != null) {
            DocumentFileUtil.onActivityResult(this, data)
        }
    }

    /**
     * Builds two infinite one-second linear animators that play together. Each update looks up the
     * wave view again and sets its shift or amplitude.
     */
    private fun initAnim() {
        val animators = arrayListOf<Animator>()

        requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView).setShowWave(true)
        val shiftAnimator = ValueAnimator.ofFloat(0f, 1f)
        // The default RESTART mode means the shift ratio runs from 0 to 1, then jumps back to 0
        // each second.
        shiftAnimator.repeatCount = ValueAnimator.INFINITE
        shiftAnimator.duration = 1000
        shiftAnimator.interpolator = LinearInterpolator()
        shiftAnimator.addUpdateListener { animation ->
            (animation.animatedValue as? Float?)?.also {
                requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView)?.waveShiftRatio =
                    it
            }
        }
        animators.add(shiftAnimator)

        val amplitudeAnimator = ValueAnimator.ofFloat(0.0003f, 0.08f)
        amplitudeAnimator.repeatCount = ValueAnimator.INFINITE
        // REVERSE makes the amplitude rise from 0.0003 to 0.08 over one second and fall back over
        // the next.
        amplitudeAnimator.repeatMode = ValueAnimator.REVERSE
        amplitudeAnimator.duration = 1000
        amplitudeAnimator.interpolator = LinearInterpolator()
        amplitudeAnimator.addUpdateListener { animation ->
            (animation.animatedValue as? Float?)?.also {
                requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView)
                    ?.setAmplitudeRatio(it)
            }
        }
        animators.add(amplitudeAnimator)

        animatorSet.playTogether(animators)
    }

    /**
     * Applies either the warning theme or the normal theme to the header, status bar strip, clean
     * button, wave and ring. It returns early when the fragment is not added. Each context ?:
     * return can stop part-way, leaving some views already recoloured.
     */
    private fun setBackground(isHigh: Boolean) {
        if (!isAdded) return
        // The text uses the shared totalGarbageSize. When called from onGarbageSize this equals
        // the garbageSize argument, because the callback passes that same total.
        requireView().findViewById<TextView>(R.id.outFull).text =
            "垃圾超过${
                Formatter.formatFileSize(
                    context,
                    totalGarbageSize
                )
            },建议立即清理"
        if (isHigh) {
            requireView().findViewById<ConstraintLayout>(R.id.batteryCleanTopView)
                .setBackgroundResource(R.color.garbageHigh)
            requireView().findViewById<View>(R.id.statusBarHeight)
                .setBackgroundResource(R.color.garbageHigh)
            requireView().findViewById<TextView>(R.id.batteryClean).setTextColor(
                ContextCompat.getColor(
                    context ?: return,
                    R.color.garbageHighDark
                )
            )
            val behindColor = ContextCompat.getColor(context ?: return, R.color.garbageHighDarkBehind)
            val frontColor = ContextCompat.getColor(context ?: return, R.color.garbageHighDark)
            requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView)
                .setWaveColor(behindColor, frontColor)
            requireView().findViewById<CircleProgressView>(R.id.usedCircleProgress)
                .setProgressColor(
                    ContextCompat.getColor(context ?: return, R.color.garbageHighDark),
                    Color.WHITE
                )
            // The warning text is shown only in the high state and hidden in the normal branch.
            requireView().findViewById<TextView>(R.id.outFull).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.batteryCleanTopView)
                .setBackgroundResource(R.color.theme_base)
            requireView().findViewById<View>(R.id.statusBarHeight)
                .setBackgroundResource(R.color.theme_base)
            requireView().findViewById<TextView>(R.id.batteryClean).setTextColor(
                ContextCompat.getColor(
                    context ?: return,
                    R.color.theme_base
                )
            )
            val behindColor = ContextCompat.getColor(context ?: return, R.color.garbageDarkBehind)
            val frontColor = ContextCompat.getColor(context ?: return, R.color.garbageDark)
            requireView().findViewById<WaveViewDouble>(R.id.usedStorageWaveView)
                .setWaveColor(behindColor, frontColor)
            requireView().findViewById<CircleProgressView>(R.id.usedCircleProgress)
                .setProgressColor(
                    ContextCompat.getColor(context ?: return, R.color.circleProgress),
                    ContextCompat.getColor(context ?: return, R.color.circleProgressBg)
                )
            requireView().findViewById<TextView>(R.id.outFull).visibility = View.GONE
        }
    }

    /**
     * Unregisters first, so this instance gets the result only once. If the activity is gone the
     * UI update is dropped, but the total stays in the companion for the next initView.
     */
    override fun onGarbageSize(garbageSize: Long) {
        sizeCallBack = null
        activity?.runOnUiThread {
            // shr 20 turns bytes into whole MiB. For example, 315,000,000 bytes gives 300, which
            // is not above 300, so the normal theme is kept. 320,000,000 bytes gives 305, which
            // selects the warning theme.
            setBackground(!isClean && (garbageSize shr 20) > 300)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This clears the shared reference so a scan still running does not hold or call a
        // destroyed fragment; a newer instance's registration stays.
        if (sizeCallBack === this) sizeCallBack = null
    }


}
