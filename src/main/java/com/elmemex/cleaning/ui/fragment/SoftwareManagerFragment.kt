/*
 * Lists either installed apps or APK files in one fragment, picked by the SOFTWARE_KEY argument
 * (APP or APK). In APP mode rows arrive through onNext from the presenter's loadData; in APK mode
 * rows come from the shared apkList and from FileManager callbacks, split into an installed and a
 * not-installed group, each under a TitleBean_Group header. Checking a row adds it to
 * unInstallStack or deleteStack; that set drives the bottom panel, and the clean button then
 * uninstalls apps one at a time or deletes the APK files. The FileManager callback is registered
 * in onViewCreated and removed in onDestroyView. Each change to list is followed by an adapter
 * notify call.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.SoftwareAdapter
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.file.FileType
import com.elmemex.cleaning.file.NextFileCallback
import com.elmemex.cleaning.presenter.SoftwareManagerFragP
import com.elmemex.cleaning.utils.isInstallApp
import com.elmemex.cleaning.utils.toAppOpenFile
import com.elmemex.cleaning.utils.toUninstall
import com.elmemex.cleaning.view.spinner.MySpinner
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.frag_software_clean.*
import java.io.File

class SoftwareManagerFragment : BaseMvpFragment<SoftwareManagerFragment, SoftwareManagerFragP?>(),
	ItemOnClick<Any>, NextFileCallback {
	/**
	 * Returned by the presenter's loadData in APP mode and disposed in onDestroy.
	 */
	private var disposable: Disposable? = null
	/**
	 * Built on the first click of the order view and reused on later clicks.
	 */
	private var spinner: MySpinner? = null
	/**
	 * Menu labels below Android O in APP mode; its size (2) also bounds the accepted positions for
	 * both menus.
	 */
	private val spinnerData by lazy { listOf(R.string.appSize,R.string.useStorage).map { resources.getString(it) } }
	private val sizeSpinnerData by lazy { listOf(R.string.sizeUnOrder, R.string.sizeOrder).map { resources.getString(it) } }

	private var adapter: SoftwareAdapter? = null
	/**
	 * Mixed rows: TitleBean_Group headers and AppBean items. In APK mode the layout is [installed
	 * title, installed items..., not-installed title, not-installed items...].
	 */
	private var list = arrayListOf<Any>()

	/**
	 * 这个标题用来分组软件
	 */
	private val titleBeanInstall = TitleBean_Group().apply {
		// The id is the group value passed back to onGroupTitleCheck.
		id = INSTALL
		title = BaseConstant.application.getString(R.string.alreadyInstalled)
	}
	private val titleBeanUnInstall = TitleBean_Group().apply {
		id = UN_INSTALL
		title = BaseConstant.application.getString(R.string.NotInstalled)
	}

	//是否在前台，卸载弹窗返回后在onResume中置为true，卸载线程据此逐个发起卸载
	@Volatile private var isForeground: Boolean = false

	companion object {
		const val SOFTWARE_KEY="software_key"
		private const val INSTALL = 1
		private const val UN_INSTALL = -1
		const val APP = 0
		const val APK = 1

		/**
		 * Shared by every instance of the fragment. addData only stores FileType.apk entries;
		 * other types are ignored.
		 */
		val apkList =ArrayList<AppBean>()
		fun addData(type: FileType, file: AppBean){
			when(type){
				FileType.apk->{
					apkList.add(file)
				}
			}
		}
	}

	//当前正在卸载的应用
	@Volatile private var runUnInstallApp: AppBean? = null

	/**
	 * getInt returns 0 when the key is missing, so a missing key means APP mode; null arguments
	 * leave flag null and neither mode's setup runs.
	 */
	private var flag:Int?=null

	override fun getLayoutId(): Int {
		return R.layout.frag_software_clean
	}

	override fun createPresenter(): SoftwareManagerFragP? {
		return SoftwareManagerFragP()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		flag= arguments?.getInt(SOFTWARE_KEY)

		loadingDialog?.setTitleText("加载中...")

		when(flag){
			APP->{
				disposable = mPresenter?.loadData()
			}
			APK->{
				// If the scan has finished, the list is built at once from apkList; otherwise the
				// loading dialog stays up until the FileManager callbacks supply rows.
				if(FileManager.isComplete()){
                    //不优先，直接全显示
                    var i = 0
                    // i is not advanced after a removal, because the next element shifts into slot
                    // i. This drops entries whose file no longer exists.
                    while (apkList.size > i) {
                        val value = apkList[i]
                        if (!File(value.absolutePath).exists()) {
                            apkList.remove(value)
                            continue
                        }
                        i++
                    }

					// Installed entries go in at index 1, right under their title, so they come
					// out in reverse order: installed [A, B] gives [title, B, A]. Not-installed
					// entries are appended in order. Each title's itemCount is set once, when the
					// title is first added.
					for(file in apkList.toList()){
						if(file.isInstall){
							if (!list.contains(titleBeanInstall)){
								titleBeanInstall.itemCount=apkList.count { it.isInstall }
								list.add(0,titleBeanInstall)
							}
							list.add(1,file)
						} else {
							if (!list.contains(titleBeanUnInstall)){
								titleBeanUnInstall.itemCount=apkList.count { !it.isInstall }
								list.add(titleBeanUnInstall)
							}
							list.add(file)
						}
					}
				}else{
					loadingDialog?.show()
				}
			}
		}
		recyclerView?.layoutManager = LinearLayoutManager(context)
		// context!! requires the fragment to be attached at this point.
		adapter = SoftwareAdapter(context!!, list).apply {
			setItemOnClick(this@SoftwareManagerFragment)
		}
		recyclerView?.adapter = adapter

		//切换至其它页面时，记得remove callback
		FileManager.addCallBack(this@SoftwareManagerFragment)
		initClick()
	}

	private fun initClick() {
		when(flag){
			APP->{
				// There is no select-all in APP mode.
				allChoose.visibility=View.GONE
				allChooseText.visibility=View.GONE

				order.setOnClickListener {
					if (spinner==null && it is TextView){
						spinner=if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							MySpinner(context,it,sizeSpinnerData)
						}else{
							MySpinner(context,it,spinnerData)
						}
						spinner?.setOnMyClickItem {position->
							if (position<spinnerData.size && position>=0){
								// From O on, the menu lists sizeSpinnerData: 0 sorts by size
								// descending and 1 by size ascending. Below O, the position is the
								// orderCode: 0 for app size, 1 for storage used.
								when(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
									true->{
										when (position) {
											0 -> order(0)
											// isOrder true flips the sign in order, giving
											// ascending size.
											1 -> order(0,true)
										}
									}
									else->order(position)
								}
							}
						}
					}
					spinner?.showPopupWindow()
				}
			}
			APK->{
				// Toggles the view's selected state, then calls allChoose with who = 0, which sets
				// every row and both titles to that state.
				allChoose.setOnClickListener {view->
					view.isSelected=!view.isSelected
					allChoose(isCheck = view.isSelected)
				}

				order.setOnClickListener{
					if (spinner==null && it is TextView){
						spinner=MySpinner(context,it,sizeSpinnerData)
						spinner?.setOnMyClickItem {position->
							if (position<spinnerData.size && position>=0){
								//分别对已安装的和未安装的软件排序
								val installedList = list.filter {
									it is AppBean && it.isInstall
								} as ArrayList<Any>
								//已安装排序
								installedList.sortBy {
									(it as? AppBean)?.fileSize?.times(if (position==0)-1 else 1) ?: Long.MIN_VALUE
								}
								val unInstalledList = list.filter {
									it is AppBean && !it.isInstall
								} as ArrayList<Any>
								//未安装排序
								unInstalledList.sortBy {
									(it as? AppBean)?.fileSize?.times(if (position==0)-1 else 1) ?: Long.MIN_VALUE
								}
								// Rebuilds the list from the sorted groups. A title is re-added
								// only when its group is non-empty, and it keeps its itemCount and
								// check state.
								list.clear()
								if (installedList.isNotEmpty()) {
									list.add(titleBeanInstall)
									list.addAll(installedList)
								}
								if (unInstalledList.isNotEmpty()) {
									list.add(titleBeanUnInstall)
									list.addAll(unInstalledList)
								}
								adapter?.notifyDataSetChanged()
							}
						}
					}
					spinner?.showPopupWindow()
				}
			}
		}
		buttonClean.setOnClickListener {
			// Kept off the UI thread: unInstall waits for the user between dialogs. deleteFile
			// changes the adapter's list, so it runs on the UI thread.
			Thread {
				when(flag){
					APP->{
						unInstall()
					}
					APK ->{
						activity?.runOnUiThread {
							deleteFile()
							adapter?.notifyDataSetChanged()
						}
					}
				}
			}.start()
		}
	}

	/**
	 * 返回界面时  根据软件的安装包名  在界面上 也就是数组  删除软件
	 */
	override fun onResume() {
		super.onResume()
		// Lets the uninstall thread launch the next uninstall after the system dialog returns.
		isForeground = true
		// The pending app's row is removed if its package is no longer installed; otherwise a
		// failure toast is shown. Clearing runUnInstallApp frees the uninstall loop either way.
		if (runUnInstallApp != null){
			val packageName=runUnInstallApp?.packageName?:""
			val isInstall=isInstallApp(packageName,context!!)
			if (!isInstall){
				list.remove(runUnInstallApp!!)
				adapter?.notifyDataSetChanged()
			}else{
				Toast.makeText(context, R.string.uninstallFail,Toast.LENGTH_SHORT).show()
			}
			runUnInstallApp = null
		}
	}

	/**
	 * 排序
	 */
	private fun order(orderCode:Int,isOrder:Boolean=false) {
		// Only APP mode sorts here; APK mode sorts in its own menu handler.
		if (flag != APP) return

        // Sorts only when there are no header rows. For orderCode 0 with sizes 10 and 30, the keys
        // are -10 and -30, giving 30, 10 (descending); isOrder true gives 10, 30. orderCode 1
        // sorts by otherSize, with null treated as 0.
        if (list.all { it is AppBean }) {
            list.sortBy {
                when {
                    orderCode == 0 && it is AppBean -> -it.fileSize * (if (isOrder) -1 else 1)
                    orderCode == 1 && it is AppBean -> -(it.otherSize ?: 0L) * (if (isOrder) -1 else 1)
                    else -> if (isOrder) Long.MIN_VALUE else Long.MAX_VALUE
                }
            }
        }
        adapter?.notifyDataSetChanged()
	}

	override fun onMyClick(view: View, appBean: Any) {
		if (appBean is AppBean) {
			when (flag) {
				APP -> {
					val packageName = appBean.packageName
					// Cuts the name at the first ':' and stores the result back into the bean,
					// e.g. "a.b:c" becomes "a.b".
					if (packageName != null && packageName.contains(":")) {
						appBean.packageName = appBean.packageName?.substringBefore(":")
					}
					if (!appBean.packageName.isNullOrEmpty()) {
						toAppManage(appBean.packageName!!)
					}
				}
				APK -> {
					// APK rows open the file itself instead of the settings page.
					toAppOpenFile(this,File(appBean.absolutePath))
				}
			}
		}
	}

	override fun onCheckItem(t: Any, isCheck: Boolean) {
		super.onCheckItem(t, isCheck)
		if (t is AppBean){
			// The selection set and the panel are updated first. The group title is then checked
			// against how many rows in that group share the new state.
			setUnInstallOrDeleteStack(t, isCheck)
			setUnInstallOrDeleteVisible()
			if (t.isInstall){
				//已安装分组下状态相同的数量
				val itemCount = list.count { it is AppBean && it.isInstall && it.isCheck==isCheck }

				//全部相同时，同步该分组标题
				if (itemCount == titleBeanInstall.itemCount){
					titleBeanInstall.isCheck = isCheck
					adapter?.notifyDataSetChanged()
				}
			}else{

				//未安装分组下状态相同的数量
				val itemCount = list.count { it is AppBean && !it.isInstall && it.isCheck==isCheck }

				//全部相同时，同步该分组标题
				if (itemCount == titleBeanUnInstall.itemCount){
					titleBeanUnInstall.isCheck = isCheck
					adapter?.notifyDataSetChanged()
				}
			}
		}
	}

	override fun onGroupTitleCheck(group: Int, isCheck: Boolean) {
		// Maps a header's group id to a select-all limited to that group.
		when(group){
			UN_INSTALL->{
				allChoose(UN_INSTALL,isCheck)
			}
			INSTALL ->{
				allChoose(INSTALL,isCheck)
			}
		}
	}

	/**
	 * 全选
	 */
	private fun allChoose(who:Int = 0,isCheck:Boolean){
		// who 0 covers every row, both titles included. INSTALL and UN_INSTALL change only that
		// group's item rows and leave the title's isCheck as it is. Each change is notified at the
		// row's indexOf position.
		when(who){
			0->{
				list.forEach {
					when(it){
						is AppBean->{
							it.isCheck = isCheck
							setUnInstallOrDeleteStack(it, isCheck)
							setUnInstallOrDeleteVisible()
							adapter?.notifyItemChanged(list.indexOf(it))
						}
						is TitleBean_Group->{
							it.isCheck = isCheck
							adapter?.notifyItemChanged(list.indexOf(it))
						}
					}
				}
			}
			INSTALL->{
				list.forEach {
					if (it is AppBean) {
						if (it.isInstall) {
							it.isCheck = isCheck
							setUnInstallOrDeleteStack(it, isCheck)
							setUnInstallOrDeleteVisible()
							adapter?.notifyItemChanged(list.indexOf(it))
						}
					}
				}
			}
			UN_INSTALL->{
				list.forEach {
					if (it is AppBean){
						if (!it.isInstall){
							it.isCheck = isCheck
							setUnInstallOrDeleteStack(it, isCheck)
							setUnInstallOrDeleteVisible()
							adapter?.notifyItemChanged(list.indexOf(it))
						}
					}
				}
			}
		}
	}

	private fun setUnInstallOrDeleteStack(appBean: AppBean, isAdd:Boolean){
		// APP rows go to unInstallStack and APK rows to deleteStack. Both are hash sets, so adding
		// a row twice keeps one entry.
		when (flag) {
			APP -> {
				if (isAdd) unInstallStack.add(appBean) else unInstallStack.remove(appBean)
			}
			APK -> {
				if (isAdd) deleteStack.add(appBean) else deleteStack.remove(appBean)
			}
		}
	}

	/**
	 * 底部删除软件或者删除文件面板的显示
	 */
	private fun setUnInstallOrDeleteVisible(){
		when(flag){
			APP->{
				// The panel is hidden while the set is empty; the button text shows the set's
				// size.
				relative.visibility=if (unInstallStack.isEmpty())View.GONE else View.VISIBLE
				buttonClean.text=String.format(resources.getString(R.string.uninstallCount),unInstallStack.size.toString())
			}
			APK->{
				relative.visibility=if (deleteStack.isEmpty())View.GONE else View.VISIBLE
				buttonClean.text=String.format(resources.getString(R.string.deleteCount),deleteStack.size.toString())
			}
		}
	}

	private fun toAppManage(appId:String){
		val intent=Intent()
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		// From Gingerbread on, the app-details settings screen is opened with a "package" URI;
		// before that, the settings class is named explicitly and the package is passed as an
		// extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
			intent.data = Uri.fromParts("package", appId, null)
		} else {
			intent.action = Intent.ACTION_VIEW
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", appId)
		}
		startActivity(intent)
	}

	/**
	 * 待卸载的应用
	 */
	private val unInstallStack by lazy {
		hashSetOf<AppBean>()
	}

	/**
	 * 对保存在unInstallStack中的应用逐个进行卸载
	 */
	private fun unInstall(){

        // Runs on the clean button's background thread and loops until the set is empty. Each pass
        // can start an uninstall only while the fragment is in the foreground and no uninstall is
        // pending. After launching one, it clears isForeground, so the next uninstall waits for
        // onResume.
        var bean: AppBean?

        while(unInstallStack.isNotEmpty()){
            if (isForeground && runUnInstallApp == null){
                // 目的：尽可能不闪退
                bean = try {
                    unInstallStack.first()
                } catch (e: Exception) {
                    null
                } ?: continue
                unInstallStack.remove(bean)
                runUnInstallApp = bean
                val packageName = bean.packageName
                // If context or package is null, the bean has still been taken from the set and
                // marked pending; onResume then checks an empty package name.
                if (context != null && packageName != null) {
                    toUninstall(context!!,packageName)
                    bean.isCheck=false
                }
                isForeground=false
                Thread.sleep(10)
            }
		}

		// Once the set is drained, the list and panel are refreshed on the UI thread.
		activity?.runOnUiThread {
			adapter?.notifyDataSetChanged()
			setUnInstallOrDeleteVisible()
		}
	}

	private fun deleteFile(){
        // Called on the UI thread. A file that fails to delete is dropped from the set but keeps
        // its row.
        while (deleteStack.isNotEmpty()){

            val bean = deleteStack.first()
            deleteStack.remove(bean)

            val deleted = File(bean.absolutePath).delete()
            if (deleted) {
                var index = -1
                list.forEachIndexed { i, any ->
                    if (any==bean) index = i
                }
                // After the removal, index points to the row above the deleted one (or -1).
                index = if (list.remove(bean)) index - 1 else index
                if (index >= 0) {
                    // If that row and the row below it are both headers, the upper group is now
                    // empty and its title is removed. Example: deleting A from [IT, A, UT, B]
                    // leaves [IT, UT, B], so IT goes, giving [UT, B]. If the deleted row was the
                    // last one, a header directly above it is removed: deleting B from [IT, A, UT,
                    // B] drops UT.
                    if (list.size > (index + 1)) {
                        // 从上往下，判断两个
                        val obj = list[index]
                        if (obj is AppBean) continue
                        val objParent = list[index+1]
                        if (objParent is AppBean) continue
                        list.remove(obj)
                    } else if (list[index] !is AppBean) list.removeAt(index)
                }
            }
        }

		// deleteFile is already called on the UI thread, where runOnUiThread runs the block at
		// once.
		activity?.runOnUiThread {
			setUnInstallOrDeleteVisible()
		}
	}

	/**
	 * 待删除的apk文件
	 */
	private val deleteStack by lazy {
		hashSetOf<AppBean>()
	}

	/**
	 * 查找文件结束出弹窗
	 */
	fun onComplete_(){
		// Returns early when the fragment is not added or has no activity or context. It dismisses
		// the loading dialog and gives a new FrameLayout container to both the adapter and the
		// AdController before showing it.
		if (!isAdded)return
		loadingDialog?.dismiss()

        if (activity == null) return
        val builder = AdController.Builder(
            activity!!,
            "wx_qq_shortvideo_package_picture_page"
        )
        if (context == null) return
        val containerView = FrameLayout(context!!)
        adapter?.setAdView(containerView)
        val adController = builder.setContainer(containerView).create()
        adController.show()
	}

	override fun onNextFile(type: FileType, fileBean: FileBean) {
		// Only APK files matter, and only in APK mode. The UI work is posted to the UI thread.
		if (type!= FileType.apk)return
		if (flag==null || flag!=APK)return

		if (fileBean is AppBean){

			activity?.runOnUiThread {
				if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
				// Installed APKs are checked by default and inserted right under their title. The
				// installed itemCount is only incremented when that title is first added;
				// onComplete later recounts it from apkList.
				if (fileBean.isInstall){
					fileBean.isCheck = true
					if (!list.contains(titleBeanInstall)){
						titleBeanInstall.itemCount++
						list.add(0,titleBeanInstall)
					}
					// The contains checks prevent duplicate rows when onViewCreated and a callback
					// both deliver the same bean.
					if (!list.contains(fileBean)) {
						list.add(1, fileBean)
						adapter?.notifyItemInserted(1)
					}
					adapter?.notifyItemChanged(list.indexOf(titleBeanInstall))
				}else{
					// The not-installed count is taken from apkList on every call, not counted
					// here.
					titleBeanUnInstall.itemCount=apkList.count { !it.isInstall }
					if (!list.contains(titleBeanUnInstall)){
						list.add(titleBeanUnInstall)
					}
					if (!list.contains(fileBean)){
						list.add(fileBean)
						adapter?.notifyItemInserted(list.size-1)
					}
					adapter?.notifyItemChanged(list.indexOf(titleBeanUnInstall))
				}
            }
		}
	}

	override fun onNextFiles(type: FileType, fileBeans: List<FileBean>) {
		if (type != FileType.apk || !isAdded)return
		if (flag==null || flag!=APK)return
		// The copy is taken before posting, so the loop on the UI thread works on a fixed
		// snapshot.
		val files = fileBeans.toList()
		activity?.runOnUiThread {
			if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
			files.forEach {f->
				if (f is AppBean){
					if (f.isInstall){
						f.isCheck = true
						if (!list.contains(titleBeanInstall)){
							titleBeanInstall.itemCount++
							list.add(0,titleBeanInstall)
						}
						if (!list.contains(f)) {
							list.add(1, f)
							adapter?.notifyItemInserted(1)
						}
						adapter?.notifyItemChanged(list.indexOf(titleBeanInstall))
					}else{
						titleBeanUnInstall.itemCount=apkList.count { !it.isInstall }
						if (!list.contains(titleBeanUnInstall)){
							list.add(titleBeanUnInstall)
						}
						if (!list.contains(f)){
							list.add(f)
							adapter?.notifyItemInserted(list.size-1)
						}
						adapter?.notifyItemChanged(list.indexOf(titleBeanUnInstall))
					}
				}
			}
        }
	}

	override fun onComplete() {
		if (flag!=APK)return
		if (isAdded)loadingDialog?.dismiss()
		// Recounts both groups from apkList. It marks the installed title checked, then checks
		// every installed row, which also adds those rows to deleteStack.
		titleBeanInstall.itemCount=apkList.count { it.isInstall }
		titleBeanInstall.isCheck=true
		titleBeanUnInstall.itemCount=apkList.count { !it.isInstall }

		adapter?.notifyItemChanged(list.indexOf(titleBeanUnInstall))
		adapter?.notifyItemChanged(list.indexOf(titleBeanInstall))
		allChoose(INSTALL,true)
	}

	/**
	 * 添加应用
	 */
	fun onNext(appBean: AppBean){
		if (!isAdded)return
		// Only APP mode appends rows here. The first bean with isApp true dismisses the loading
		// dialog.
		if (flag != APK) {
			if (appBean.isApp==true) {
				loadingDialog?.dismiss()
			}
			list.add(appBean)
			adapter?.notifyItemInserted(list.size-1)
		}
	}

	fun upUI(){
		// Skips the refresh once the fragment is detached.
		if (!isAdded)return
		adapter?.notifyDataSetChanged()
	}

	override fun onDestroyView() {
		super.onDestroyView()
        // Removes the callback registered in onViewCreated.
        FileManager.removeCallBack(this)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Disposes the presenter's load unless it is already disposed.
		if (disposable?.isDisposed != true) {
			disposable?.dispose()
		}
	}

}
