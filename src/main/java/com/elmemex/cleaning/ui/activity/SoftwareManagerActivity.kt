package com.elmemex.cleaning.ui.activity

import android.os.Bundle
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.ui.fragment.SoftwareManagerFragment

/**
 * Hosts SoftwareManagerFragment. An intent carrying "key" (the installer-package entry) opens it
 * in APK mode; every other caller gets the installed-app list.
 */
class SoftwareManagerActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.act_software_manager_cleanui

    override fun initView() {
        val isApk = intent.hasExtra("key")
        setContentText(if (isApk) R.string.apkManager else R.string.SoftwareManagement)
        // After a restore the fragment manager has already put the fragment back.
        if (supportFragmentManager.findFragmentById(R.id.softwareContainer) == null) {
            val fragment = SoftwareManagerFragment()
            fragment.arguments = Bundle().apply {
                putInt(
                    SoftwareManagerFragment.SOFTWARE_KEY,
                    if (isApk) SoftwareManagerFragment.APK else SoftwareManagerFragment.APP
                )
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.softwareContainer, fragment)
                .commit()
        }
    }

    override fun initListener() {
    }
}
