/*
 * Fixed tables of external-storage folders where certain apps leave cache, log and downloaded-ad
 * files. Each folder is paired with its owning package, a display name and a description. Several
 * entries share one package, so a consumer that groups by package gets more than one folder for
 * that app.
 */
package com.elmemex.cleaning.file

import android.os.Environment

/**
 * A folder (path) where an app (packageName, appName) leaves garbage, described by des.
 */
class ApplicationGarbage(val packageName: String, val appName: String, val path: String, val des: String)

/**
 * Read once, when this file's top-level values are first initialised. Every path in both lists is
 * built from the storage root as it was at that moment.
 */
private val root: String = Environment.getExternalStorageDirectory().absolutePath

/** Cache folders that apps keep on external storage. */
val applicationGarbagePath = listOf(
    ApplicationGarbage("com.tencent.mm", "微信", "$root/Android/data/com.tencent.mm/cache", "缓存"),
    ApplicationGarbage("com.tencent.mm", "微信", "$root/tencent/MicroMsg/xlog", "日志"),
    ApplicationGarbage("com.tencent.mobileqq", "QQ", "$root/Android/data/com.tencent.mobileqq/cache", "缓存"),
    ApplicationGarbage("com.tencent.mobileqq", "QQ", "$root/tencent/MobileQQ/log", "日志"),
    ApplicationGarbage("com.ss.android.ugc.aweme", "抖音", "$root/Android/data/com.ss.android.ugc.aweme/cache", "缓存"),
    ApplicationGarbage("com.taobao.taobao", "淘宝", "$root/Android/data/com.taobao.taobao/cache", "缓存"),
    ApplicationGarbage("com.sina.weibo", "微博", "$root/Android/data/com.sina.weibo/cache", "缓存"),
    ApplicationGarbage("com.UCMobile", "UC浏览器", "$root/Android/data/com.UCMobile/cache", "缓存")
)

/** Folders where apps keep the ads they have downloaded. */
val adGarbagePaths = listOf(
    ApplicationGarbage("com.tencent.mm", "微信", "$root/tencent/MicroMsg/sns_ad_landingpages", "广告缓存"),
    ApplicationGarbage("com.tencent.mobileqq", "QQ", "$root/tencent/MobileQQ/qbosssplahAD", "广告缓存"),
    ApplicationGarbage("com.ss.android.ugc.aweme", "抖音", "$root/Android/data/com.ss.android.ugc.aweme/splashCache", "广告缓存"),
    ApplicationGarbage("com.UCMobile", "UC浏览器", "$root/UCDownloads/ad", "广告缓存")
)
