package com.elmemex.cleaning.ui.fragment

import android.os.Environment
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.file.DirNextFileCallback
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.Constant
import java.util.Locale

/**
 * The documents (Constant.DOC_FORMAT) on external storage, by month, to open or delete. It walks
 * the storage itself when shown, skipping hidden folders and apps' private ones as FileManager
 * does, and adds what it finds in batches.
 */
class DocFragment : FileSectionFragment() {
    companion object {
        /** Bytes of documents; FileManager's scan adds to it and deleting here takes off. */
        @Volatile
        var docSize = 0L
    }

    @Volatile
    private var isCancel = false

    override fun initView() {
        super.initView()
        onDeleted = { deleted ->
            docSize = (docSize - deleted.sumOf { it.fileSize }).coerceAtLeast(0L)
        }
        isCancel = false
        Thread {
            val rootPath = Environment.getExternalStorageDirectory().absolutePath
            val skip = setOf("$rootPath/Android/data", "$rootPath/Android/obb")
            val batch = ArrayList<AllFileBean>()
            FileManager.scanDirFile(FileR(rootPath), fileConvert = { it }, nextDir = {
                !isCancel && !name.startsWith(".") && path !in skip
            }, object : DirNextFileCallback<FileR> {
                override fun onNextFile(item: FileR) {
                    val name = item.name.lowercase(Locale.ROOT)
                    if (isCancel || name.startsWith(".") || Constant.DOC_FORMAT.none { name.endsWith(it) }) return
                    batch.add(AllFileBean(item))
                    if (batch.size >= 50) post(batch)
                }
            })
            post(batch)
            activity?.runOnUiThread { if (isAdded) setComplete() }
        }.apply { priority = Thread.MIN_PRIORITY }.start()
    }

    private fun post(batch: ArrayList<AllFileBean>) {
        if (batch.isEmpty()) return
        val files = batch.toList()
        batch.clear()
        activity?.runOnUiThread { if (isAdded) addFiles(files) }
    }

    override fun onDestroyView() {
        isCancel = true
        super.onDestroyView()
    }
}
