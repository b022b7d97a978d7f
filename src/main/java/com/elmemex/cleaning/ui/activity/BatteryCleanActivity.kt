/*
 * Scans storage for leftover files, lists them in a sectioned list, and deletes the ones the user
 * selects. initView attaches the adapter and calls startScanning. That method adds five section
 * headers and starts one background thread. The thread fills the sections in four phases
 * (installed-app caches, uninstall residue, ad caches, APK files), posting each list change to the
 * UI thread and growing the running total through setTotalGarbageSize. The shared `stack` set
 * holds the selection: each phase adds a checked section's items to it, the selection callbacks
 * edit it, and upText turns it into the clean button's label. The clean button confirms, starts a
 * delete thread, opens CompleteActivity and finishes this screen.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.format.Formatter
import android.util.TypedValue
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
import com.elmemex.cleaning.file.ApplicationGarbage
import com.elmemex.cleaning.file.DirNextFileCallback
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.adGarbagePaths
import com.elmemex.cleaning.file.applicationGarbagePath
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment
import com.elmemex.cleaning.utils.getInstallAppPackageName

/**
 * Acts as the adapter's selection listener, so header and sub-item checkbox changes come back
 * through onSelectHeader and onSelectSubItem.
 */
class BatteryCleanActivity : BaseActivity2(), BaseSectionAdapter.ItemSelectListener<TitleBean_Group, GarbageBean> {

    /**
     * Created in initView before startScanning runs, since the scan adds its headers through it.
     */
    private lateinit var adapter: CleanAdapter_
    /**
     * Beans currently selected for deletion. In the code shown it is changed only on the UI
     * thread, inside callbacks or runOnUiThread blocks.
     */
    private val stack = HashSet<GarbageBean>()
    /**
     * Set by onDestroy. Each scan phase checks it before each package, entry or app name and
     * returns early once it is set.
     */
    private var isCancel = false
    /**
     * Running byte total across all scan phases. It includes every listed item, not just the
     * selected ones.
     */
    private var totalGarbageSize = 0L
    private fun setTotalGarbageSize(value: Long) {
        // This splits the formatted size into its number and unit, for example "12.34 MB" becomes
        // "12.34" and "MB". Digits, '.' and ',' go to the number, letters go to the unit, and
        // spaces are dropped.
        val formatShortFileSize = Formatter.formatFileSize(this, value)
        val sbNumber = StringBuilder()
        val sbUnit = StringBuilder()
        for (c in formatShortFileSize) {
            if (c in '0'..'9' || c == '.' || c == ',') {
                sbNumber.append(c)
            } else if (c in 'A'..'z') {
                sbUnit.append(c)
            }
        }
        // The total is kept here, on the scan thread, so the next addition starts from it; the UI
        // block compares the old total with the new one.
        val lastTotalGarbageSize = totalGarbageSize
        totalGarbageSize = value
        runOnUiThread {
            findViewById<TextView>(R.id.sizeNumber).text = sbNumber.toString()
            findViewById<TextView>(R.id.sizeUnit).text = sbUnit.toString()

            // 500 MB is 524,288,000 bytes. The colour changes only when this call moves the total
            // from at or below the threshold to above it. For example, 400 MB to 600 MB turns the
            // bars orange, and later updates from 600 MB up leave them alone.
            if (lastTotalGarbageSize <= 500L * 1024 * 1024
                    && 500L * 1024 * 1024 < value) {
                val color = Color.parseColor("#FFFF8D1A")
                findViewById<LinearLayout>(R.id.topView).setBackgroundColor(color)
                // Recolours the status bar and the base bar to match the top panel, so the whole
                // header shows one colour.
                immersionBar
                        .statusBarColorInt(color)
                        .init()
                baseBar?.setBackgroundColor(color)
            } else if (lastTotalGarbageSize <= 1024 *1024 * 1024
                    && 1024 * 1024 * 1024 < value) {
                val color = Color.parseColor("#FFFF0000")
                findViewById<LinearLayout>(R.id.topView).setBackgroundColor(color)
                immersionBar
                        .statusBarColorInt(color)
                        .init()
                baseBar?.setBackgroundColor(color)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_battery_clean
    }

    override fun initView() {
        setContentText("一键加速")
        // Starts empty; startScanning adds the sections and the scan thread fills them.
        val treeNodeList = ArrayList<SectionData<TitleBean_Group, GarbageBean>>()
        adapter = CleanAdapter_(treeNodeList)
        adapter.setSelectListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Adds a 6.5 dp gap below every row, converted to pixels with the current display metrics.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, resources.displayMetrics).toInt()
            }
        })
        // With no item animator, the many insertions and changes posted during the scan show up
        // without animation.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

        startScanning()
    }

    override fun initListener() {
        findViewById<Button>(R.id.clean).setOnClickListener {
            // upText selects the button only when `stack` is non-empty, so a click with nothing
            // selected does nothing.
            if (!it.isSelected) return@setOnClickListener
            // Copies are taken on the UI thread before the delete thread exists. The thread then
            // loops over a fixed list even if the selection changes meanwhile. Only the lists are
            // copied; the section objects are still shared with the adapter.
            val treeList_mirror = ArrayList(adapter.data)
            val treeSet_mirror = stack.toList()
            // Built here but started only when the user confirms.
            val deleteThread = Thread(Runnable {
                for (b in treeSet_mirror) {
                    for (item in b.items.toTypedArray()) {
                        for (f in item.files) {
                            f.delete()
                        }
                    }
                }
                // Back on the UI thread, removes the deleted beans from every section and from the
                // selection, then refreshes the button, the dialog and the list.
                runOnUiThread {
                    for (treeNode in treeList_mirror) {
                        treeNode.removeAllItem(treeSet_mirror)
                    }
                    stack.removeAll(treeSet_mirror)
                    upText()
                    dismissLoadingDialog()
                    adapter.setData(treeList_mirror)
                }
            })
            // A showing loading dialog means a delete is already in progress, so a second one is
            // refused with a toast.
            if (!loadingDialog.isShowing) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.deleteFile)
                        .setMessage(String.format(getString(R.string.askDelete_), findViewById<Button>(R.id.clean).text))
                        .setNegativeButton(R.string.no) { _, _ -> }
                        .setPositiveButton(R.string.yes) { _, _ ->
                            setResult(CLEAN_RESULT)
                            loadingDialog.setCancelable(false)
                            loadingDialog.setTitleText("正在删除...")
                            loadingDialog.show()
                            try {
                                deleteThread.start()
                                val i = Intent(this@BatteryCleanActivity, CompleteActivity::class.java)
                                var size : Long = 0
                                // This runs on the UI thread before the delete thread's UI block
                                // can run, so `stack` still holds everything selected. The sum is
                                // the size passed on to CompleteActivity.
                                for (bean in stack) size += bean.fileSize
                                i.putExtra("size_key", size)
                                startActivity(i)
                                // The activity closes right away; the delete thread started above
                                // keeps running on its own.
                                finish()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }.show()
            } else {
                Toast.makeText(this, R.string.runDelete, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Tapping a sub-item does nothing here; only checkbox changes are handled.
     */
    override fun onClickSubItem(treeData: SectionData<TitleBean_Group, GarbageBean>, subItem: GarbageBean) {
    }

    private fun startScanning() {
        // The five headers are added in this order: cache, ads, uninstall residue, installed APKs,
        // uninstalled APKs. The first four start checked; the uninstalled-APK header does not.
        val cacheGroup = GarbageSectionData<TitleBean_Group, GarbageBean>()
        val cacheDataGroup = TitleBean_Group()
        cacheDataGroup.isCheck = true
        cacheDataGroup.title = getString(R.string.cacheGarbage)
        cacheGroup.groupData = cacheDataGroup
        adapter.addHeaderItem(cacheGroup)
        val adGroup = GarbageSectionData<TitleBean_Group, GarbageBean>()
        val adDataGroup = TitleBean_Group()
        adDataGroup.isCheck = true
        adDataGroup.title = getString(R.string.adGarbage)
        adGroup.groupData = adDataGroup
        adapter.addHeaderItem(adGroup)
        val unInstall = GarbageSectionData<TitleBean_Group, GarbageBean>()
        val unInstallDataGroup = TitleBean_Group()
        unInstallDataGroup.isCheck = true
        unInstallDataGroup.title = getString(R.string.unloadingResidue)
        unInstall.groupData = unInstallDataGroup
        adapter.addHeaderItem(unInstall)

        val installedApk = GarbageSectionData<TitleBean_Group, GarbageBean>()
        val installedApkDataGroup = TitleBean_Group()
        installedApkDataGroup.title = getString(R.string.installedApk)
        installedApkDataGroup.isCheck = true
        installedApk.groupData = installedApkDataGroup
        adapter.addHeaderItem(installedApk)
        val unInstalledApk = GarbageSectionData<TitleBean_Group, GarbageBean>()
        val unInstalledApkDataGroup = TitleBean_Group()
        unInstalledApkDataGroup.title = getString(R.string.unInstalledApk)
        unInstalledApk.groupData = unInstalledApkDataGroup
        adapter.addHeaderItem(unInstalledApk)

        val scanThread = Thread(Runnable {
            //扫描应用残留
            val installPackages = getInstallAppPackageName()
            //key:packageName
            val map = mutableMapOf<String, MutableList<ApplicationGarbage>>()
            for (i in applicationGarbagePath.toList()) {
                if (map[i.packageName] == null) map[i.packageName] = mutableListOf()
                map[i.packageName]!!.add(i)
            }
            // Only installed packages that have entries in the map can produce a bean.
            for (packageName in installPackages) {
                if (isCancel) return@Runnable
                val treeD = GarbageBean(packageName, null)
                val garbageItems = map[packageName]
                garbageItems?.run {
                    val newGarbageItems = mutableListOf<GarbageItemBean>()
                    for (g in this) {
                        val newGarbageItemBean = GarbageItemBean(g.path, g.des)
                        newGarbageItems.add(newGarbageItemBean)
                    }
                    for (gDetail in newGarbageItems) {
                        // Every file that the scan reports through onNextFile is added to this
                        // path's item; the converter passes each FileR through unchanged.
                        FileManager.scanDirFile(FileR(gDetail.path),fileConvert = {
                            return@scanDirFile it
                        }, nextDir = { true }, object :
                            DirNextFileCallback<FileR> {
                            override fun onNextFile(item: FileR) {
                                gDetail.addFile(item)
                            }
                        })
                        // Paths with no files are dropped, so only non-empty items reach the list
                        // and the total.
                        if (gDetail.files.isNotEmpty()) {
                            treeD.addItem(gDetail)
                            setTotalGarbageSize(totalGarbageSize + gDetail.fileLength)
                        }
                    }
                }
                if (treeD.items.isNotEmpty()) runOnUiThread {
                    adapter.addSubItem(cacheGroup, treeD)
                }
            }
            // Runnables posted from this thread run in the order posted. So this runs after every
            // addSubItem of the phase and adds the whole filled section to the selection while its
            // header is checked.
            if (cacheGroup.groupData?.isCheck == true) {
                runOnUiThread {
                    stack.addAll(cacheGroup.itemData)
                    upText()
                }
            }
            //扫描卸载残留
            val appGarbages = applicationGarbagePath.toMutableList()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appGarbages.removeIf { installPackages.contains(it.packageName) }
            }else{
                for (packageName in installPackages) {
                    val useless = appGarbages.filter { it.packageName == packageName }
                    appGarbages.removeAll(useless)
                }
            }
            val unInstallBeans = HashMap<String, GarbageBean>()
           for (g in appGarbages) {
                if (isCancel) return@Runnable
                // One bean per package is kept and reused, so several paths of the same app
                // collect under a single row.
                val treeD = unInstallBeans.getOrPut(g.packageName) { GarbageBean(g.packageName, g.appName) }
                val newGarbageItem = GarbageItemBean(g.path, g.des)
                FileManager.scanDirFile(FileR(g.path), fileConvert = {
                    return@scanDirFile it
                }, nextDir = { true }, object :
                    DirNextFileCallback<FileR> {
                    override fun onNextFile(item: FileR) {
                        newGarbageItem.addFile(item)
                    }
                })
                if (newGarbageItem.files.isNotEmpty()) {
                    treeD.addItem(newGarbageItem)
                    setTotalGarbageSize( totalGarbageSize + newGarbageItem.fileLength)
                }
                // A reused bean may already be in the section. The first post adds it, and later
                // posts for the same package update its row instead.
                if (treeD.items.isNotEmpty()) {
                    runOnUiThread {
                        val contains = unInstall.itemData.contains(treeD)
                        if (!contains) {
                            adapter.addSubItem(unInstall, treeD)
                        } else {
                            adapter.changeSubItem(unInstall, treeD)
                        }
                    }
                }
            }
            if (unInstall.groupData?.isCheck == true) {
                runOnUiThread {
                    stack.addAll(unInstall.itemData)
                    upText()
                }
            }

            //扫描广告缓存
            //key:appName
            val adMap = adGarbagePaths.map { it.appName }.toSet().associateWith {
                adGarbagePaths.filter { g -> g.appName == it }
            }
            for ((key, _) in adMap) {
                if (isCancel) return@Runnable
                val ad = adMap[key]!!
                if (ad.isNotEmpty()) {
                    // The bean takes its package and app name from the app's first entry.
                    val treeD = GarbageBean(ad.first().packageName, ad.first().appName)
                    for (g in ad) {
                        val gDetail = GarbageItemBean(g.path, g.des)
                        FileManager.scanDirFile(FileR(g.path),fileConvert = {
                            return@scanDirFile it
                        }, nextDir = { true }, object :
                            DirNextFileCallback<FileR> {
                            override fun onNextFile(item: FileR) {
                                gDetail.addFile(item)
                            }
                        })
                        if (gDetail.files.isNotEmpty()) {
                            treeD.addItem(gDetail)
                            setTotalGarbageSize(totalGarbageSize + gDetail.fileLength)
                        }
                    }
                    if (treeD.items.isNotEmpty()) runOnUiThread {
                        adapter.addSubItem(adGroup, treeD)
                    }
                }
            }
            if (adGroup.groupData?.isCheck == true) {
                runOnUiThread {
                    stack.addAll(adGroup.itemData)
                    upText()
                }
            }

            //扫描安装包
            for (apkBean in SoftwareManagerFragment.apkList) {
                setTotalGarbageSize(totalGarbageSize + apkBean.fileSize)
                if (apkBean.isInstall) {
                    val treeData = GarbageBean(apkBean.packageName, apkBean.label, apkBean.absolutePath.hashCode())
                    val item = GarbageItemBean(apkBean.absolutePath, "")
                    val file = FileR(apkBean.absolutePath)
                    item.addFile(file)
                    treeData.addItem(item)
                    runOnUiThread { adapter.addSubItem(installedApk, treeData) }
                } else {
                    val treeData = GarbageBean(apkBean.packageName, apkBean.label, apkBean.absolutePath.hashCode())
                    // Only uninstalled APKs get the list's icon bitmap.
                    treeData.bitmapIcon = apkBean.iconBitmap
                    val item = GarbageItemBean(apkBean.absolutePath, "")
                    val file = FileR(apkBean.absolutePath)
                    item.addFile(file)
                    treeData.addItem(item)
                    runOnUiThread { adapter.addSubItem(unInstalledApk, treeData) }
                }
            }
            // Only installed APKs are auto-selected. The uninstalled-APK header starts unchecked,
            // so its entries join the selection only through the user's own picks.
            if (installedApk.groupData?.isCheck == true) {
                runOnUiThread {
                    stack.addAll(installedApk.itemData)
                    upText()
                }
            }
        })
        scanThread.start()
    }

    /**
     * Checking or unchecking a header adds or removes every item of that section at once.
     */
    override fun onSelectHeader(isSelect: Boolean, treeData: SectionData<TitleBean_Group, GarbageBean>) {
        if (isSelect) {
            stack.addAll(treeData.itemData)
        } else {
            stack.removeAll(treeData.itemData)
        }
        upText()
    }

    override fun onSelectSubItem(isSelect: Boolean, treeData: SectionData<TitleBean_Group, GarbageBean>, subItem: GarbageBean) {
        if (isSelect) {
            stack.add(subItem)
        } else {
            stack.remove(subItem)
        }
        upText()
    }

    /**
     * Called only on the UI thread. With beans of 3 MB and 1.5 MB selected, the sum is about 4.5
     * MB, formatted into the button label; an empty selection hides the bottom bar and disables
     * the button.
     */
    private fun upText() {
        if (stack.isEmpty()) {
            findViewById<LinearLayout>(R.id.bottomView).visibility = View.GONE
            findViewById<Button>(R.id.clean).isSelected = false
            findViewById<Button>(R.id.clean).text = "清理"
        } else {
            findViewById<LinearLayout>(R.id.bottomView).visibility = View.VISIBLE
            var len : Long = 0
            for (bean in stack) len += bean.fileSize
            findViewById<Button>(R.id.clean).text = getString(R.string.cleanVar, Formatter.formatFileSize(this, len))
            findViewById<Button>(R.id.clean).isSelected = true
        }
    }

    override fun onDestroy() {
        // Stops the scan at its next isCancel check; a directory scan already running and any
        // delete thread are not interrupted.
        isCancel = true
        super.onDestroy()
    }

    companion object {
        const val REQUEST_CODE = 101
        /**
         * Passed to setResult when the user confirms a delete.
         */
        const val CLEAN_RESULT = 200
    }
}
