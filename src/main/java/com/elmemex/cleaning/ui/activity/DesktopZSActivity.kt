package com.elmemex.cleaning.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.elmemex.base.ActivityList
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import kotlin.math.abs

/**
 * Desktop float ball: a switch that shows or hides a small ball over other apps (it needs the
 * overlay permission). Tapping the ball opens the app's home; dragging moves it up or down.
 */
class DesktopZSActivity : BaseActivity2() {
    companion object {
        /**
         * The ball lives as long as the process, built on the application context, so it outlives
         * this screen.
         */
        private var floatView: View? = null
    }

    override fun getLayoutId(): Int = R.layout.act_desktop_zs_cleanui

    override fun initView() {
        setContentText(R.string.cleanui_float_ball)
    }

    override fun onResume() {
        super.onResume()
        findViewById<SwitchCompat>(R.id.floatBallSwitch).isChecked = floatView != null
    }

    override fun initListener() {
        val switch = findViewById<SwitchCompat>(R.id.floatBallSwitch)
        // A click listener, so setting the state in onResume does not act on it.
        switch.setOnClickListener {
            if (switch.isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    switch.isChecked = false
                    Toast.makeText(this, R.string.cleanui_float_ball_permission, Toast.LENGTH_SHORT).show()
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    showFloatBall(applicationContext)
                }
            } else {
                hideFloatBall(applicationContext)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showFloatBall(context: Context) {
        if (floatView != null) return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = (56 * context.resources.displayMetrics.density).toInt()
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val params = WindowManager.LayoutParams(
            size, size, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.END or Gravity.TOP
        params.y = size * 3
        val view = TextView(context).apply {
            setText(R.string.cleanui_float_ball_text)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.cleanui_float_ball)
        }
        var downY = 0f
        var startY = 0
        var moved = false
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.rawY
                    startY = params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = (event.rawY - downY).toInt()
                    // A small wobble still counts as a tap.
                    if (abs(dy) > size / 4) moved = true
                    if (moved) {
                        params.y = startY + dy
                        wm.updateViewLayout(v, params)
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) {
                    val intent = Intent(context, ActivityList.HomeActivity.cls)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            }
            true
        }
        try {
            wm.addView(view, params)
            floatView = view
        } catch (e: Exception) {
            e.printStackTrace()
            findViewById<SwitchCompat>(R.id.floatBallSwitch).isChecked = false
        }
    }

    private fun hideFloatBall(context: Context) {
        val view = floatView ?: return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.removeView(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        floatView = null
    }
}
