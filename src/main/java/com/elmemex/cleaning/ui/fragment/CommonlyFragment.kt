/*
 * Drives a storage dashboard screen. It shows used against free external storage as a ring and a
 * sentence, counts installed apps without the system flag, and fills size labels for music,
 * documents, install packages, video and pictures. Music, document and package sizes are first
 * polled from FileManager's running totals on a background thread until FileManager.isComplete()
 * holds. After that, onResume recomputes them from MusicActivity.musicData, DocFragment.docSize
 * and SoftwareManagerFragment.apkList, while video and picture sizes are rescanned on every
 * resume. Background results reach the views only through runOnUiThread, guarded by isAdded.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.DocActivity
import com.elmemex.cleaning.ui.activity.LatelyActivity
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.activity.PhotoManagerActivity
import com.elmemex.cleaning.ui.activity.QQAndWeFileActivity
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity
import com.elmemex.cleaning.ui.activity.VideoManagerActivity
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.Language
import com.elmemex.cleaning.utils.getSizeString
import com.elmemex.cleaning.utils.language
import com.elmemex.cleaning.view.CircularProgress
import com.umeng.analytics.MobclickAgent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CommonlyFragment : BaseFragment() {
    override fun getLayoutId(): Int =
        R.layout.frag_commonly2_clean

    /**
     * Listeners are wired before any sizes are computed, so the tiles respond to taps while the
     * background counting is still running.
     */
    override fun initView() {
        super.initView()
        initListener()
        val path = Environment.getExternalStorageDirectory().absolutePath
        val statFs = StatFs(path)
        val total = statFs.totalBytes
        val available = statFs.availableBytes
        val progress = view!!.findViewById<CircularProgress>(R.id.progress)
        // The ring gets the used fraction in 0..1, computed in floating point. For example, total
        // 64 GB with 16 GB available gives (64 - 16) / 64 = 0.75.
        progress.setProgress((total - available).toFloat() / total)

        val allFileDescribe = view!!.findViewById<TextView>(R.id.allFileDescribe)

        allFileDescribe.text = String.format(getString(R.string.allfileDes),
                getSizeString(total - available), getSizeString(available))

        // App counting and size polling run on a plain thread because getInstalledPackages and the
        // repeated sleeps would otherwise block the UI thread.
        Thread {
            var count = 0
            try {
                // Flags 0 requests basic package info only. A null context (fragment detached)
                // leaves the list null, so the count stays 0.
                val packageInfoList = context?.packageManager?.getInstalledPackages(0)
                if (packageInfoList != null) {
                    for (packageInfo in packageInfoList) {
                        if (packageInfo == null) {
                            continue
                        }
                        //过滤系统app
                        if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                            count++
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            activity?.runOnUiThread {
                // The Chinese counter suffix is appended only when the app language is zh_CN.
                // Other languages show the bare number.
                view?.findViewById<TextView>(R.id.appSize)?.text = count.toString() + if (language == Language.zh_CN) "个" else ""
            }
            // Refresh the sizes every 200 ms until the file scan has finished
            do {
                activity?.runOnUiThread {
                    // The thread keeps looping after the fragment leaves its activity, so this
                    // check stops the view!! lookups once the fragment is no longer added.
                    if (!isAdded) return@runOnUiThread
                    view!!.findViewById<TextView>(R.id.musicSize).text = getSizeString(FileManager.musicSize)
                    view!!.findViewById<TextView>(R.id.docSize).text = getSizeString(FileManager.docSize)
                    view!!.findViewById<TextView>(R.id.packageSize).text = getSizeString(FileManager.packageSize)
                }
                Thread.sleep(200)
            } while (!FileManager.isComplete())
        }.start()
    }

    private fun initListener() {
        //图片
        view!!.findViewById<LinearLayout>(R.id.Album).setOnClickListener {
            MobclickAgent.onEvent(context, "20000-xiangce-click")
            startActivity(Intent(context, PhotoManagerActivity::class.java))
        }

        //视频
        view!!.findViewById<LinearLayout>(R.id.Video).setOnClickListener {
            MobclickAgent.onEvent(context, "200001-ship-click")
            startActivity(Intent(context, VideoManagerActivity::class.java))
        }

        //音乐
        view!!.findViewById<LinearLayout>(R.id.Music).setOnClickListener {
            MobclickAgent.onEvent(context, "200002-yinyue-click")
            startActivity(Intent(context, MusicActivity::class.java))
        }

        //文档
        view!!.findViewById<LinearLayout>(R.id.Documents).setOnClickListener {
            MobclickAgent.onEvent(context, "200003-wendang-click")
            startActivity(Intent(context, DocActivity::class.java))
        }
        // For this one build channel the App tile is hidden, though its click listener below is
        // still attached.
        if (BaseConstant.channel == "_oppo") {
            view!!.findViewById<LinearLayout>(R.id.App).visibility = View.GONE
        }
        //应用
        view!!.findViewById<LinearLayout>(R.id.App).setOnClickListener {
            MobclickAgent.onEvent(context, "200004-yingyong-click")
            startActivity(Intent(context, SoftwareManagerActivity::class.java))
        }

        //安装包
        view!!.findViewById<LinearLayout>(R.id.Apk).setOnClickListener {
            MobclickAgent.onEvent(context, "200005-anzhuangbao-click")
            val intent = Intent(context, SoftwareManagerActivity::class.java)
            intent.putExtra("key", "key")
            startActivity(intent)
        }

        //全部文档
        view!!.findViewById<RelativeLayout>(R.id.AllDoc).setOnClickListener {

        }

        //微信接收文件
        view!!.findViewById<RelativeLayout>(R.id.Wechat).setOnClickListener {
            MobclickAgent.onEvent(context, "200007-weixin-click")
            val intent = Intent(context, QQAndWeFileActivity::class.java)
            intent.putExtra("key", "we")
            startActivity(intent)
        }

        //QQ接收文件
        view!!.findViewById<RelativeLayout>(R.id.QQ).setOnClickListener {
            MobclickAgent.onEvent(context, "200008-qq-click")
            val intent = Intent(context, QQAndWeFileActivity::class.java)
            intent.putExtra("key", "qq")
            startActivity(intent)
        }

        //最近打开文件
        view!!.findViewById<RelativeLayout>(R.id.Lately).setOnClickListener {
            MobclickAgent.onEvent(context, "200009-zuijin-click")
            startActivity(Intent(context, LatelyActivity::class.java))
        }

        //大文件
        view!!.findViewById<RelativeLayout>(R.id.Large).setOnClickListener {
            MobclickAgent.onEvent(context, "200010-dawenjian-click")
            startActivity(Intent(context, BigFileActivity::class.java))
        }
    }

    /**
     * Each resume relaunches both computations on GlobalScope, so they are not cancelled when the
     * fragment stops.
     */
    override fun onResume() {
        super.onResume()
        GlobalScope.launch {
            // The five fixed folders are appended after the first element of each
            // Constant.otherPicture pair, and every path is wrapped in a FileR.
            val dirs = listOf(Constant.CAMERA, Constant.DOWNLOAD, Constant.WE_SAVE_PIC, Constant.QQ_PHOTO, Constant.QQ_VIDEO).toTypedArray()
            val dirList = listOf(*Constant.otherPicture.map { it.first }.toTypedArray(), *dirs)
                    .map { FileR(it) }
            // Each file passes through an identity transform and is kept when its name ends with
            // one of the listed formats, ignoring case. The lengths of the kept files are summed
            // in bytes.
            val videoSize = FileManager.scanDirsFile(dirList,
                    { it },
                    { file -> Constant.VIDEO_FORMAT.any { file.name.endsWith(it, ignoreCase = true) } })
                    .sumOf { it.length() }
            // The same directory list is walked a second time with the picture suffix list, so a
            // file matching both lists would be counted in both totals.
            val pictureSize = FileManager.scanDirsFile(dirList,
                    { it },
                    { file -> Constant.PICTURE_FORMAT.any { file.name.endsWith(it, ignoreCase = true) } })
                    .sumOf { it.length() }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                view!!.findViewById<TextView>(R.id.videoSize).text = getSizeString(videoSize)
                view!!.findViewById<TextView>(R.id.pictureSize).text = getSizeString(pictureSize)
            }
        }

        // Until FileManager reports completion, the background thread from initView keeps these
        // labels current. Only the video and picture rescan above runs in that case.
        if (!FileManager.isComplete()) {
            return
        }
        GlobalScope.launch {
            // toList() copies the shared collections before summing them, so the sum works over a
            // snapshot rather than the live lists.
            val musicSize = MusicActivity.musicData.toList().sumOf { it.fileSize }
            val docSize = DocFragment.docSize
            val apkSize = SoftwareManagerFragment.apkList.toList().sumOf { it.fileSize }
            var count = 0
            try {
                val packageInfoList = context?.packageManager?.getInstalledPackages(0)
                if (packageInfoList != null) {
                    for (packageInfo in packageInfoList) {
                        if (packageInfo == null) {
                            continue
                        }
                        //过滤系统app
                        if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                            count++
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                view!!.findViewById<TextView>(R.id.musicSize).text = getSizeString(musicSize)
                view!!.findViewById<TextView>(R.id.docSize).text = getSizeString(docSize)
                // The app count is recomputed here the same way as in initView, so installs or
                // removals made while away show up after resuming.
                view!!.findViewById<TextView>(R.id.appSize).text = count.toString() + if (language == Language.zh_CN) "个" else ""
                view!!.findViewById<TextView>(R.id.packageSize).text = getSizeString(apkSize)
            }
        }
    }
}
