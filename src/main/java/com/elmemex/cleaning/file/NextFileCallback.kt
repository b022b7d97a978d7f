package com.elmemex.cleaning.file

import com.elmemex.cleaning.bean.FileBean

/**
 * Hears FileManager's scan. onNextFile is called on the scanning thread, onNextFiles from
 * addCallBack, onComplete on the main thread.
 */
interface NextFileCallback {
    /** One file found, of the given type. */
    fun onNextFile(type: FileType, fileBean: FileBean)

    /** Files of the given type found before this callback was added (called from addCallBack). */
    fun onNextFiles(type: FileType, fileBeans: List<FileBean>) {}

    /** The scan has ended. */
    fun onComplete()
}
