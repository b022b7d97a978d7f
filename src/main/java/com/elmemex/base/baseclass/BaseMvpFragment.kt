package com.elmemex.base.baseclass

import android.content.Context

/**
 * BaseFragment with a presenter: createPresenter() may give null. The presenter is attached to
 * this fragment when it attaches (before initView) and detached when it is destroyed.
 */
abstract class BaseMvpFragment<V, P : BasePresenter<*>?> : BaseFragment() {

    val mPresenter: P by lazy { createPresenter() }

    abstract fun createPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (mPresenter as BasePresenter<V>?)?.attachView(this as V)
    }

    override fun onDestroy() {
        mPresenter?.detachView()
        super.onDestroy()
    }
}
