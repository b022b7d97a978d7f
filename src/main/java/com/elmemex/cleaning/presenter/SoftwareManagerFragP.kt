/*
 * Loads the installed non-system apps for SoftwareManagerFragment. loadData reads the
 * "software_key" argument; when it is 0, it walks the installed packages on the io scheduler and
 * emits one AppBean per app. The view gets each bean on the main thread through onNext. Completion
 * and errors both end in onComplete_. Below O, each bean's size is filled in later through
 * getPackageSizeInfo, called by reflection, and its callback posts upUI to the main thread, so
 * sizes can arrive after the bean was delivered.
 */
package com.elmemex.cleaning.presenter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class SoftwareManagerFragP : BasePresenter<SoftwareManagerFragment>() {
    /**
     * lazy resolves this once, on first use, and caches it. If the view is null at that moment, it
     * stays null for the presenter's lifetime, and context behaves the same way.
     */
    private val fragment : SoftwareManagerFragment? by lazy {
        mMvpView?.get()
    }
    private val context : Context? by lazy {
        fragment?.context
    }
    /**
     * The lookup runs on the first getApkSize call. If the method is missing, the exception is
     * caught in launchInstallApp and the bean is still emitted.
     */
    private val method: Method by lazy {
        PackageManager::class.java.getMethod("getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
    }
    internal val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun loadData(): Disposable {
        val context = this.mMvpView?.get()?.context
        // Bundle.getInt returns 0 for a missing key, so a fragment with no arguments still loads
        // the installed apps.
        val softwareKey: Int? = this.mMvpView?.get()?.arguments?.getInt("software_key")
        return Observable.create<AppBean> { emitter ->
            if (context != null && softwareKey != null) when (softwareKey) {
                0 -> launchInstallApp(emitter)
            }
            // onComplete runs for every key, so a key other than 0 yields an empty list that
            // completes normally.
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
            this.mMvpView?.get()?.onNext(data)
        }, { e ->
            Log.e("RxJava异常", "apk,app")
            // The error path also calls onComplete_, so the view leaves its loading state either
            // way.
            this.mMvpView?.get()?.onComplete_()
        }) {
            this.mMvpView?.get()?.onComplete_()
        }
    }

    private fun launchInstallApp(emitter: ObservableEmitter<AppBean>) {
        // With no context or package list, it returns without emitting, and loadData simply
        // completes.
        val packageManager = this.context?.packageManager ?: return
        val packageInfos = packageManager.getInstalledPackages(0) ?: return
        for (packageInfo in packageInfos) {
            //过滤掉系统应用
            if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue
            }
            val appBean = AppBean(File(packageInfo.applicationInfo.sourceDir))
            appBean.setApp(true)
            appBean.packageName = packageInfo.packageName
            this.context ?: break
            appBean.setLabel(packageInfo.applicationInfo.loadLabel(this.context!!.packageManager).toString())
            appBean.iconDrawable = packageInfo.applicationInfo.loadIcon(this.context?.packageManager)
            appBean.versionName = packageInfo.versionName
            try {
                // On O and later no size is requested, so the bean keeps whatever size AppBean
                // starts with.
                if (this.context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    getApkSize(this.context!!, appBean.packageName, appBean, this.fragment!!)
                }
            } catch (e: Exception) {
                Log.e("RxJava", "通过反射获取存储失败")
            }

            // The bean is emitted before the size callback fires; that callback later changes this
            // same object.
            emitter.onNext(appBean)
        }
    }

    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun getApkSize(context: Context, pkgName: String?, appBean: AppBean, fragment: SoftwareManagerFragment) {
        if (pkgName == null){
            return
        }


        // 调用getPackageSizeInfo获得应用大小信息
        this.method.invoke(context.packageManager, pkgName, object : IPackageStatsObserver.Stub() {
            override fun onGetStatsCompleted(pStats: PackageStats?, succeeded: Boolean) {
                if (succeeded && pStats != null) {
                    val codeSize = pStats.codeSize
                    val dataSize = pStats.dataSize
                    val cacheSize = pStats.cacheSize


                    // The stored value is the sum of code, data and cache sizes; for example, 10
                    // MB + 2 MB + 1 MB gives 13 MB.
                    appBean.setOtherSize(codeSize + dataSize + cacheSize)
                    // upUI is posted to the main-looper handler because this callback does not run
                    // on the UI thread.
                    this@SoftwareManagerFragP.handler.post {
                        fragment.upUI()
                    }
                }
            }
        })

    }
}
