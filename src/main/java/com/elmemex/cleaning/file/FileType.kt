package com.elmemex.cleaning.file

/**
 * What FileManager's scan reports a file as. A plain class rather than an enum, so that a `when`
 * naming only some of the types needs no other branches.
 */
class FileType private constructor(val name: String) {
    override fun toString(): String = name

    companion object {
        /** A file of at least FileManager.BIG_FILE_SIZE bytes. */
        @JvmField
        val bigFile = FileType("bigFile")

        @JvmField
        val apk = FileType("apk")

        @JvmField
        val music = FileType("music")

        @JvmField
        val doc = FileType("doc")
    }
}
