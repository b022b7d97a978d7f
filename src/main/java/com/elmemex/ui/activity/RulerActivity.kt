package com.elmemex.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R

/** A ruler on the screen (RulerView): lay the object along the left edge from the top line. */
class RulerActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.tools_act_ruler

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_ruler_title)
  }
}
