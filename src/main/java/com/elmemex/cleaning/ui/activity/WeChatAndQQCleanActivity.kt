/*
 * Supplies AppGarbageCleanActivity with a title and groups for one of two apps, chosen once from
 * the intent's "key" extra. Each entry pairs the app's package with a label and a list of folder
 * pairs. The cache group's folders come from garbagePaths for the package. The saved-file entries
 * are built from Constant's fixed folders through folder.
 */
package com.elmemex.cleaning.ui.activity

import com.elmemex.cleaning.R
import com.elmemex.cleaning.utils.Constant

/**
 * WeChat ("key" = "we_chat") or QQ ("key" = "qq") cleaning: the app's cache garbage (selected at
 * start) and the pictures, videos and files it has saved (left for the user to pick).
 */
class WeChatAndQQCleanActivity : AppGarbageCleanActivity() {
    /**
     * Read on first use, when the intent is already in place; any "key" other than "qq", or none,
     * takes the other branch.
     */
    private val isQQ: Boolean by lazy { intent.getStringExtra("key") == "qq" }

    override fun titleText(): String =
        getString(if (isQQ) R.string.cleanui_qq_clean else R.string.cleanui_we_chat_clean)

    /** A folder described by its path under the storage root. */
    private fun folder(path: String): Pair<String, String> = Pair(path, path.removePrefix("$root/"))

    /**
     * Both branches build the same shape: a cache group passed true and a saved-files group passed
     * false. They differ only in package, labels and folders.
     */
    override fun groups(): List<Group> {
        return if (isQQ) {
            val pkg = "com.tencent.mobileqq"
            listOf(
                Group(
                    getString(R.string.cacheGarbage), true,
                    listOf(Entry(pkg, getString(R.string.cleanui_qq_cache), garbagePaths(pkg)))
                ),
                Group(
                    getString(R.string.cleanui_chat_files), false, listOf(
                        Entry(pkg, getString(R.string.QQSavedPictures), listOf(folder(Constant.QQ_PHOTO))),
                        Entry(pkg, getString(R.string.QQSavedVideo), listOf(folder(Constant.QQ_VIDEO))),
                        Entry(
                            pkg, getString(R.string.qqSaveFile), Constant.QQ_FILE.map { folder(it) }
                        )
                    )
                )
            )
        } else {
            val pkg = "com.tencent.mm"
            listOf(
                Group(
                    getString(R.string.cacheGarbage), true,
                    listOf(Entry(pkg, getString(R.string.cleanui_we_chat_cache), garbagePaths(pkg)))
                ),
                Group(
                    getString(R.string.cleanui_chat_files), false, listOf(
                        Entry(pkg, getString(R.string.cleanui_we_chat_saved_media), listOf(folder(Constant.WE_SAVE_PIC))),
                        Entry(
                            pkg, getString(R.string.weChatSaveFile), Constant.WE_FILE.map { folder(it) }
                        )
                    )
                )
            )
        }
    }
}
