package com.elmemex.ui

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import com.elmemex.ui.tools.CameraPreview
import kotlinx.android.synthetic.main.tools_act_cycle_ruler.*

/** A round protractor over the back camera's picture, to read the angle between two edges. */
class CycleRulerActivity : BaseActivity() {
  private lateinit var preview: CameraPreview

  override fun getLayoutId(): Int = R.layout.tools_act_cycle_ruler

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_cycle_ruler_title)
    preview = CameraPreview(this, cameraView, false)
  }

  override fun onResume() {
    super.onResume()
    preview.start()
  }

  override fun onPause() {
    super.onPause()
    preview.stop()
  }
}
