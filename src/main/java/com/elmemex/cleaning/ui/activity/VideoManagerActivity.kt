/*
 * Shows a video-management screen with four entries: camera, downloads, QQ and WeChat. Each entry
 * gets a thumbnail from the first video found in its folders and opens PhotoActivity in video mode
 * when tapped. initView runs the four scans, hands any match to Glide, and then shows the ad.
 * initListener builds one Intent per entry: a single folder goes in "path_key", a list of folders
 * in "array_path_key", and every entry sets "title_key" and "is_video" = true.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.Constant
import kotlinx.android.synthetic.main.act_photo_video_manage_clean.*

/**
 * 视频管理
 */
class VideoManagerActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_photo_video_manage_clean

    override fun initView() {
        setContentText(R.string.VideoManagement)
        // firstOrNull gives null when no file passes the filter, so the icon is set only when a
        // video exists.
        val imgCamera =
            FileManager.scanDirsFile(listOf(FileR(Constant.CAMERA)), { this }, {
                // endsWith is case-sensitive here, so a name matches only when its ending is
                // spelled exactly as an entry of VIDEO_FORMAT.
                Constant.VIDEO_FORMAT.any { a ->
                    name.endsWith(a)
                }
            }, maxDepth = 1).firstOrNull()
        // With no match the icon keeps whatever the layout defines.
        if (imgCamera != null) {
            Glide.with(this).load(imgCamera).into(cameraVideoIcon)
        }
        val imgDown =
            FileManager.scanDirsFile(Constant.otherPicture.map { FileR(it.first) }, { this }, {
                Constant.VIDEO_FORMAT.any { a ->
                    name.endsWith(a)
                }
            }, maxDepth = 1).firstOrNull()
        if (imgDown != null) {
            Glide.with(this).load(imgDown).into(downVideoIcon)
        }
        val imgQ =
            FileManager.scanDirsFile(listOf(FileR(Constant.QQ_VIDEO)), { this }, {
                Constant.VIDEO_FORMAT.any { a ->
                    name.endsWith(a)
                }
            }, maxDepth = 1).firstOrNull()
        if (imgQ != null) {
            Glide.with(this).load(imgQ).into(qqVideoIcon)
        }
        val imgWX =
            FileManager.scanDirsFile(listOf(FileR(Constant.WE_SAVE_PIC)), { this }, {
                Constant.VIDEO_FORMAT.any { a ->
                    name.endsWith(a)
                }
            }, maxDepth = 1).firstOrNull()
        if (imgWX != null) {
            Glide.with(this).load(imgWX).into(wechatVideoIcon)
        }
        // The ad is built after all four scans have returned.
        AdController.Builder(this, "commonly_used_page_second_level").setBannerContainer(bannerAd)
            .setContainer(frameLayoutAd).create().show()
    }

    override fun initListener() {
        cameraVideo.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", Constant.CAMERA)
            // The title is passed as a string resource id (Int), not as resolved text.
            intent.putExtra("title_key", R.string.myVideo)
            intent.putExtra("is_video", true)
            startActivity(intent)
        }
        downVideo.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            // The list is copied into an ArrayList because putStringArrayListExtra requires that
            // type; these are the same folders scanned for the download thumbnail.
            val array = ArrayList<String>(Constant.otherPicture.map {
                it.first
            })
            intent.putStringArrayListExtra("array_path_key", array)
            intent.putExtra("title_key", R.string.downVideo)
            intent.putExtra("is_video", true)
            startActivity(intent)
        }
        qqVideo.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", Constant.QQ_VIDEO)
            intent.putExtra("is_video", true)
            intent.putExtra("title_key", R.string.QQSavedVideo)
            startActivity(intent)
        }
        wechatVideo.setOnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            intent.putExtra("path_key", Constant.WE_SAVE_PIC)
            intent.putExtra("is_video", true)
            intent.putExtra("title_key", R.string.WeChatSavedVideo)
            startActivity(intent)
        }
    }
}
