/*
 * Walks fixed folders on an io thread through FileManager.scanDirFile and turns what it finds into
 * beans for two screens. The no-argument requestData emits one Recent per file modified within
 * RECENT_DAYS days, with a kind chosen by folder and extension. The other gathers every file under
 * the given paths and emits them in lists of up to BATCH. Both capture the view when called and
 * deliver on the main thread. Both stop descending into folders once their subscription is
 * disposed.
 */
package com.elmemex.cleaning.presenter

import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.FileType
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.file.DirNextFileCallback
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.LatelyActivity
import com.elmemex.cleaning.ui.fragment.QQAndWeFileFragment
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.utils.daysAgo
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Locale

/**
 * Finds files for LatelyActivity (recent files by kind and day) and QQAndWeFileFragment (the
 * files in given folders). The walk runs in the background; results reach the view that asked,
 * on the main thread, and its onComplete() follows the last of them.
 */
class ScanP : BasePresenter<Any>() {
    companion object {
        val single: ScanP by lazy { ScanP() }

        /** Files modified on this many most recent days (today included) are recent. */
        private const val RECENT_DAYS = 7

        /**
         * Files per list sent to QQAndWeFileFragment: a walk of 120 files emits lists of 50, 50,
         * then the last 20.
         */
        private const val BATCH = 50
    }

    private class Recent(val day: Int, val fileType: FileType, val file: Any, val lastModified: Long)

    /**
     * Recent files of the kinds in bean.FileType, one by one, to LatelyActivity.onNext(days ago,
     * kind, bean, last modified).
     */
    fun requestData(): Disposable {
        val view = mMvpView
        /**
         * An exception thrown during the walk reaches the error handler. Like the completion
         * handler, it only calls onComplete, so the view ends its loading either way.
         */
        return Observable.create<Recent> { emitter ->
            scanRecent(emitter)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            (view?.get() as? LatelyActivity)?.onNext(it.day, it.fileType, it.file, it.lastModified)
        }, {
            (view?.get() as? LatelyActivity)?.onComplete()
        }, {
            (view?.get() as? LatelyActivity)?.onComplete()
        })
    }

    private fun scanRecent(emitter: ObservableEmitter<Recent>) {
        val since = Calendar.getInstance().apply {
            // With 7, this steps back 6 days and then clears the time to midnight, so a file from
            // today or any of the six days before passes.
            add(Calendar.DAY_OF_YEAR, 1 - RECENT_DAYS)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // A file is taken once, by the first source whose folders hold it (WeChat's folder lies
        // inside Download).
        val seen = HashSet<String>()
        // Walks each folder of one source. kindOf gets the lowercased extension and returns null
        // to skip a file, but a skipped recent file is already in seen, so no later source takes
        // it.
        fun scan(paths: List<String>, kindOf: (String) -> FileType?) {
            for (path in paths) {
                // nextDir skips hidden folders and stops descent once disposed. Files already
                // listed in the current folder still arrive, which is why onNextFile checks again.
                FileManager.scanDirFile(FileR(path), fileConvert = { it }, nextDir = {
                    !emitter.isDisposed && !name.startsWith(".")
                }, object : DirNextFileCallback<FileR> {
                    override fun onNextFile(item: FileR) {
                        if (emitter.isDisposed || item.name.startsWith(".")) return
                        val lastModified = item.lastModified()
                        // Old files return before seen is touched, so only recent paths are
                        // recorded. seen.add is false for a path an earlier source already took.
                        if (lastModified < since || !seen.add(item.path)) return
                        val fileType = kindOf(format(item.name)) ?: return
                        val bean: Any = when (fileType) {
                            FileType.picScreenshots, FileType.picAlbum, FileType.picQQ, FileType.picWe, FileType.picDown,
                            FileType.videoAlbum, FileType.videoQQ, FileType.videoWe, FileType.videoDown -> ImageBean(item)
                            FileType.apkQQ, FileType.apkWe, FileType.apkDown -> FileManager.apkBean(item)
                            else -> AllFileBean(item)
                        }
                        emitter.onNext(Recent(daysAgo(lastModified), fileType, bean, lastModified))
                    }
                })
            }
        }
        // The order of these sources matters. Through seen, a file lying in two sources' folders
        // is reported under whichever comes first, and Download, scanned last, gets only what no
        // earlier source claimed.
        scan(Constant.SCREENSHOTS) { if (isPicture(it)) FileType.picScreenshots else null }
        scan(listOf(Constant.CAMERA)) {
            if (isPicture(it)) FileType.picAlbum else if (isVideo(it)) FileType.videoAlbum else null
        }
        scan(listOf(Constant.QQ_PHOTO)) { if (isPicture(it)) FileType.picQQ else null }
        scan(listOf(Constant.QQ_VIDEO)) { if (isVideo(it)) FileType.videoQQ else null }
        scan(listOf(Constant.WE_SAVE_PIC)) {
            if (isPicture(it)) FileType.picWe else if (isVideo(it)) FileType.videoWe else null
        }
        // No null branch here: music and APKs get their own kinds, and every other extension
        // counts as a plain file.
        scan(Constant.QQ_FILE) {
            when {
                isMusic(it) -> FileType.musicQQ
                it == Constant.APK_FORMAT -> FileType.apkQQ
                else -> FileType.fileQQ
            }
        }
        scan(Constant.WE_FILE) {
            when {
                isMusic(it) -> FileType.musicWe
                it == Constant.APK_FORMAT -> FileType.apkWe
                else -> FileType.fileWe
            }
        }
        scan(listOf(Constant.DOWNLOAD)) {
            when {
                isPicture(it) -> FileType.picDown
                isVideo(it) -> FileType.videoDown
                isMusic(it) -> FileType.musicDown
                it == Constant.APK_FORMAT -> FileType.apkDown
                else -> FileType.fileDown
            }
        }
    }

    private fun format(name: String): String {
        val dot = name.lastIndexOf('.')
        // The extension from the last dot, with the dot, lowercased: "IMG.Photo.JPG" gives ".jpg".
        return if (dot >= 0) name.substring(dot).lowercase(Locale.ROOT) else ""
    }

    private fun isPicture(format: String) = format in Constant.PICTURE_FORMAT
    private fun isVideo(format: String) = format in Constant.VIDEO_FORMAT
    private fun isMusic(format: String) = format in Constant.MUSIC_FORMAT

    /**
     * The files under paths as AllFileBeans, in batches, to QQAndWeFileFragment.onNext. Files
     * reached through the document tree carry its uri.
     */
    fun requestData(paths: List<String>?): Disposable {
        val view = mMvpView
        return Observable.create<List<AllFileBean>> { emitter ->
            val seen = HashSet<String>()
            val batch = ArrayList<AllFileBean>()
            for (path in paths ?: emptyList()) {
                FileManager.scanDirFile(FileR(path), fileConvert = { it }, nextDir = {
                    !emitter.isDisposed && !name.startsWith(".")
                }, object : DirNextFileCallback<FileR> {
                    override fun onNextFile(item: FileR) {
                        if (emitter.isDisposed || item.name.startsWith(".") || !seen.add(item.path)) return
                        val bean = AllFileBean(item)
                        // Non-null only for paths under Android/data on the SDK versions that use
                        // the document tree; such beans are marked and carry its uri.
                        val document = item.document()
                        if (document != null) {
                            bean.isDocumentFile = true
                            bean.uri = document.uri
                        }
                        batch.add(bean)
                        if (batch.size >= BATCH) {
                            // Copied because batch is cleared and refilled right away, while the
                            // observer reads the list later on the main thread.
                            emitter.onNext(ArrayList(batch))
                            batch.clear()
                        }
                    }
                })
            }
            // The last, shorter list goes out without a copy, since nothing touches batch after
            // this.
            if (batch.isNotEmpty()) emitter.onNext(batch)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            (view?.get() as? QQAndWeFileFragment)?.onNext(it)
        }, {
            (view?.get() as? QQAndWeFileFragment)?.onComplete()
        }, {
            (view?.get() as? QQAndWeFileFragment)?.onComplete()
        })
    }
}
