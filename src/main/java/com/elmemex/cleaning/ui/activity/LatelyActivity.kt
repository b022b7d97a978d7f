/*
 * Shows the files reported by the scan presenter, grouped by day and then by file type, and lets
 * the user check files and delete the checked ones. initData starts the presenter request, and
 * each onNext call adds one file to mapData, which the LatelyAdapter reads directly. onComplete
 * marks the scan finished, and only after that does the clean button open the delete dialog. Check
 * changes arrive through onGroupItemCheck, which updates isCheck flags and records the touched
 * list in cleanSet. upText recounts checked files from cleanSet, and deletion walks only those
 * lists.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.BaseMvpActivity
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.LatelyAdapter
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.FileType
import com.elmemex.cleaning.bean.FileTypeKey
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.getTimeTip
import com.elmemex.cleaning.utils.toAppOpenFile

import io.reactivex.disposables.Disposable

import java.io.File

class LatelyActivity : BaseMvpActivity<LatelyActivity, ScanP>(), ItemOnClick<Any> {
    override fun getLayoutId(): Int {
        return R.layout.act_latela_claen
    }

    override fun createPresenter(): ScanP {
        return ScanP.single
    }

    /**
     * The outer key is the day and the inner key is a FileTypeKey; each list holds a
     * TitleBean_Group at index 0 followed by file items. The adapter holds this same map, so
     * changes show after notifyDataSetChanged.
     */
    private val mapData: MutableMap<Int, MutableMap<FileTypeKey, MutableList<Any>>> = HashMap() //当前页面数据
    /**
     * A list is added here when one of its files gets checked and stays until the set is cleared,
     * even if later unchecked, so upText counts isCheck flags instead of using the set size.
     */
    private var cleanSet = HashSet<MutableList<Any>>()//需要删除的数据
    private var adapter: LatelyAdapter? = null
    private var disposable: Disposable? = null
    private var isComplete: Boolean = false//是否扫描完毕
    /**
     * Number of checked FileBean items from the last upText call; the confirm dialog shows it.
     */
    private var count: Int = 0

    override fun initView() {
        super.initView()
        adapter = LatelyAdapter(this,mapData)
        adapter?.itemOnClick = this
        val manager = GridLayoutManager(this, 6)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<TextView>(R.id.barTitle).setText(R.string.latelyFile)

        initClick()
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.barBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.clean).setOnClickListener {
            // isComplete is set only in onComplete, so deletion is refused while the scan is still
            // adding to the lists.
            if (!isComplete) {
                Toast.makeText(this, R.string.runScan, Toast.LENGTH_SHORT).show()
            } else {
                // Runs on the UI thread, where the adapter reads the lists and checks change the set.
                val delete = Runnable {
                    cleanSet.forEach {
                        var i = 0
                        // The index advances only when nothing was removed, because remove shifts
                        // the next element into slot i. For [title, a(checked), b], a is removed
                        // at i = 1, then b moves to index 1 and is checked next.
                        while (i < it.size) {
                            val any = it[i]
                            if (any is TitleBean_Group) {
                                if (any.isCheck) {
                                    it.remove(any)
                                    continue
                                }
                            } else {
                                if (any !is FileBean) continue
                                val file = File(any.absolutePath)
                                // A checked file is dropped from the list only if it existed and
                                // delete succeeded; if delete fails it stays listed and checked.
                                if (any.isCheck && file.exists() && file.delete()) {
                                    it.remove(any)
                                    continue
                                }
                                // Entries whose file is already gone from disk are removed whether
                                // checked or not.
                                if (!file.exists()){
                                    it.remove(any)
                                    continue
                                }
                            }
                            i++
                        }
                    }
                    //清理完成
                    cleanSet.clear()
                    adapter?.notifyDataSetChanged()
                    upText()
                }
                // The deletion is only created here. It runs only when the user confirms, and
                // cancelling leaves it unrun.
                AlertDialog.Builder(this)
                        .setTitle(R.string.deleteFile)
                        .setMessage(String.format(resources.getString(R.string.askDelete), count.toString()))
                        .setNegativeButton(R.string.no){_,_ -> }
                        .setPositiveButton(R.string.yes){_,_ ->
                            try {
                                delete.run()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        .show()
            }
        }
    }

    override fun initData() {
        super.initData()
        // The Disposable is kept so onComplete and onDestroy can dispose the request.
        disposable = mPresenter.requestData()
    }

    private fun createTitle(fileType: FileType, lastModified: Long): TitleBean_Group {
        val groupTitle = TitleBean_Group()
        groupTitle.describe = getTimeTip(lastModified)
        // The when is used as an expression over FileType, so it must cover every FileType value.
        groupTitle.title = resources.getString(when (fileType){
            FileType.picScreenshots -> R.string.screenshot
            FileType.picAlbum -> R.string.PhotosAlbums
            FileType.picQQ -> R.string.QQSavedPictures
            FileType.picWe -> R.string.WeChatSavedPictures
            FileType.picDown -> R.string.PicturesDownloaded
            FileType.videoAlbum -> R.string.VideoAlbum
            FileType.videoQQ -> R.string.QQSavedVideo
            FileType.videoWe -> R.string.WeChatSavedVideo
            FileType.videoDown -> R.string.downVideo
            FileType.musicQQ -> R.string.qqSaveMusic
            FileType.musicWe -> R.string.weChatSaveMusic
            FileType.musicDown -> R.string.downMusic
            FileType.apkQQ -> R.string.qqSaveApk
            FileType.apkWe -> R.string.weChatSaveApk
            FileType.apkDown -> R.string.downApk
            FileType.fileQQ -> R.string.qqSaveFile
            FileType.fileWe -> R.string.weChatSaveFile
            FileType.fileDown -> R.string.downFile
        })
        return groupTitle
    }


    /**
     * Keys are found by comparing fileType instead of by map lookup, so each day has at most one
     * list per type. For example, the first picAlbum file of a day creates [title, file]. A later
     * picAlbum file with a larger lastModified updates the key and the title text, then is
     * appended.
     */
    fun onNext(day: Int, fileType: FileType, file: Any,lastModified: Long) {
        var mapIn = mapData[day]
        if (mapIn == null){
            mapIn = HashMap()
            mapData[day] = mapIn
        }
        var key = mapIn.keys.firstOrNull {
            it.fileType == fileType
        }
        if (key == null){
            key = FileTypeKey()
            key.fileType = fileType
            key.lastModified = lastModified
            val list = ArrayList<Any>()
            list.add(createTitle(fileType, lastModified))
            list.add(file)
            mapIn[key] = list
        } else {
            val files = mapIn[key]
            if (files == null || files.isEmpty()) {
                val list = ArrayList<Any>()
                list.add(createTitle(fileType, lastModified))
                mapIn[key] = list
            } else {
                // Only newer times replace the stored one, so the title text follows the most
                // recent file in the group.
                if (key.lastModified < lastModified){
                    key.lastModified = lastModified
                    val tit = files[0]
                    if (tit is TitleBean_Group){
                        tit.describe = getTimeTip(lastModified)
                    }
                }
                files.add(file)
            }
        }
        // Refreshes the whole list on every file found.
        adapter?.notifyDataSetChanged()
    }

    fun onComplete() {
        isComplete = true
        disposable?.dispose()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onMyClick(view: View, t: Any) {
        super.onMyClick(view, t)
        // Only FileBean items are opened; taps on titles are ignored here.
        if (t is FileBean) {
            toAppOpenFile(this, File(t.absolutePath))
        }
    }

    override fun onGroupItemCheck(day: Int, fileTypeKey: FileTypeKey, position: Int, isCheck: Boolean) {
        super.onGroupItemCheck(day, fileTypeKey, position, isCheck)
        // position is the index in the group list, where 0 is the group title.
        val fs = mapData[day]?.get(fileTypeKey)
        if (!fs.isNullOrEmpty())
            addAndRemove(isCheck, position, fs)
    }

    private fun addAndRemove(isCheck: Boolean, position: Int, group: MutableList<Any>) {
        // Position 0 is the title: every FileBean in the group takes the same state. The list is
        // registered in cleanSet only when checking and only if it has a FileBean.
        if (position == 0) {
            //全选
            val f = group[position]
            if (f is TitleBean_Group) f.isCheck = isCheck

            var i = 1
            while (i < group.size) {
                val any = group[i]
                if (any is FileBean) {
                    any.isCheck = isCheck
                    if (isCheck) {
                        cleanSet.add(group)
                    }
                }
                i++
            }
        } else {
            val f = group[position]
            if (f is FileBean) {
                f.isCheck = isCheck
                if (isCheck) {
                    cleanSet.add(group)
                }
            }

            //判断焦点组全选状态
            val selectAllGroupFile = group.all {
                it is TitleBean_Group || (it is FileBean && it.isCheck == isCheck)
            }
            if (selectAllGroupFile) {
                ((group[0]) as? TitleBean_Group)?.isCheck = isCheck
            } else {
                ((group[0]) as? TitleBean_Group)?.isCheck = false
            }
        }

        adapter?.notifyDataSetChanged()
        upText()
    }

    private fun upText() {
        //计算共计多少
        count = 0
        for (files in cleanSet) {
            var i = 0
            while (i < files.size) {
                val any = files[i]
                if (any is FileBean) {
                    if (any.isCheck) count++
                }
                i++
            }
        }
        // The bottom button is hidden while nothing is checked and otherwise shows the count in
        // its label.
        if (count == 0) {
            findViewById<LinearLayout>(R.id.bottomButton).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.bottomButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.clean).text = String.format(resources.getString(R.string.cleanFielTip), count.toString())
        }
    }

    override fun getStatusBarColor(): Int {
        return android.R.color.transparent
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }
}
