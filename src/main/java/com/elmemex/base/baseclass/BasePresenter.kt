package com.elmemex.base.baseclass

import java.lang.ref.WeakReference

/**
 * Presenter base: holds its view weakly between attachView and detachView.
 */
open class BasePresenter<V> {
    var mMvpView: WeakReference<V>? = null

    fun attachView(view: V) {
        mMvpView = WeakReference(view)
    }

    fun detachView() {
        mMvpView?.clear()
        mMvpView = null
    }
}
