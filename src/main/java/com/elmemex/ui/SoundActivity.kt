package com.elmemex.ui

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.tools_act_sound.*
import kotlin.math.log10

/**
 * A decibel meter: reads the microphone with AudioRecord while the screen is shown and shows the
 * loudness of each tenth of a second (10·log10 of the mean square of the 16-bit samples) and the
 * highest so far. The caller has asked for RECORD_AUDIO before opening it.
 */
class SoundActivity : BaseActivity() {
  private val sampleRate = 8000
  @Volatile
  private var running = false
  private var thread: Thread? = null
  private var maxDb = 0.0

  override fun getLayoutId(): Int = R.layout.tools_act_sound

  override fun isActionBar(): Boolean {
    return true
  }

  override fun initView() {
    setTitleText(R.string.tools_sound_title)
    showDb(0.0)
  }

  override fun onResume() {
    super.onResume()
    startRecord()
  }

  override fun onPause() {
    super.onPause()
    running = false
    thread?.join(1000)
    thread = null
  }

  private fun startRecord() {
    val size = AudioRecord.getMinBufferSize(
      sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
    )
    val recorder = try {
      if (size > 0) AudioRecord(
        MediaRecorder.AudioSource.MIC, sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size
      ) else null
    } catch (e: Exception) {
      null
    }
    if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder?.release()
      toast(this, R.string.tools_sound_fail)
      return
    }
    running = true
    thread = Thread {
      val buffer = ShortArray(size)
      try {
        recorder.startRecording()
        while (running) {
          val read = recorder.read(buffer, 0, size)
          if (read > 0) {
            var sum = 0.0
            for (i in 0 until read) {
              sum += buffer[i].toDouble() * buffer[i]
            }
            val db = if (sum > 0) 10 * log10(sum / read) else 0.0
            runOnUiThread { if (running) showDb(db) }
          }
          Thread.sleep(100)
        }
      } catch (e: Exception) {
      } finally {
        try {
          recorder.stop()
        } catch (e: Exception) {
        }
        recorder.release()
      }
    }
    thread?.start()
  }

  private fun showDb(db: Double) {
    if (db > maxDb) maxDb = db
    dbText.text = getString(R.string.tools_db_format, db)
    maxDbText.text = getString(R.string.tools_db_max_format, maxDb)
    dbProgress.progress = db.toInt()
  }
}
