package com.elmemex.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.toast
import com.elmemex.bean.DataBean
import com.elmemex.measure.R
import com.elmemex.utils.HttpUtils
import kotlinx.android.synthetic.main.tools_act_feedback.*
import java.util.TreeMap

/**
 * Feedback: a text box and a submit button. The text goes to the account server
 * (passport.feedback); the screen thanks the user and closes when it answers OK, and shows the
 * server's message otherwise. Empty text is refused.
 */
class FeedBackActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.tools_act_feedback

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_feedback_title)
    submitBtn.setOnClickListener {
      val content = feedbackEdit.text.toString().trim()
      if (content.isEmpty()) {
        toast(this, R.string.tools_feedback_empty)
        return@setOnClickListener
      }
      val params: MutableMap<String, String> = TreeMap()
      params["content"] = content
      HttpUtils.getData(params, "passport.feedback", object : HttpUtils.RequestCallback {
        override fun onSuccess(response: String) {
          val msg = try {
            GsonUtils.parseObject(response, DataBean::class.java).msg
          } catch (e: Exception) {
            response
          }
          runOnUiThread {
            if (msg == "OK") {
              toast(this@FeedBackActivity, R.string.tools_feedback_done)
              finish()
            } else {
              toast(this@FeedBackActivity, msg ?: response)
            }
          }
        }

        override fun onFailure(msg: String, e: Exception) {
          runOnUiThread { toast(this@FeedBackActivity, msg) }
        }
      })
    }
  }
}
