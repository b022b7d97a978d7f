/*
 * Shows the files found under the given paths, grouped by month, as a list or a four-column grid,
 * and lets the user select files and delete them. initView reads the arguments, builds the adapter
 * and starts the request through the presenter. onNext adds each batch of AllFileBean to its month
 * group, and onComplete sorts the groups by id. The adapter's selection callbacks keep the shared
 * set stack in step with the check boxes, and stack drives the button text and the delete prompt.
 * Deleting runs on a worker thread, then posts back to the main thread to prune the groups and
 * refresh the adapter.
 */
package com.elmemex.cleaning.ui.fragment

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.PhotoAndFileAdapter_
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.presenter.ScanP
import com.elmemex.cleaning.utils.toAppOpenFile
import com.elmemex.cleaning.utils.toAppOpenImg
import com.elmemex.cleaning.utils.toAppOpenVideo
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.frag_qq_and_we_file_clean.*
import java.io.File

class QQAndWeFileFragment : BaseMvpFragment<QQAndWeFileFragment,ScanP>()
    ,BaseSectionAdapter.ItemSelectListener<TitleBean_Group,AllFileBean>,
    BaseSectionAdapter.AllChooserListener{

    companion object{
        const val PATH_KEY = "path"
        /**
         * The argument under this key picks the layout: STLY_L gives a linear list, and any other
         * value gives a four-column grid with isPicture set on the adapter.
         */
        const val STLY_KEY = "stly"
        const val STLY_L = 0
        const val STLY_G = 1
    }

    private var adapter:PhotoAndFileAdapter_? = null
    private var disposable: Disposable? = null
    private var path:ArrayList<String>? = null
    /**
     * Holds the files now selected. Because it is a set, selecting a header and then items of the
     * same group counts each file once.
     */
    private var stack = HashSet<AllFileBean>()
    private var stly:Int = 0

    override fun createPresenter(): ScanP = ScanP.single

    override fun getLayoutId(): Int = R.layout.frag_qq_and_we_file_clean

    override fun initView() {
        super.initView()
        path = arguments?.getStringArrayList(PATH_KEY)
        // A missing argument falls back to 0, which is STLY_L.
        stly = arguments?.getInt(STLY_KEY) ?:0
        val lm = if (stly == STLY_L ){
            LinearLayoutManager(context)
        } else {
            GridLayoutManager(context, 4)
        }
        recyclerView.layoutManager = lm
        adapter = PhotoAndFileAdapter_(emptyList(),isPicture = stly != STLY_L)
        adapter?.listener = this
        adapter?.allChooserListener = this
        recyclerView.adapter = adapter
        initClick()
        loadingDialog?.setTitleText("加载中...")
        loadingDialog?.show()
        // Kept so that onDestroyView, or onNext once the fragment is detached, can cancel the
        // request.
        disposable = mPresenter.requestData(path)
    }

    private fun initClick() {
        clean.setOnClickListener {
            val removeGroup = adapter?.data?:return@setOnClickListener
            // Copies the groups and takes a snapshot of the selection, so the worker thread and
            // the posted pruning use fixed lists even if the selection changes during deletion.
            val sd = ArrayList(removeGroup)
            val chooseFile = stack.toList()
            val runnable = Runnable{
                for (file in chooseFile){
                    val frFile = FileR(file.absolutePath)
                    frFile.delete()
                }
                // File deletion runs off the main thread, and the adapter and view updates are
                // posted back to it.
                BaseConstant.mainHandler.post{
                    // drop groups that are left empty after removing the deleted items
                    var i =0
                    // i is increased before the body runs, so i-1 is the current index. After a
                    // removal, i-- keeps the next group at the same index. For sd=[A,B,C] where B
                    // empties: at i=2 index 1 is removed and i becomes 1, then the next pass
                    // raises i to 2 and reads C, now at index 1.
                    while (i < sd.size && ++i >=0){
                        val surData = sd[i-1]
                        val srcData = surData.itemData
                        surData.removeAllItem(chooseFile)
                        if (srcData.isEmpty()){
                            sd.removeAt(i-1)
                            i--
                        }
                    }
                    stack.removeAll(chooseFile)
                    upText()
                    dismissLoading()
                    adapter?.setData(sd)
                }
            }
            val thread = Thread(runnable)
            // Deletion is offered only while no loading dialog is showing, whether for the scan or
            // an earlier delete, and while the fragment is attached; otherwise a toast is shown.
            if (!loadingDialog.isShowing && isAdded){
                    AlertDialog.Builder(context!!).setTitle(R.string.deleteFile)
                        .setMessage(String.format(getString(R.string.askDelete),stack.size.toString()))
                        .setNegativeButton(R.string.no){ _, _ ->
                        }
                        .setPositiveButton(R.string.yes){ _, _ ->
                            loadingDialog.setCancelable(false)
                            loadingDialog.setTitleText("正在删除...")
                            loadingDialog.show()
                            try {
                                thread.start()
                            } catch (e: Exception) {
                            }
                        }.show()
            } else {
                Toast.makeText(context,R.string.runDelete,Toast.LENGTH_SHORT).show()
            }
        }
        allChoose.setOnClickListener {view->
            view.isSelected = !view.isSelected
            val isSelect = view.isSelected
            // Acts only when at least one group's check differs from the new state. With a null
            // adapter the comparison gives null, which is not false, so nothing happens.
            if (adapter?.data?.all { it.groupData?.isCheck == isSelect } == false){
                adapter?.data?.forEach {
                    it.groupData?.setCheck(isSelect)
                    // setCheck on the beans does not change stack, so onSelectHeader is called to
                    // add or remove the group's files.
                    onSelectHeader(isSelect,it)
                    it.itemData.forEach { treeBean->
                        treeBean.setCheck(isSelect)
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    fun onNext(fileBeans:List<AllFileBean>) {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        // If the fragment is no longer attached, the request is cancelled and the batch is
        // dropped.
        if (!isAdded) {
            mPresenter?.detachView()
            disposable?.dispose()
            return
        }
        for (file in fileBeans) {
            val list = adapter?.data ?: return
            // Files are grouped by file.group. The first file of a new group creates its header
            // from year and month, where month is shown plus one, so month 0 is labelled 1.
            var subData = list.find { it.id == file.group }
            if (subData == null){
                subData = SectionData<TitleBean_Group,AllFileBean>().apply {
                    groupData = TitleBean_Group().apply {
                        title = "${file.year}年${file.month + 1}月"
                    }
                    id = file.group
                    adapter?.addHeaderItem(this)
                }
            }
            adapter?.addSubItem(subData,file)
        }
    }

    fun onComplete(){
        // Groups are created in the order files arrive, so they are sorted by id once at the end.
        adapter?.setData(adapter?.data?.sortedBy { it.id }?:return)
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    private fun upText() {
        // The bottom bar is hidden while nothing is selected. Otherwise the clean button shows the
        // count.
        if (stack.isEmpty()) {
            bottomButton?.visibility = View.GONE
        } else {
            bottomButton?.visibility = View.VISIBLE
            clean.text = resources.getString(R.string.cleanFielTip).format(stack.size.toString())
        }
    }

    override fun onChooserChange(isAllSelector: Boolean) {
        // Mirrors the adapter's report of whether every item is selected.
        allChoose.isSelected = isAllSelector
    }

    override fun onSelectHeader(
        isSelect: Boolean,
        treeData: SectionData<TitleBean_Group, AllFileBean>
    ) {
        if (isSelect) {
            // A header toggle adds or removes every item of that group at once.
            stack.addAll(treeData.itemData)
        } else {
            stack.removeAll(treeData.itemData)
        }
        upText()
    }

    override fun onSelectSubItem(
        isSelect: Boolean,
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        if (isSelect) {
            stack.add(subItem)
        } else {
            stack.remove(subItem)
        }
        upText()
    }
    
    override fun onClickSubItem(
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        val subUri = subItem.uri
        // Document-file items with a uri are opened through the uri according to their kind. All
        // other items are opened as a File built from absolutePath.
        if (subUri != null && subItem.isDocumentFile) {
            if (subItem.isPicture) {
                requireContext().toAppOpenImg(subUri)
            } else if (subItem.isVideo) {
                requireContext().toAppOpenVideo(subUri)
            } else {
                requireContext().toAppOpenFile(subUri)
            }
        } else {
            toAppOpenFile(File(subItem.absolutePath))
        }
    }
}
