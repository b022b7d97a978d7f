package com.elmemex.ui

import android.content.Intent
import com.elmemex.base.AgreementContentActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.tools_act_about_us.*

/** The app's name and version, with the user agreement and the privacy policy. */
class AboutUsActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.tools_act_about_us

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_about_title)
    appNameText.text = applicationInfo.loadLabel(packageManager)
    val version = try {
      packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) {
      ""
    }
    versionText.text = getString(R.string.tools_version_format, version)
    fuwuText.setOnClickListener {
      val intent = Intent(this, AgreementContentActivity::class.java)
      intent.putExtra("agreement_flag", "fuwu")
      startActivity(intent)
    }
    yinsiText.setOnClickListener {
      val intent = Intent(this, AgreementContentActivity::class.java)
      intent.putExtra("agreement_flag", "yingsi")
      startActivity(intent)
    }
  }
}
