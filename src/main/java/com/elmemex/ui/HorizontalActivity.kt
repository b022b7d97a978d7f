package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.tools_act_horizontal.*
import kotlin.math.atan2

/** A bubble level from the accelerometer, with the tilt along the phone's width and length. */
class HorizontalActivity : BaseActivity(), SensorEventListener {
  private lateinit var sensorManager: SensorManager

  override fun getLayoutId(): Int = R.layout.tools_act_horizontal

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_horizontal_title)
    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
  }

  override fun onResume() {
    super.onResume()
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    if (accelerometer == null) {
      angleText.setText(R.string.tools_sensor_unsupported)
      return
    }
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
  }

  override fun onPause() {
    super.onPause()
    sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent) {
    val x = event.values[0]
    val y = event.values[1]
    val z = event.values[2]
    levelView.setTilt(x / SensorManager.GRAVITY_EARTH, y / SensorManager.GRAVITY_EARTH)
    val angleX = Math.toDegrees(atan2(x.toDouble(), z.toDouble()))
    val angleY = Math.toDegrees(atan2(y.toDouble(), z.toDouble()))
    angleText.text = getString(R.string.tools_level_format, angleX, angleY)
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }
}
