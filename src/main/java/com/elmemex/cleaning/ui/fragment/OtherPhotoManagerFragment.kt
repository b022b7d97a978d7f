package com.elmemex.cleaning.ui.fragment

import com.elmemex.cleaning.R
import com.elmemex.cleaning.utils.Constant

/**
 * "Other albums": the WeChat, QQ and download picture folders and the other picture folders in
 * Constant.otherPicture, listed as in ProposalPhotoManagerFragment.
 */
class OtherPhotoManagerFragment : ProposalPhotoManagerFragment() {
    override fun albumList(): List<Album> {
        val fixed = listOf(
            Album(arrayListOf(Constant.WE_SAVE_PIC), R.string.WeChatSavedPictures),
            Album(arrayListOf(Constant.QQ_PHOTO), R.string.QQSavedPictures),
            Album(arrayListOf(Constant.DOWNLOAD), R.string.PicturesDownloaded)
        )
        val fixedPaths = fixed.map { it.paths[0] }
        val others = Constant.otherPicture
            .filter { it.first !in fixedPaths }
            .map { Album(arrayListOf(it.first), it.second) }
        return fixed + others
    }
}
