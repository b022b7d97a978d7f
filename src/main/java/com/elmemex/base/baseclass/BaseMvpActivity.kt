package com.elmemex.base.baseclass

import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.measure.R
import com.gyf.immersionbar.ImmersionBar

/**
 * Screen with a presenter: the layout is the whole screen (no base bar). The presenter from
 * createPresenter() is attached to this screen before initView() and initData() run, and detached
 * when the screen is destroyed.
 */
abstract class BaseMvpActivity<V, P : BasePresenter<*>?> : AppCompatActivity() {

    val mPresenter: P by lazy { createPresenter() }

    abstract fun getLayoutId(): Int

    abstract fun createPresenter(): P

    open fun initView() {}

    open fun initData() {}

    @ColorRes
    open fun getStatusBarColor(): Int = R.color.theme_blue

    open fun isStatusBarDarkFont(): Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        ImmersionBar.with(this)
            .statusBarColor(getStatusBarColor())
            .statusBarDarkFont(isStatusBarDarkFont())
            .fitsSystemWindows(true)
            .init()
        (mPresenter as BasePresenter<V>?)?.attachView(this as V)
        initView()
        initData()
    }

    override fun onDestroy() {
        mPresenter?.detachView()
        super.onDestroy()
    }
}
