package com.elmemex.cleaning.filevisit

import android.os.Build
import androidx.documentfile.provider.DocumentFile
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.utils.Constant
import java.io.File

/**
 * A File for a path. On the SDK versions in Constant.needDocumentPermissionVersion, a path under
 * Android/data is read, listed and deleted through the granted document tree (DocumentFileUtil),
 * as File cannot reach it there; everywhere else it is a plain File (Glide loads it as one).
 */
class FileR private constructor(path: String, private var document: DocumentFile?, private var looked: Boolean) :
    File(path) {

    constructor(path: String) : this(path, null, false)

    /** The document behind this path, when it is reached through the document tree. */
    fun document(): DocumentFile? {
        if (!looked) {
            looked = true
            val dataDir = DocumentFileUtil.dataDirPath
            if ((path == dataDir || path.startsWith("$dataDir/"))
                && Build.VERSION.SDK_INT in Constant.needDocumentPermissionVersion
            ) {
                document = DocumentFileUtil.getDocumentFile(BaseConstant.application, path)
            }
        }
        return document
    }

    override fun exists(): Boolean = document()?.exists() ?: super.exists()

    override fun isDirectory(): Boolean = document()?.isDirectory ?: super.isDirectory()

    override fun isFile(): Boolean = document()?.isFile ?: super.isFile()

    override fun length(): Long = document()?.length() ?: super.length()

    override fun lastModified(): Long = document()?.lastModified() ?: super.lastModified()

    override fun delete(): Boolean = document()?.delete() ?: super.delete()

    override fun listFiles(): Array<File>? {
        val document = document()
        if (document != null) {
            return document.listFiles().map { FileR("$path/${it.name}", it, true) }.toTypedArray()
        }
        return super.listFiles()?.map { FileR(it.path) }?.toTypedArray()
    }
}
