package com.elmemex.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.measure.R

/**
 * A short guide shown over the usage-access settings screen: which switch to turn on. Any tap
 * closes it and leaves the settings screen in front.
 */
class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_guide)
        findViewById<android.view.View>(R.id.base_guide_root).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.base_guide_ok).setOnClickListener { finish() }
    }
}
