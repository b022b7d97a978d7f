package com.elmemex.cleaning.file

/**
 * Hears each file that FileManager.scanDirFile finds, converted, on the scanning thread.
 */
interface DirNextFileCallback<T> {
    fun onNextFile(item: T)
}
