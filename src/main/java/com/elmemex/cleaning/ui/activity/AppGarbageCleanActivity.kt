/*
 * Subclasses supply the screen title and the groups of apps to scan; initView builds an empty
 * sectioned adapter and starts the scan. A background thread walks each entry's folders and builds
 * one GarbageBean per app. Beans that hold files are handed to the main thread, which adds them to
 * the adapter and to the selection. The selection set `stack` is shared by the scan results, the
 * select callbacks, upText and the clean button. Cleaning is refused until the scan has posted its
 * end, and the scan stops early once onDestroy sets isCancel.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.os.Environment
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.CleanAdapter_
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.GarbageItemBean
import com.elmemex.cleaning.bean.GarbageSectionData
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.DirNextFileCallback
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.adGarbagePaths
import com.elmemex.cleaning.file.applicationGarbagePath
import com.elmemex.cleaning.filevisit.FileR

/**
 * The screen behind WeChatAndQQCleanActivity and ShortVideoDesActivity2: it scans the folders of
 * some apps on a background thread, lists what it finds in sections (CleanAdapter_), and deletes
 * the selected rows' files, then shows CompleteActivity with the cleaned size. Rows of checked
 * sections start selected (CleanAdapter_ checks them as they are added).
 */
abstract class AppGarbageCleanActivity : BaseActivity2(),
    BaseSectionAdapter.ItemSelectListener<TitleBean_Group, GarbageBean> {

    /** One row: the package whose icon it shows, its label, and its folders as (path, des). */
    class Entry(val packageName: String, val label: String, val paths: List<Pair<String, String>>)

    /** One section and its rows. */
    class Group(val title: String, val isCheck: Boolean, val entries: List<Entry>)

    /**
     * Base for each app's cache folder path, `root/Android/data/<package>/cache`, which
     * garbagePaths adds to the known folders.
     */
    protected val root: String = Environment.getExternalStorageDirectory().absolutePath

    protected abstract fun titleText(): String

    protected abstract fun groups(): List<Group>

    /** The app's known garbage and ad folders plus its own cache folder. */
    protected fun garbagePaths(packageName: String): List<Pair<String, String>> =
        ((applicationGarbagePath + adGarbagePaths).filter { it.packageName == packageName }.map { Pair(it.path, it.des) } +
                Pair("$root/Android/data/$packageName/cache", getString(R.string.cacheGarbage)))
            .distinctBy { it.first }

    private lateinit var adapter: CleanAdapter_
    /**
     * The selected beans. It is changed only on the main thread, by scan results and selection
     * callbacks. GarbageBean does not override equals, so membership is by instance, and adding a
     * bean twice does not count it twice.
     */
    private val stack = HashSet<GarbageBean>()
    /**
     * The scan thread reads this before each entry. A folder walk already under way finishes
     * before the scan stops.
     */
    private var isCancel = false
    private var isScanned = false
    /**
     * Sum of every bean found, selected or not. This differs from the button text, which counts
     * only the selection.
     */
    private var totalSize = 0L

    override fun getLayoutId(): Int = R.layout.act_app_garbage_cleanui

    override fun initView() {
        setContentText(titleText())
        adapter = CleanAdapter_(ArrayList<SectionData<TitleBean_Group, GarbageBean>>())
        adapter.setSelectListener(this)
        val recyclerView = findViewById<RecyclerView>(R.id.garbageRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        startScanning()
    }

    override fun initListener() {
        findViewById<Button>(R.id.garbageClean).setOnClickListener {
            // Before the scan's final post sets isScanned, a click only shows a hint.
            if (!isScanned) {
                Toast.makeText(this, R.string.runScan, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (stack.isEmpty()) return@setOnClickListener
            // The selection is copied and its size summed at click time. The delete thread and the
            // reported size therefore use this list even if the selection changes while the dialog
            // is open.
            val selected = stack.toList()
            var size = 0L
            for (bean in selected) size += bean.fileSize
            AlertDialog.Builder(this)
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(getString(R.string.askDelete_), findViewById<Button>(R.id.garbageClean).text))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ ->
                    Thread {
                        // Deletion runs on its own thread while the activity moves on to
                        // CompleteActivity and finishes. The size passed on is the sum of lengths
                        // recorded during the scan, whatever delete() returns.
                        for (bean in selected) {
                            for (item in bean.items.toTypedArray()) {
                                for (f in item.files) {
                                    f.delete()
                                }
                            }
                        }
                    }.start()
                    val intent = Intent(this, CompleteActivity::class.java)
                    intent.putExtra("size_key", size)
                    startActivity(intent)
                    finish()
                }.show()
        }
    }

    private fun startScanning() {
        // Sections are built and added as headers on the main thread before the thread starts.
        // Because of this, sections[index] lines up with groups[index].
        val groups = groups()
        val sections = groups.map { group ->
            GarbageSectionData<TitleBean_Group, GarbageBean>().apply {
                groupData = TitleBean_Group().apply {
                    title = group.title
                    isCheck = group.isCheck
                }
                adapter.addHeaderItem(this)
            }
        }
        Thread {
            for ((index, group) in groups.withIndex()) {
                val section = sections[index]
                for (entry in group.entries) {
                    if (isCancel) return@Thread
                    // The id is the hash of label followed by packageName. For example, label "A"
                    // and package "p" hash the string "Ap".
                    val bean = GarbageBean(entry.packageName, entry.label, (entry.label + entry.packageName).hashCode())
                    for ((path, des) in entry.paths) {
                        val garbageItem = GarbageItemBean(path, des)
                        // Each folder is walked with every sub-folder accepted, and every file,
                        // hidden ones included, is added to the item.
                        FileManager.scanDirFile(FileR(path), fileConvert = {
                            return@scanDirFile it
                        }, nextDir = { true }, object : DirNextFileCallback<FileR> {
                            override fun onNextFile(item: FileR) {
                                garbageItem.addFile(item)
                            }
                        })
                        // Folders with no files are dropped, and a bean with no items is never
                        // shown.
                        if (garbageItem.files.isNotEmpty()) bean.addItem(garbageItem)
                    }
                    if (bean.items.isNotEmpty()) {
                        // The size is summed on the scan thread, before posting, from the lengths
                        // recorded by addFile.
                        val size = bean.fileSize
                        runOnUiThread {
                            // The adapter checks a row added to a checked section.
                            adapter.addSubItem(section, bean)
                            // Read after addSubItem, since the adapter sets the check when the
                            // section is checked.
                            if (bean.isCheck) stack.add(bean)
                            totalSize += size
                            findViewById<TextView>(R.id.garbageSize).text =
                                Formatter.formatFileSize(this, totalSize)
                            upText()
                        }
                    }
                }
            }
            // Posted even when nothing was found. It is skipped only when a cancel ended the
            // thread early.
            runOnUiThread {
                isScanned = true
                findViewById<TextView>(R.id.garbageState).setText(
                    if (totalSize == 0L) R.string.cleanui_nothing_found else R.string.cleanui_scan_done
                )
                upText()
            }
        }.start()
    }

    override fun onSelectHeader(isSelect: Boolean, treeData: SectionData<TitleBean_Group, GarbageBean>) {
        // Toggling a header adds or removes all of its section's rows at once.
        if (isSelect) stack.addAll(treeData.itemData) else stack.removeAll(treeData.itemData)
        upText()
    }

    override fun onSelectSubItem(
        isSelect: Boolean,
        treeData: SectionData<TitleBean_Group, GarbageBean>,
        subItem: GarbageBean
    ) {
        if (isSelect) stack.add(subItem) else stack.remove(subItem)
        upText()
    }

    override fun onClickSubItem(treeData: SectionData<TitleBean_Group, GarbageBean>, subItem: GarbageBean) {
    }

    /**
     * Hides the bottom bar when nothing is selected. Otherwise the button shows the sum of the
     * selected sizes, so beans of 3 MB and 2 MB show as about 5 MB through cleanVar.
     */
    private fun upText() {
        if (stack.isEmpty()) {
            findViewById<LinearLayout>(R.id.garbageBottom).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.garbageBottom).visibility = View.VISIBLE
            var len = 0L
            for (bean in stack) len += bean.fileSize
            findViewById<Button>(R.id.garbageClean).text =
                getString(R.string.cleanVar, Formatter.formatFileSize(this, len))
        }
    }

    override fun onDestroy() {
        // Set before super.onDestroy so the scan thread stops at its next entry.
        isCancel = true
        super.onDestroy()
    }
}
