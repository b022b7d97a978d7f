package com.elmemex.base.baseclass

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.widget.loaddialog.LoadingDialog
import com.elmemex.measure.R
import com.gyf.immersionbar.ImmersionBar

/**
 * Base screen with an always-shown bar (back and a title set by setContentText) above the
 * getLayoutId() content; initView() then initListener() run once the views exist.
 */
abstract class BaseActivity2 : AppCompatActivity() {

    lateinit var loadingDialog: LoadingDialog

    lateinit var immersionBar: ImmersionBar

    /** The title bar, so a screen can recolour it together with the status bar. */
    var baseBar: View? = null

    private lateinit var titleView: TextView

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        baseBar = findViewById(R.id.base_action_bar)
        titleView = findViewById(R.id.base_title)
        findViewById<View>(R.id.base_back).setOnClickListener { onBackPressed() }
        val content = findViewById<FrameLayout>(R.id.base_content)
        content.addView(layoutInflater.inflate(getLayoutId(), content, false))
        loadingDialog = LoadingDialog(this)
        immersionBar = ImmersionBar.with(this).statusBarColor(R.color.theme_blue).fitsSystemWindows(true)
        immersionBar.init()
        initView()
        initListener()
    }

    fun setContentText(text: String?) {
        titleView.text = text
    }

    fun setContentText(@StringRes text: Int) {
        titleView.setText(text)
    }

    fun dismissLoadingDialog() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    override fun onDestroy() {
        dismissLoadingDialog()
        super.onDestroy()
    }
}
