package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.tools_act_compass.*

/**
 * A compass from the accelerometer and the magnetic field sensor: the dial turns to north and the
 * text gives the direction the phone's top edge points to.
 */
class CompassActivity : BaseActivity(), SensorEventListener {
  private lateinit var sensorManager: SensorManager
  private var gravity: FloatArray? = null
  private var geomagnetic: FloatArray? = null

  override fun getLayoutId(): Int = R.layout.tools_act_compass

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_compass_title)
    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
  }

  override fun onResume() {
    super.onResume()
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    if (accelerometer == null || magnetic == null) {
      directionText.setText(R.string.tools_compass_unsupported)
      return
    }
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI)
  }

  override fun onPause() {
    super.onPause()
    sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent) {
    when (event.sensor.type) {
      Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
      Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
    }
    val g = gravity ?: return
    val m = geomagnetic ?: return
    val rotation = FloatArray(9)
    if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
    val orientation = FloatArray(3)
    SensorManager.getOrientation(rotation, orientation)
    val azimuth = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat()
    compassView.azimuth = azimuth
    val names = resources.getStringArray(R.array.tools_compass_directions)
    val name = names[((azimuth + 22.5f) / 45).toInt() % 8]
    directionText.text = getString(R.string.tools_compass_format, name, azimuth)
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }
}
