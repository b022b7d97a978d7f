package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.fragment.FileSectionFragment
import com.elmemex.cleaning.utils.Constant

/**
 * The pictures (or, with "is_video", the videos) directly inside the folder "path_key" or the
 * folders "array_path_key", titled by "title_key" (a string id; text is taken too). They are shown
 * by month in a grid where they can be deleted; a tap shows one in PreviewActivity.
 */
class PhotoActivity : BaseActivity2() {
    private var isCancel = false

    override fun getLayoutId(): Int = R.layout.act_file_section_cleanui

    override fun initView() {
        val titleRes = intent.getIntExtra("title_key", 0)
        if (titleRes != 0) setContentText(titleRes) else setContentText(intent.getStringExtra("title_key"))
        val isVideo = intent.getBooleanExtra("is_video", false)
        val paths = ArrayList<String>()
        intent.getStringExtra("path_key")?.let { paths.add(it) }
        intent.getStringArrayListExtra("array_path_key")?.let { paths.addAll(it) }

        val fragment = FileSectionFragment()
        fragment.arguments = Bundle().apply {
            putBoolean(FileSectionFragment.PICTURE_KEY, true)
            putBoolean(FileSectionFragment.PREVIEW_KEY, true)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fileSectionContainer, fragment)
            .commit()

        val formats = if (isVideo) Constant.VIDEO_FORMAT else Constant.PICTURE_FORMAT
        Thread {
            val files = FileManager.scanDirsFile(paths.map { FileR(it) }, { this }, {
                formats.any { a -> name.endsWith(a, ignoreCase = true) }
            }, maxDepth = 1)
            val beans = files.sortedByDescending { it.lastModified() }.map { file ->
                AllFileBean(file).apply {
                    // A file reached through the document tree is shown and opened by its uri.
                    val document = file.document()
                    if (document != null) {
                        uri = document.uri
                        isDocumentFile = true
                    }
                }
            }
            runOnUiThread {
                if (isCancel) return@runOnUiThread
                fragment.addFiles(beans)
                fragment.setComplete()
            }
        }.start()
    }

    override fun initListener() {
    }

    override fun onDestroy() {
        isCancel = true
        super.onDestroy()
    }
}
