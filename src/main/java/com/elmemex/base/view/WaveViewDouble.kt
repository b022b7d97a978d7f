/*
 * Paints two filled wave shapes clipped to the circle inscribed in the view, both at the same
 * level and amplitude. Each setter only stores its value and invalidates, so callers animate the
 * water by changing waveShiftRatio or waterLevelRatio repeatedly.
 */
package com.elmemex.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Water in a round glass, drawn as two sine waves (one behind, one in front) filling the circle up
 * to waterLevelRatio (0..1). waveShiftRatio (0..1) moves the waves by one wavelength over its
 * range; the amplitude is a fraction of the view height. Nothing is drawn until setShowWave(true).
 */
class WaveViewDouble @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var waterLevelRatio: Float = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    var waveShiftRatio: Float = 0f
        set(value) {
            // Not clamped; since the sine repeats every 1.0, a shift of 1.3 draws the same as 0.3.
            field = value
            invalidate()
        }

    private var amplitude = 0.05f
    private var showWave = false
    private val behindPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8040A8FF") }
    private val frontPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF1E88E5") }
    private val clip = Path()
    private val wave = Path()

    fun setAmplitudeRatio(ratio: Float) {
        amplitude = ratio
        invalidate()
    }

    fun setShowWave(show: Boolean) {
        showWave = show
        invalidate()
    }

    fun setWaveColor(behindColor: Int, frontColor: Int) {
        behindPaint.color = behindColor
        frontPaint.color = frontColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showWave || width == 0 || height == 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        clip.reset()
        clip.addCircle(w / 2, h / 2, min(w, h) / 2, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        // The extra 0.25 puts the behind wave a quarter wavelength ahead, so the two crests don't
        // line up.
        drawWave(canvas, w, h, waveShiftRatio + 0.25f, behindPaint)
        drawWave(canvas, w, h, waveShiftRatio, frontPaint)
        canvas.restore()
    }

    private fun drawWave(canvas: Canvas, w: Float, h: Float, shift: Float, paint: Paint) {
        // level is the water line's y from the top. A ratio of 0.7 on a 300px view puts it at
        // 90px, and an amplitude of 0.05 swings it 15px either way.
        val level = h * (1 - waterLevelRatio)
        val amp = h * amplitude
        wave.reset()
        wave.moveTo(0f, h)
        var x = 0f
        // Samples every 2px. The line at w covers the last point when the step doesn't land on w
        // exactly. The path then drops to the bottom edge and closes back to (0,h) to form a
        // filled shape.
        while (x <= w) {
            wave.lineTo(x, level + amp * sin(2 * PI * (x / w + shift)).toFloat())
            x += 2f
        }
        wave.lineTo(w, level + amp * sin(2 * PI * (1 + shift)).toFloat())
        wave.lineTo(w, h)
        wave.close()
        canvas.drawPath(wave, paint)
    }
}
