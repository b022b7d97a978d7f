package com.elmemex.cleaning.ui.activity

import com.elmemex.cleaning.R

/**
 * Short-video cleaning: the cache folders (where watched videos are kept) of the common short-video
 * apps, one row per app, all selected at start.
 */
class ShortVideoDesActivity2 : AppGarbageCleanActivity() {
    override fun titleText(): String = getString(R.string.cleanui_short_video_clean)

    override fun groups(): List<Group> {
        val apps = listOf(
            Pair("com.ss.android.ugc.aweme", "抖音"),
            Pair("com.ss.android.ugc.aweme.lite", "抖音极速版"),
            Pair("com.ss.android.ugc.live", "抖音火山版"),
            Pair("com.smile.gifmaker", "快手"),
            Pair("com.kuaishou.nebula", "快手极速版"),
            Pair("com.tencent.weishi", "微视"),
            Pair("com.ss.android.article.video", "西瓜视频"),
            Pair("com.baidu.haokan", "好看视频")
        )
        return listOf(
            Group(
                getString(R.string.cleanui_short_video_cache), true,
                apps.map { (pkg, name) -> Entry(pkg, name, garbagePaths(pkg)) }
            )
        )
    }
}
