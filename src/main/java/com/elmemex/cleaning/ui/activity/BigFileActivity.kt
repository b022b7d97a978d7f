/*
 * Lists the big files a background scan reports, lets the user tick some, and deletes the ticked
 * ones after a confirmation dialog. Found entries live in a list held by the companion object, so
 * they outlive each screen. addData appends to that list while the scan runs, onNextFile passes
 * each new find to the adapter, and onComplete sorts the list once the scan ends. Ticked entries
 * are kept in deleteStack, and updateView mirrors its size in the bottom bar. The screen registers
 * with FileManager in initView and unregisters in onDestroy, which also drops entries whose file
 * is gone.
 */
package com.elmemex.cleaning.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.BigFileAdapter
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.FileType
import com.elmemex.cleaning.file.NextFileCallback
import com.elmemex.cleaning.utils.toAppOpenFile
import com.elmemex.cleaning.view.spinner.MySpinner
import java.io.File

class BigFileActivity : BaseActivity2(), ItemOnClick<AllFileBean>, NextFileCallback {

    companion object {
        const val BIG = 0x1A7

        /**
         * Every instance of the screen shares this one list; the adapter, sorting, deletion and
         * the pruning in onDestroy all work on it.
         */
        private val bigFile = ArrayList<AllFileBean>()

        fun addData(type: FileType, file: AllFileBean) {
            // Entries of any other type are dropped without error.
            if(type != FileType.bigFile) return
            bigFile.add(file)
        }
    }

    private var adapter: BigFileAdapter? = null
    private var spinner: MySpinner? = null
    /**
     * A HashSet, so adding an entry that is already present leaves the count shown in the bottom
     * bar unchanged.
     */
    private val deleteStack = HashSet<AllFileBean>()
    private val spinnerData: List<String> by lazy {
        listOf(R.string.sizeUnOrder, R.string.sizeOrder).map { resources.getString(it) }
    }
    /**
     * Taken when the activity object is built; the clean button compares against it to refuse
     * deletion during the first 3000 ms.
     */
    private val time = System.currentTimeMillis()

    override fun getLayoutId(): Int = R.layout.act_bigfile_clean

    override fun initView() {
        setContentText(R.string.bigFile)
        FileManager.addCallBack(this)
        adapter = BigFileAdapter(this, bigFile, BIG)
        adapter?.setItemOnClick(this)
        val manager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The loading dialog shows only while the scan is still running and nothing has been found
        // yet; onNextFile or onComplete dismisses it.
        if (!FileManager.isComplete()) {
            if (bigFile.isNullOrEmpty())
                loadingDialog.show()
        }
    }

    override fun initListener() {
        findViewById<Button>(R.id.clean).setOnClickListener {
            // Deletion is refused until the scan has finished and at least 3000 ms have passed
            // since the screen was created.
            if (!FileManager.isComplete() || System.currentTimeMillis() - time <= 3000) {
                //正在整理数据，请稍后
                Toast.makeText(this, R.string.Loading, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Runs on the UI thread, where checks change deleteStack and the adapter is refreshed.
            val delete = Runnable {
                var file: File
                var bean: AllFileBean
                // Drains the set one entry at a time. If the file still exists but fails to
                // delete, the entry leaves the set but stays in the list. If the file is already
                // gone, the entry is simply removed from the list.
                while (deleteStack.size > 0) {
                    bean = deleteStack.first()
                    deleteStack.remove(bean)
                    file = bean.run { File(absolutePath) }
                    if (file.exists() && !file.delete()) {
                        continue
                    }
                    bigFile.remove(bean)
                }
                // deleteStack is empty by now, so updateView hides the bottom bar.
                adapter?.setData(bigFile)
                updateView()
            }

            // The count in the message is read when the dialog is built, before any deletion runs.
            AlertDialog.Builder(this)
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(resources.getString(R.string.askDelete), deleteStack.size.toString()))
                .setNegativeButton(R.string.no) { _: DialogInterface, _: Int -> }
                .setPositiveButton(R.string.yes) { _: DialogInterface, _: Int -> delete.run() }
                .show()
        }
        findViewById<ImageView>(R.id.checkbox).setOnClickListener {
            it.isSelected = !it.isSelected
            // Select-all ticks every adapter entry and adds each one to deleteStack. Clearing it
            // unticks them all, empties deleteStack, then refreshes the bar again.
            adapter?.data?.let { data ->
                for (i in data) {
                    i.isCheck = it.isSelected
                    if (it.isSelected) {
                        deleteStack.add(i)
                    }
                }
            }

            adapter?.notifyDataSetChanged()
            updateView()
            if (!it.isSelected) {
                deleteStack.clear()
                updateView()
                adapter?.notifyDataSetChanged()
            }
        }
        findViewById<TextView>(R.id.order).setOnClickListener {
            // The spinner is built on the first tap and reused, so its item handler is registered
            // once.
            if (spinner == null) {
                spinner = MySpinner(this, findViewById(R.id.order), spinnerData)
                spinner!!.setOnMyClickItem { position ->
                    sortList(position)
                }

            }
            spinner!!.showPopupWindow()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManager.removeCallBack(this)
        // Index only advances when the entry is kept
        var i = 0
        // For example, with [gone, kept] the first pass removes gone and leaves i at 0, and the
        // second finds kept and moves i to 1, ending the loop. Kept entries also lose their tick.
        while (i < bigFile.size) {
            bigFile[i].let {
                val file = File(it.absolutePath)
                if (file.exists()) {
                    it.isCheck = false
                    i++
                } else {
                    bigFile.remove(it)
                }
            }
        }
    }


    /**
     * Adds each big file the scan reports.
     */
    override fun onNextFile(type: FileType, fileBean: FileBean) {
        // Dialog and adapter changes are posted to the UI thread; the first report of any type
        // closes the loading dialog.
        runOnUiThread {
            if (loadingDialog.isShowing)
                loadingDialog.dismiss()
            if (type == FileType.bigFile)
                adapter?.addItem(fileBean as AllFileBean)
        }
    }

    override fun onComplete() {
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
        // The default index 0 puts the largest files first.
        sortList()
    }

    private fun sortList(spinnerIndex: Int = 0) {
        bigFile.let {
            if (it.size > 1) {
                // Index 0 sorts by negated size, so sizes 5, 9, 2 become 9, 5, 2; any other index
                // sorts ascending, giving 2, 5, 9. Lists of zero or one entry are left as they are
                // but still pushed to the adapter.
                it.sortBy { bean -> if (spinnerIndex == 0) -bean.fileSize else bean.fileSize }
            }
            adapter?.setData(bigFile)
        }
    }

    override fun onCheckItem(t: AllFileBean, isCheck: Boolean) {
        super.onCheckItem(t, isCheck)
        // Keeps deleteStack in step with each row's tick and refreshes the count in the bar.
        if (isCheck) pushStack(t)
        else removeStack(t)
    }

    override fun onMyClick(view: View, t: AllFileBean) {
        super.onMyClick(view, t)
        toAppOpenFile(this, File(t.absolutePath))
    }

    private fun pushStack(fileBean: AllFileBean) {
        deleteStack.add(fileBean)
        updateView()
    }

    private fun removeStack(fileBean: AllFileBean) {
        deleteStack.remove(fileBean)
        updateView()
    }

    private fun updateView() {
        // The bar's visibility is written only when it differs. With entries ticked, the clean
        // button shows their count; otherwise the bar is hidden.
        if (deleteStack.size > 0) {
            if (findViewById<LinearLayout>(R.id.bottomButton).visibility != View.VISIBLE)
                findViewById<LinearLayout>(R.id.bottomButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.clean).text =
                String.format(resources.getString(R.string.cleanFielTip), deleteStack.size.toString())
        } else if (findViewById<LinearLayout>(R.id.bottomButton).visibility != View.GONE)
            findViewById<LinearLayout>(R.id.bottomButton).visibility = View.GONE
    }
}
