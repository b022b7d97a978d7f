package com.elmemex.base

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.alibaba.android.arouter.launcher.ARouter
import com.elmemex.base.util.PackageUtils

/**
 * The app's Application: keeps itself and a main-thread handler for Java callers, fills
 * BaseConstant and starts ARouter for path navigation.
 */
class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        BaseConstant.application = this
        BaseConstant.channel = PackageUtils.getAppMetaData(this, "CHANNEL") ?: ""
        ARouter.init(this)
    }

    companion object {
        lateinit var application: Application

        @JvmField
        val handler: Handler = Handler(Looper.getMainLooper())
    }
}
