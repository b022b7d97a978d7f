/*
 * Builds each subclass screen inside a shared shell layout and gives it helpers for the bar, a
 * loading dialog and view visibility. onCreate wires the shell, inflates the subclass content and
 * sets the status bar colour. Only then does it call initView(), so subclasses may use view,
 * actionBar, mContext and loadingDialog there but not earlier. The loading dialog is dismissed in
 * onDestroy if it is still showing.
 */
package com.elmemex.base.baseclass

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.elmemex.measure.R
import com.gyf.immersionbar.ImmersionBar

/**
 * Base screen: a plain action bar (back, title, right icon or right text) above a content frame
 * into which getLayoutId() is inflated. The bar shows only when isActionBar() is true.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set to this activity at the start of onCreate; reading it earlier throws because it is
     * lateinit.
     */
    protected lateinit var mContext: Context

    protected lateinit var loadingDialog: LoadingDialog

    /**
     * The in-layout action bar. Its JVM accessors are renamed because Activity already has
     * getActionBar().
     */
    @get:JvmName("getBaseActionBar")
    @set:JvmName("setBaseActionBar")
    lateinit var actionBar: View

    /** Root view of the getLayoutId() layout. */
    lateinit var view: View

    /**
     * These bar children are looked up in onCreate, and the setters below assume onCreate has
     * already run.
     */
    private lateinit var backView: View
    private lateinit var titleView: TextView
    private lateinit var rightIcon: ImageView
    private lateinit var rightText: TextView

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected open fun isActionBar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.base_activity)
        actionBar = findViewById(R.id.base_action_bar)
        backView = findViewById(R.id.base_back)
        titleView = findViewById(R.id.base_title)
        rightIcon = findViewById(R.id.base_right_icon)
        rightText = findViewById(R.id.base_right_text)
        backView.setOnClickListener { onBackPressed() }
        val content = findViewById<FrameLayout>(R.id.base_content)
        // The content frame is passed as parent so its layout params apply, but attachToRoot is
        // false and the view is added explicitly. So view is the layout's own root rather than the
        // frame.
        view = layoutInflater.inflate(getLayoutId(), content, false)
        content.addView(view)
        // The bar is only hidden, not removed, so its setters still work on a screen that doesn't
        // show it.
        actionBar.visibility = if (isActionBar()) View.VISIBLE else View.GONE
        loadingDialog = LoadingDialog(this)
        // This runs before initView(), so a subclass can change the status bar colour by calling
        // initImmersionBar again there.
        initImmersionBar(R.color.theme_blue)
        initView()
    }

    fun setTitleText(title: String?) {
        titleView.text = title
    }

    fun setTitleText(@StringRes title: Int) {
        titleView.setText(title)
    }

    fun setShowBackImg(show: Boolean) {
        backView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setActionBarRightIcon(@DrawableRes res: Int, onClick: () -> Unit) {
        rightIcon.setImageResource(res)
        rightIcon.visibility = View.VISIBLE
        rightIcon.setOnClickListener { onClick() }
    }

    fun setRightText(text: String?, @ColorRes colorRes: Int, listener: View.OnClickListener?) {
        rightText.text = text
        rightText.setTextColor(ContextCompat.getColor(this, colorRes))
        rightText.visibility = View.VISIBLE
        rightText.setOnClickListener(listener)
    }

    fun showLoading() {
        loadingDialog.show()
    }

    fun dismissLoading() {
        // The guard makes a call harmless when nothing is showing, including the call from
        // onDestroy.
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun visible(vararg views: View) {
        for (v in views) v.visibility = View.VISIBLE
    }

    fun invisible(vararg views: View) {
        for (v in views) v.visibility = View.INVISIBLE
    }

    fun gone(vararg views: View) {
        for (v in views) v.visibility = View.GONE
    }

    /**
     * A member extension, so it can only be used inside this activity or its subclasses.
     */
    fun View.visible() {
        visibility = View.VISIBLE
    }

    fun initImmersionBar(@ColorRes colorRes: Int) {
        ImmersionBar.with(this).statusBarColor(colorRes).fitsSystemWindows(true).init()
    }

    override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
    }
}
