package com.elmemex.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.tools_act_feedback.*

/**
 * Feedback: a text box and a submit button. There is no feedback server, so submitting only
 * thanks the user and closes the screen; empty text is refused.
 */
class FeedBackActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.tools_act_feedback

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_feedback_title)
    submitBtn.setOnClickListener {
      if (feedbackEdit.text.toString().trim().isEmpty()) {
        toast(this, R.string.tools_feedback_empty)
      } else {
        toast(this, R.string.tools_feedback_done)
        finish()
      }
    }
  }
}
