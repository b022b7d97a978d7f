package com.elmemex.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A round bubble level: the bubble sits in the middle ring when the phone lies level and moves
 * towards the higher side as it tilts. setTilt takes the gravity share along the screen's x and y
 * (each -1..1, as the accelerometer reading divided by g).
 */
class LevelView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  private val density = resources.displayMetrics.density
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.DKGRAY
    strokeWidth = 2 * density
    style = Paint.Style.STROKE
  }
  private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x4C, 0xAF, 0x50) }
  private var dx = 0f
  private var dy = 0f

  fun setTilt(x: Float, y: Float) {
    // The accelerometer's y points to the top edge, the screen's y downwards.
    dx = x
    dy = -y
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val cx = width / 2f
    val cy = height / 2f
    val r = min(width, height) / 2f - 16 * density
    if (r <= 0) return
    val bubble = r / 6
    canvas.drawCircle(cx, cy, r, linePaint)
    canvas.drawCircle(cx, cy, bubble * 1.3f, linePaint)
    canvas.drawLine(cx - r, cy, cx + r, cy, linePaint)
    canvas.drawLine(cx, cy - r, cx, cy + r, linePaint)
    var bx = dx * (r - bubble)
    var by = dy * (r - bubble)
    val len = sqrt(bx * bx + by * by)
    if (len > r - bubble) {
      bx = bx / len * (r - bubble)
      by = by / len * (r - bubble)
    }
    canvas.drawCircle(cx + bx, cy + by, bubble, bubblePaint)
  }
}
