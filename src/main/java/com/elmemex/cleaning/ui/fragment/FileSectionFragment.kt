/*
 * Keeps three collections in step: the adapter's month sections (what is listed), shown (what has
 * been added) and stack (what is checked). Producers call addFiles on the main thread, before or
 * after the view is made, and call setComplete when done. The check listeners and the all-choose
 * button change stack. The delete button hands a copy of stack to a background thread, whose
 * result prunes all three on the main thread and is then passed to onDeleted.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.PhotoAndFileAdapter_
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.PreviewActivity
import com.elmemex.cleaning.utils.toAppOpenFile
import com.elmemex.cleaning.utils.toAppOpenImg
import com.elmemex.cleaning.utils.toAppOpenVideo
import java.io.File

/**
 * Files given through addFiles, in sections by month (newest first), as a list or, with
 * PICTURE_KEY, a thumbnail grid. Files can be checked one by one, by month or all at once and
 * deleted. A tap opens the file in another app or, with PREVIEW_KEY, in PreviewActivity.
 * Used by MusicActivity, PhotoActivity and DocFragment.
 */
open class FileSectionFragment : BaseFragment2(),
    BaseSectionAdapter.ItemSelectListener<TitleBean_Group, AllFileBean>,
    BaseSectionAdapter.AllChooserListener {

    /**
     * Boolean arguments read by initView (grid) and onClickSubItem (preview); a missing key counts
     * as false.
     */
    companion object {
        const val PICTURE_KEY = "picture_key"
        const val PREVIEW_KEY = "preview_key"
    }

    /**
     * Null until initView runs; addFiles uses that to decide whether to queue files into pending.
     */
    private var adapter: PhotoAndFileAdapter_? = null

    /** Files given before the view existed. */
    private val pending = ArrayList<AllFileBean>()

    /** Every file added so far, so a file given twice is listed once. */
    private val shown = HashSet<AllFileBean>()
    /**
     * The checked files, which the delete button works on; upText shows its size on the button and
     * hides the button while it is empty.
     */
    private val stack = HashSet<AllFileBean>()
    /**
     * Set by setComplete; picks the empty-list text, either the scanning message or the no-file
     * one.
     */
    private var complete = false
    /**
     * True while a delete thread runs, so a second tap only shows a toast instead of starting
     * another delete.
     */
    private var isDeleting = false

    /** Told which files were deleted, on the main thread. */
    var onDeleted: ((List<AllFileBean>) -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.frag_file_section_cleanui

    override fun initView() {
        val isPicture = arguments?.getBoolean(PICTURE_KEY) ?: false
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fileRecyclerView)
        val adapter = PhotoAndFileAdapter_(emptyList(), isPicture = isPicture)
        adapter.listener = this
        adapter.allChooserListener = this
        if (isPicture) {
            recyclerView.layoutManager = GridLayoutManager(context, 4)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
        recyclerView.adapter = adapter
        this.adapter = adapter
        // Replays files given before the view existed, now that adapter is set, so they go into
        // sections instead of back into pending.
        val waiting = pending.toList()
        pending.clear()
        addFiles(waiting)
    }

    override fun initListener() {
        // Sets every section and file to the button's new state and adds them all to stack or
        // removes them, so stack is kept here alongside the check flags.
        requireView().findViewById<ImageView>(R.id.fileAllChoose).setOnClickListener { view ->
            view.isSelected = !view.isSelected
            val isSelect = view.isSelected
            val data = adapter?.data ?: return@setOnClickListener
            for (section in data) {
                section.groupData?.isCheck = isSelect
                for (file in section.itemData) file.isCheck = isSelect
                if (isSelect) stack.addAll(section.itemData) else stack.removeAll(section.itemData)
            }
            adapter?.notifyDataSetChanged()
            upText()
        }
        requireView().findViewById<Button>(R.id.fileClean).setOnClickListener {
            if (isDeleting) {
                Toast.makeText(context, R.string.runDelete, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A snapshot, so checks changed while the dialog is open do not change what gets
            // deleted.
            val chosen = stack.toList()
            if (chosen.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(getString(R.string.askDelete), chosen.size.toString()))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ -> delete(chosen) }
                .show()
        }
    }

    private fun delete(chosen: List<AllFileBean>) {
        isDeleting = true
        Thread {
            val deleted = chosen.filter { file ->
                val f = FileR(file.absolutePath)
                // A file counts as deleted when delete succeeds or it no longer exists, so one
                // already gone is still taken off the list.
                f.delete() || !f.exists()
            }
            activity?.runOnUiThread {
                isDeleting = false
                // Every chosen file leaves stack, but only deleted ones leave shown, the same ones
                // that leave the sections, so adding a failed file again is still ignored as a
                // duplicate.
                stack.removeAll(chosen)
                shown.removeAll(deleted)
                val adapter = adapter
                if (adapter != null) {
                    // Sections emptied by the removal are dropped, so no month header is left with
                    // no files.
                    val sections = adapter.data.toList()
                    for (section in sections) section.removeAllItem(deleted)
                    adapter.setData(sections.filter { it.itemData.isNotEmpty() })
                    // What failed to delete stays listed but unchecked.
                    for (section in adapter.data) {
                        section.groupData?.isCheck = false
                        for (file in section.itemData) file.isCheck = false
                    }
                    adapter.notifyDataSetChanged()
                }
                // Skipped once the fragment is detached, since these steps look up its views.
                if (isAdded) {
                    requireView().findViewById<ImageView>(R.id.fileAllChoose).isSelected = false
                    upText()
                    upEmpty()
                }
                // Runs whether or not the fragment is still attached, with only the files that
                // really went; DocFragment uses it to lower its size total.
                onDeleted?.invoke(deleted)
            }
        }.start()
    }

    /**
     * Adds files to their month sections; call on the main thread. Files given before the view
     * exists are kept until it does.
     */
    fun addFiles(files: List<AllFileBean>) {
        val adapter = adapter
        if (adapter == null) {
            pending.addAll(files)
            return
        }
        for (file in files) {
            // A file already in shown, by AllFileBean's equality, is skipped, so repeated batches
            // do not duplicate rows.
            if (!shown.add(file)) continue
            // Larger ids are newer months; the adapter keeps sections in descending id order.
            val id = file.year * 12 + file.month
            // Sections are found by id, so each month gets one section. For a year Y, month 11
            // gives Y*12+11 and month 0 of Y+1 gives Y*12+12, so months stay in order across
            // years.
            var section = adapter.data.find { it.id == id }
            if (section == null) {
                section = SectionData<TitleBean_Group, AllFileBean>().apply {
                    groupData = TitleBean_Group().apply {
                        // month is zero-based here, so month 0 is titled 1月.
                        title = "${file.year}年${file.month + 1}月"
                    }
                    this.id = id
                }
                adapter.addHeaderItem(section)
            }
            adapter.addSubItem(section, file)
        }
        upEmpty()
    }

    /** No more files will come: an empty list now says so instead of "scanning". */
    fun setComplete() {
        complete = true
        upEmpty()
    }

    private fun upEmpty() {
        // Returns early when there is no view, so setComplete can run before the view exists;
        // complete is kept and used by the next upEmpty.
        if (!isAdded || view == null) return
        val empty = requireView().findViewById<TextView>(R.id.fileEmpty)
        // A null adapter counts as empty too.
        if (adapter?.data.isNullOrEmpty()) {
            empty.visibility = View.VISIBLE
            empty.setText(if (complete) R.string.cleanui_no_file else R.string.runScan)
        } else {
            empty.visibility = View.GONE
        }
    }

    private fun upText() {
        val clean = requireView().findViewById<Button>(R.id.fileClean)
        if (stack.isEmpty()) {
            clean.visibility = View.GONE
        } else {
            clean.visibility = View.VISIBLE
            // The count fills the placeholder in cleanFielTip.
            clean.text = getString(R.string.cleanFielTip).format(stack.size.toString())
        }
    }

    override fun onChooserChange(isAllSelector: Boolean) {
        // Keeps the all-choose button in step when the adapter reports whether every item is
        // checked.
        requireView().findViewById<ImageView>(R.id.fileAllChoose).isSelected = isAllSelector
    }

    override fun onSelectHeader(isSelect: Boolean, treeData: SectionData<TitleBean_Group, AllFileBean>) {
        // A header check applies to all of that section's files at once.
        if (isSelect) stack.addAll(treeData.itemData) else stack.removeAll(treeData.itemData)
        upText()
    }

    override fun onSelectSubItem(
        isSelect: Boolean,
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        if (isSelect) stack.add(subItem) else stack.remove(subItem)
        upText()
    }

    /**
     * Three ways to open a file. With PREVIEW_KEY, PreviewActivity gets a URI string and a type.
     * Otherwise a document file with a uri opens as picture, video or other. Any other file opens
     * from its path through toAppOpenFile.
     */
    override fun onClickSubItem(treeData: SectionData<TitleBean_Group, AllFileBean>, subItem: AllFileBean) {
        val context = context ?: return
        val subUri = subItem.uri
        if (arguments?.getBoolean(PREVIEW_KEY) == true) {
            // A document file uses its own uri; any other goes through this app's FileProvider,
            // whose authority is packageName plus ".fileprovider".
            val uri = if (subUri != null && subItem.isDocumentFile) {
                subUri
            } else {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(subItem.absolutePath))
            }
            val intent = Intent(context, PreviewActivity::class.java)
            intent.putExtra(PreviewActivity.FILE_URI_KEY, uri.toString())
            // Anything that is not a video is sent as an image.
            intent.putExtra(
                PreviewActivity.WORK_TYPE_KEY,
                if (subItem.isVideo) PreviewActivity.WORK_TYPE_VIDEO else PreviewActivity.WORK_TYPE_IMG
            )
            startActivity(intent)
        } else if (subUri != null && subItem.isDocumentFile) {
            when {
                subItem.isPicture -> context.toAppOpenImg(subUri)
                subItem.isVideo -> context.toAppOpenVideo(subUri)
                else -> context.toAppOpenFile(subUri)
            }
        } else {
            toAppOpenFile(File(subItem.absolutePath))
        }
    }
}
