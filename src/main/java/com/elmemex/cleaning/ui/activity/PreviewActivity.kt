/*
 * Shows a single image or video named by a document URI passed in intent extras. initView reads
 * the type and URI, and closes the screen with a toast if the URI is empty or the document does
 * not exist. Otherwise it shows the image view loaded by Glide, or shows the video view and starts
 * playback at once.
 */
package com.elmemex.cleaning.ui.activity

import android.net.Uri
import android.view.View

import androidx.documentfile.provider.DocumentFile

import com.bumptech.glide.Glide
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.ToastUtils
import com.elmemex.cleaning.R
import kotlinx.android.synthetic.main.activity_preview.*

class PreviewActivity : BaseActivity() {
    // Callers put a URI string under FILE_URI_KEY and one of the two type values under
    // WORK_TYPE_KEY.
    companion object {
        const val FILE_URI_KEY = "file_uri_key"
        const val WORK_TYPE_KEY = "work_type_key"
        const val WORK_TYPE_IMG = "work_type_img"
        const val WORK_TYPE_VIDEO = "work_type_video"
    }
    private var fileUri: String = ""
    private var type = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_preview
    }

    override fun initView() {
        // A missing type falls back to image.
        type = intent.getStringExtra(WORK_TYPE_KEY) ?: WORK_TYPE_IMG
        fileUri = intent.getStringExtra(FILE_URI_KEY) ?: ""
        if (fileUri == "") {
            ToastUtils.getInstance(this).showShortToast("数据出错了")
            finish()
            return
        }
        // The URI is wrapped as a single document so that exists() can confirm it is present
        // before anything is loaded.
        val documentFile = DocumentFile.fromSingleUri(this, Uri.parse(fileUri))
        if (documentFile != null && documentFile.exists()) {
            // A type matching neither constant shows nothing and does not finish the screen.
            if (type == WORK_TYPE_IMG) {
                previewImg.visible()
                Glide.with(this).load(fileUri).into(previewImg)
            } else if (type == WORK_TYPE_VIDEO) {
                preVideo.visibility = View.VISIBLE
                preVideo.setVideoURI(Uri.parse(fileUri))
                preVideo.start()
            }
        } else {
            ToastUtils.getInstance(this).showShortToast("获取文件失败")
            finish()
        }
    }
}
