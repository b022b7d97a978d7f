package com.elmemex.base

import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R

/**
 * Shows one agreement as plain text: extra agreement_flag "yingsi" gives the privacy policy,
 * anything else ("fuwu") the user service agreement.
 */
class AgreementContentActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.base_agreement

    override fun isActionBar(): Boolean = true

    override fun initView() {
        val text = findViewById<TextView>(R.id.base_agreement_text)
        if (intent.getStringExtra("agreement_flag") == "yingsi") {
            setTitleText(R.string.base_agreement_yingsi_title)
            text.setText(R.string.base_agreement_yingsi)
        } else {
            setTitleText(R.string.base_agreement_fuwu_title)
            text.setText(R.string.base_agreement_fuwu)
        }
    }
}
