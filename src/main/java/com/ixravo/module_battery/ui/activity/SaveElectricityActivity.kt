package com.ixravo.module_battery.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Button

import com.elmemex.base.baseclass.BaseActivity2
import com.ixravo.module_battery.R

/**
 * Tells that nothing is left to optimize and offers the system's battery saver settings.
 */
class SaveElectricityActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.bat_activity_save_electricity

    override fun initView() {
        setContentText(R.string.bat_save_title)
    }

    override fun initListener() {
        findViewById<Button>(R.id.bat_openSaver).setOnClickListener {
            // The battery saver screen exists from API 22; otherwise, or where nothing handles it,
            // the main settings screen opens.
            val saver = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
            val canSaver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && packageManager
                .queryIntentActivities(saver, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
            startActivity(if (canSaver) saver else Intent(Settings.ACTION_SETTINGS))
        }
    }
}
