/*
 * Opens a URL in an AgentWeb browser inside the layout's root view and shows the default loading
 * indicator. The URL comes from the URL_KEY extra, with a fixed fallback address when it is
 * missing. Back first moves through the web history before leaving the activity, and a non-empty
 * "type" extra other than "pay" makes the activity finish whenever it resumes, including the first
 * resume after creation.
 */
package com.elmemex.ui.activity

import android.text.TextUtils
import android.widget.LinearLayout
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import com.just.agentweb.AgentWeb
import kotlinx.android.synthetic.main.act_webview.*

class WebViewActivity : BaseActivity() {

    private var agentWeb: AgentWeb? = null
    var type: String = ""

    override fun getLayoutId() = R.layout.act_webview

    override fun initView() {
        val url: String = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        type = intent.getStringExtra("type") ?: ""
        // The layout view with id view must be a LinearLayout, or the cast throws before the page
        // loads.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                view as LinearLayout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()//加载进度
            .createAgentWeb()
            .ready()
            .go(url)
    }

    override fun onBackPressed() {
        // back() returns true when the page went back in its history; false, or a null agentWeb,
        // falls through to closing the activity.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(type) && type != "pay") {
            finish()
        }
    }

    companion object {
        /**
         * The intent extra key that initView reads the page address from.
         */
        const val URL_KEY = "url_key"
    }
}
