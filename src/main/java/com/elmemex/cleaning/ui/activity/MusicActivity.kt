package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.FileType
import com.elmemex.cleaning.file.NextFileCallback
import com.elmemex.cleaning.ui.fragment.FileSectionFragment

/**
 * The music files FileManager's scan has found (musicData), by month, to play or delete; files
 * found while the screen is open are added as they come.
 */
class MusicActivity : BaseActivity2(), NextFileCallback {
    companion object {
        /** Filled by FileManager's scan; shared by every instance. */
        val musicData = ArrayList<AllFileBean>()
    }

    private lateinit var fragment: FileSectionFragment

    override fun getLayoutId(): Int = R.layout.act_file_section_cleanui

    override fun initView() {
        setContentText(R.string.cleanui_music)
        fragment = FileSectionFragment()
        fragment.arguments = Bundle()
        fragment.onDeleted = { deleted ->
            synchronized(FileManager) { musicData.removeAll(deleted) }
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fileSectionContainer, fragment)
            .commit()
        // The scan runs once per process; this starts it if the home screen has not.
        FileManager.start()
        fragment.addFiles(synchronized(FileManager) { musicData.toList() })
        FileManager.addCallBack(this)
        if (FileManager.isComplete()) fragment.setComplete()
    }

    override fun initListener() {
    }

    override fun onNextFile(type: FileType, fileBean: FileBean) {
        if (type != FileType.music || fileBean !is AllFileBean) return
        runOnUiThread { fragment.addFiles(listOf(fileBean)) }
    }

    override fun onNextFiles(type: FileType, fileBeans: List<FileBean>) {
        if (type != FileType.music) return
        val files = fileBeans.filterIsInstance<AllFileBean>()
        runOnUiThread { fragment.addFiles(files) }
    }

    override fun onComplete() {
        fragment.setComplete()
    }

    override fun onDestroy() {
        FileManager.removeCallBack(this)
        super.onDestroy()
    }
}
