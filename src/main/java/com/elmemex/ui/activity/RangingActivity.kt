package com.elmemex.ui.activity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import com.elmemex.ui.tools.CameraPreview
import kotlinx.android.synthetic.main.tools_act_ranging.*
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A distance meter: the back camera's picture with a cross in the middle. With the phone held at
 * the entered height and the cross on the foot of the target, the distance on the ground is
 * height / tan(angle below the horizon), the angle coming from the accelerometer.
 */
class RangingActivity : BaseActivity(), SensorEventListener {
  private lateinit var preview: CameraPreview
  private lateinit var sensorManager: SensorManager

  override fun getLayoutId(): Int = R.layout.tools_act_ranging

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_ranging_title)
    preview = CameraPreview(this, cameraView, false)
    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
  }

  override fun onResume() {
    super.onResume()
    preview.start()
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    if (accelerometer == null) {
      angleText.setText(R.string.tools_sensor_unsupported)
    } else {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }
  }

  override fun onPause() {
    super.onPause()
    preview.stop()
    sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent) {
    val x = event.values[0]
    val y = event.values[1]
    val z = event.values[2]
    // The back camera looks along the phone's -z: upright it looks at the horizon, lying face up
    // straight down.
    val depression = Math.toDegrees(atan2(z.toDouble(), sqrt((x * x + y * y).toDouble())))
    angleText.text = getString(R.string.tools_depression_format, depression)
    val height = heightEdit.text.toString().toDoubleOrNull()
    if (height == null || height <= 0 || depression <= 0.5) {
      distanceText.setText(R.string.tools_distance_none)
    } else {
      distanceText.text = getString(
        R.string.tools_distance_format, height / tan(Math.toRadians(depression))
      )
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }
}
