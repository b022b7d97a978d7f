// Stand-in for AgentWeb (com.just.agentweb), which is not served from Maven Central. A real
// WebView (JavaScript on) put into the given parent, with an optional thin progress bar on top;
// links with a non-web scheme (e.g. a payment app's) are handed to the app that opens them.
// Only the builder chain and members this app calls: with(..).setAgentWebParent(..)
// .useDefaultIndicator().createAgentWeb().ready().go(url), back(), destroy().
package com.just.agentweb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

class AgentWeb private constructor(
    activity: Activity,
    private val parent: ViewGroup,
    layoutParams: ViewGroup.LayoutParams,
    indicator: Boolean
) {
    private val frame = FrameLayout(activity)
    private val webView = WebView(activity)

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "http" || uri.scheme == "https") return false
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    // no app handles this link
                }
                return true
            }
        }
        frame.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (indicator) {
            val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            progress.max = 100
            frame.addView(progress, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (3 * activity.resources.displayMetrics.density).toInt()))
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progress.progress = newProgress
                    progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                }
            }
        }
        parent.addView(frame, layoutParams)
    }

    private fun load(url: String?): AgentWeb {
        if (url != null) webView.loadUrl(url)
        return this
    }

    /** Goes one page back in the web history; false when there is none. */
    fun back(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /** Removes the web view from its parent and releases it. */
    fun destroy() {
        parent.removeView(frame)
        webView.stopLoading()
        webView.destroy()
    }

    class AgentBuilder internal constructor(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var indicator = false

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams): AgentBuilder {
            this.parent = parent
            this.layoutParams = layoutParams
            return this
        }

        fun useDefaultIndicator(): AgentBuilder {
            indicator = true
            return this
        }

        fun createAgentWeb(): PreAgentWeb {
            return PreAgentWeb(AgentWeb(activity, parent!!, layoutParams!!, indicator))
        }
    }

    class PreAgentWeb internal constructor(private val agentWeb: AgentWeb) {
        fun ready(): PreAgentWeb = this

        fun go(url: String?): AgentWeb = agentWeb.load(url)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): AgentBuilder = AgentBuilder(activity)
    }
}
