package com.elmemex.cleaning.utils

import android.os.Environment

/**
 * Folders the cleaning screens look in, and the file name endings that tell a file's kind. The
 * endings are lower-case and start with '.'.
 */
object Constant {
    private val root: String = Environment.getExternalStorageDirectory().absolutePath

    @JvmField
    val CAMERA = "$root/DCIM/Camera"

    @JvmField
    val DOWNLOAD = "$root/Download"

    /** WeChat saves pictures and videos here. */
    @JvmField
    val WE_SAVE_PIC = "$root/Pictures/WeiXin"

    @JvmField
    val QQ_PHOTO = "$root/Pictures/QQ"

    @JvmField
    val QQ_VIDEO = "$root/Movies/QQ"

    @JvmField
    val SCREENSHOTS = listOf("$root/Pictures/Screenshots", "$root/DCIM/Screenshots")

    /** Where QQ keeps the files it received. */
    @JvmField
    val QQ_FILE = listOf(
        "$root/tencent/QQfile_recv",
        "$root/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"
    )

    /** Where WeChat keeps the files it received. */
    @JvmField
    val WE_FILE = listOf(
        "$root/Download/WeiXin",
        "$root/tencent/MicroMsg/Download",
        "$root/Android/data/com.tencent.mm/MicroMsg/Download"
    )

    /** Other folders pictures and videos are downloaded to: folder path to display name. */
    @JvmField
    val otherPicture = listOf(
        Pair("$root/UCDownloads", "UC浏览器"),
        Pair("$root/QQBrowser", "QQ浏览器"),
        Pair("$root/baidu/searchbox/downloads", "百度")
    )

    @JvmField
    val VIDEO_FORMAT = listOf(".mp4", ".3gp", ".avi", ".mkv", ".mov", ".flv", ".wmv", ".rmvb", ".m4v", ".webm")

    @JvmField
    val PICTURE_FORMAT = listOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic")

    @JvmField
    val MUSIC_FORMAT = listOf(".mp3", ".wav", ".flac", ".aac", ".m4a", ".ogg", ".wma", ".ape", ".amr")

    @JvmField
    val DOC_FORMAT = listOf(".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".txt", ".wps")

    const val APK_FORMAT = ".apk"

    /**
     * The SDK versions on which Android/data is out of File's reach but can be opened through the
     * document tree, once the user grants that folder.
     */
    @JvmField
    val needDocumentPermissionVersion = 30..32
}
