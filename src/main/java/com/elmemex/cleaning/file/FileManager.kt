package com.elmemex.cleaning.file

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import com.elmemex.base.BaseConstant
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.BigFileActivity
import com.elmemex.cleaning.ui.activity.MusicActivity
import com.elmemex.cleaning.ui.fragment.DocFragment
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.isInstallApp
import java.io.File
import java.util.Locale

/**
 * Scans external storage once, in the background, for big files, APKs, music and documents; hands
 * them to the screens' shared lists and to the added NextFileCallbacks, and keeps their running
 * totals. Also walks folders for any caller (scanDirFile / scanDirsFile).
 */
object FileManager {
    /** Files of at least this many bytes are big files. */
    const val BIG_FILE_SIZE = 10L * 1024 * 1024

    private val callbacks = ArrayList<NextFileCallback>()
    private var started = false

    @Volatile
    private var complete = false

    /** Bytes of music found so far. */
    @Volatile
    var musicSize = 0L
        private set

    /** Bytes of documents found so far. */
    @Volatile
    var docSize = 0L
        private set

    /** Bytes of APK files found so far. */
    @Volatile
    var packageSize = 0L
        private set

    /** Whether the scan started by start() has ended. */
    fun isComplete(): Boolean = complete

    /** Starts the scan; later calls do nothing. */
    fun start() {
        synchronized(this) {
            if (started) return
            started = true
        }
        Thread({
            val rootPath = Environment.getExternalStorageDirectory().absolutePath
            // Apps' private folders are left alone.
            val skip = setOf("$rootPath/Android/data", "$rootPath/Android/obb")
            scanDirFile(FileR(rootPath), fileConvert = { it }, nextDir = {
                !name.startsWith(".") && path !in skip
            }, object : DirNextFileCallback<FileR> {
                override fun onNextFile(item: FileR) {
                    if (!item.name.startsWith(".")) onFile(item)
                }
            })
            // Callbacks added from here on are given onComplete by addCallBack.
            val listeners = synchronized(this) { complete = true; callbacks.toList() }
            BaseConstant.mainHandler.post { for (callback in listeners) callback.onComplete() }
        }, "FileManager").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    /**
     * Adds a callback. While the scan runs, it is first given the APKs found so far through
     * onNextFiles; after the scan ended, it is given onComplete, posted as the scan posts it.
     */
    fun addCallBack(callback: NextFileCallback) {
        synchronized(this) {
            if (callbacks.contains(callback)) return
            callbacks.add(callback)
            if (started && !complete) {
                val apks = SoftwareManagerFragment.apkList.toList()
                if (apks.isNotEmpty()) callback.onNextFiles(FileType.apk, apks)
            }
            if (complete) BaseConstant.mainHandler.post { callback.onComplete() }
        }
    }

    fun removeCallBack(callback: NextFileCallback) {
        synchronized(this) { callbacks.remove(callback) }
    }

    private fun onFile(file: FileR) {
        val name = file.name.lowercase(Locale.ROOT)
        val length = file.length()
        if (length >= BIG_FILE_SIZE) {
            val bean = AllFileBean(file)
            synchronized(this) {
                BigFileActivity.addData(FileType.bigFile, bean)
                dispatch(FileType.bigFile, bean)
            }
        }
        when {
            name.endsWith(Constant.APK_FORMAT) -> {
                val bean = apkBean(file)
                synchronized(this) {
                    packageSize += length
                    SoftwareManagerFragment.addData(FileType.apk, bean)
                    dispatch(FileType.apk, bean)
                }
            }
            Constant.MUSIC_FORMAT.any { name.endsWith(it) } -> {
                val bean = AllFileBean(file)
                synchronized(this) {
                    musicSize += length
                    MusicActivity.musicData.add(bean)
                    dispatch(FileType.music, bean)
                }
            }
            Constant.DOC_FORMAT.any { name.endsWith(it) } -> {
                val bean = AllFileBean(file)
                synchronized(this) {
                    docSize += length
                    DocFragment.docSize += length
                    dispatch(FileType.doc, bean)
                }
            }
        }
    }

    private fun dispatch(type: FileType, bean: FileBean) {
        for (callback in callbacks.toList()) callback.onNextFile(type, bean)
    }

    /**
     * An APK file as an AppBean: its package, label, icon and version from the package manager,
     * and whether that package is installed.
     */
    fun apkBean(file: File): AppBean {
        val bean = AppBean(file)
        bean.label = file.name
        val context = BaseConstant.application
        val pm = context.packageManager
        val info = try {
            pm.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (e: Exception) {
            null
        } ?: return bean
        bean.packageName = info.packageName
        bean.versionName = info.versionName
        bean.isInstall = isInstallApp(info.packageName, context)
        val appInfo = info.applicationInfo
        if (appInfo != null) {
            appInfo.sourceDir = file.absolutePath
            appInfo.publicSourceDir = file.absolutePath
            bean.label = appInfo.loadLabel(pm).toString()
            bean.iconBitmap = toBitmap(appInfo.loadIcon(pm))
        }
        return bean
    }

    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 96
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 96
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The files under dir that pass filter, each converted (null results are left out).
     */
    fun <T> scanDirFile(dir: FileR, convert: FileR.(FileR) -> T?, filter: FileR.(FileR) -> Boolean): List<T> =
        scanDirsFile(listOf(dir), convert, filter, Int.MAX_VALUE)

    /**
     * The files under dirs that pass filter, each converted (null results are left out).
     */
    fun <T> scanDirsFile(dirs: List<FileR>, convert: FileR.(FileR) -> T?, filter: FileR.(FileR) -> Boolean): List<T> =
        scanDirsFile(dirs, convert, filter, Int.MAX_VALUE)

    /**
     * As above, going at most maxDepth folder levels down: 1 takes only the files directly in
     * dirs.
     */
    fun <T> scanDirsFile(
        dirs: List<FileR>,
        convert: FileR.(FileR) -> T?,
        filter: FileR.(FileR) -> Boolean,
        maxDepth: Int
    ): List<T> {
        val result = ArrayList<T>()
        for (dir in dirs) {
            walk(dir, maxDepth, { true }) { file ->
                if (file.filter(file)) file.convert(file)?.let { result.add(it) }
            }
        }
        return result
    }

    /**
     * Hands every file under dir, converted, to callback; a sub-folder is entered only when
     * nextDir accepts it.
     */
    fun <T> scanDirFile(
        dir: FileR,
        fileConvert: FileR.(FileR) -> T?,
        nextDir: FileR.(FileR) -> Boolean,
        callback: DirNextFileCallback<T>
    ) {
        walk(dir, Int.MAX_VALUE, nextDir) { file ->
            file.fileConvert(file)?.let { callback.onNextFile(it) }
        }
    }

    private fun walk(dir: FileR, maxDepth: Int, nextDir: FileR.(FileR) -> Boolean, onFile: (FileR) -> Unit) {
        if (!dir.isDirectory) {
            if (dir.isFile) onFile(dir)
            return
        }
        if (maxDepth <= 0) return
        for (child in dir.listFiles() ?: return) {
            val file = child as FileR
            if (file.isDirectory) {
                if (maxDepth > 1 && file.nextDir(file)) walk(file, maxDepth - 1, nextDir, onFile)
            } else {
                onFile(file)
            }
        }
    }
}
