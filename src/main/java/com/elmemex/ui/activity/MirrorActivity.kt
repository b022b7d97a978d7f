package com.elmemex.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import com.elmemex.ui.tools.CameraPreview
import kotlinx.android.synthetic.main.tools_act_mirror.*

/** A mirror: the front camera's picture on the whole screen. */
class MirrorActivity : BaseActivity() {
  private lateinit var preview: CameraPreview

  override fun getLayoutId(): Int = R.layout.tools_act_mirror

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_mirror_title)
    preview = CameraPreview(this, cameraView, true)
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
