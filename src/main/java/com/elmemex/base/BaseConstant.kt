package com.elmemex.base

import android.app.Application
import android.os.Handler
import android.os.Looper

/**
 * App-wide values set by BaseApplication: the application, the channel from the manifest's
 * CHANNEL meta-data ("" when missing) and a main-thread handler.
 */
object BaseConstant {
    lateinit var application: Application

    var channel: String = ""

    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
