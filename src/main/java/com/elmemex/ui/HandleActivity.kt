package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import com.elmemex.ui.tools.CameraPreview
import kotlinx.android.synthetic.main.tools_act_handle.*
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Marks angles through the back camera: the cross in the middle shows where the phone points and
 * the text its angle above (+) or below (-) the horizon, from the accelerometer. "标记" keeps the
 * current angle; the angle turned since the mark is shown beside it.
 */
class HandleActivity : BaseActivity(), SensorEventListener {
  private lateinit var preview: CameraPreview
  private lateinit var sensorManager: SensorManager
  private var current = 0.0
  private var mark: Double? = null

  override fun getLayoutId(): Int = R.layout.tools_act_handle

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_handle_title)
    preview = CameraPreview(this, cameraView, false)
    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    markButton.setOnClickListener {
      mark = current
      showAngles()
    }
    showAngles()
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
    // The back camera looks along the phone's -z.
    current = Math.toDegrees(atan2(-z.toDouble(), sqrt((x * x + y * y).toDouble())))
    showAngles()
  }

  private fun showAngles() {
    angleText.text = getString(R.string.tools_elevation_format, current)
    val m = mark
    if (m == null) {
      markText.setText(R.string.tools_mark_none)
      diffText.text = ""
    } else {
      markText.text = getString(R.string.tools_mark_format, m)
      diffText.text = getString(R.string.tools_mark_diff_format, abs(current - m))
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }
}
