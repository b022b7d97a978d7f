/*
 * Draws a compass whose dial turns opposite to the azimuth. The circle, ticks and the four labels
 * are drawn on a rotated canvas, and the canvas is then restored so the red pointer stays fixed at
 * the top. Setting azimuth only stores the value and invalidates, so onDraw works out all geometry
 * again from the current size on each draw.
 */
package com.elmemex.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A compass dial turned by [azimuth] (degrees from north) so that its 北 mark points north, under a
 * fixed red pointer at the top that shows where the phone's top edge points.
 */
class CompassView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  private val density = resources.displayMetrics.density
  private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.DKGRAY
    strokeWidth = 2 * density
    style = Paint.Style.STROKE
  }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.DKGRAY
    textSize = 22 * density
    textAlign = Paint.Align.CENTER
  }
  private val northPaint = Paint(textPaint).apply { color = Color.RED }
  private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
  private val names = arrayOf("北", "东", "南", "西")

  var azimuth = 0f
    set(value) {
      field = value
      invalidate()
    }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val cx = width / 2f
    val cy = height / 2f
    // The radius leaves a 24 dp margin for the pointer above the dial. On a view narrower than
    // about 48 dp, r is zero or negative and nothing beyond the background is drawn.
    val r = min(width, height) / 2f - 24 * density
    if (r <= 0) return
    canvas.save()
    // A negative angle turns the canvas anticlockwise. At azimuth 90 (top edge facing east) the 北
    // mark moves to the left and the 东 mark comes under the pointer.
    canvas.rotate(-azimuth, cx, cy)
    canvas.drawCircle(cx, cy, r, dialPaint)
    for (deg in 0 until 360 step 10) {
      // Every third tick (each 30°) is drawn longer.
      val length = if (deg % 30 == 0) 18 * density else 10 * density
      // 0° is straight up, clockwise.
      val rad = Math.toRadians(deg.toDouble())
      val s = sin(rad).toFloat()
      val c = cos(rad).toFloat()
      canvas.drawLine(cx + r * s, cy - r * c, cx + (r - length) * s, cy - (r - length) * c, dialPaint)
    }
    for (i in names.indices) {
      val rad = Math.toRadians(i * 90.0)
      // Labels sit 40 dp inside the rim, past the long ticks. drawText places the baseline, so
      // adding a third of the text size roughly centres each glyph on its point.
      val tr = r - 40 * density
      canvas.drawText(
        names[i], cx + tr * sin(rad).toFloat(), cy - tr * cos(rad).toFloat() + textPaint.textSize / 3,
        if (i == 0) northPaint else textPaint
      )
    }
    // Restoring before the pointer keeps the pointer out of the rotation. The save here and this
    // restore must stay paired.
    canvas.restore()
    val path = Path()
    // The triangle's tip is 20 dp above the dial, and its 20 dp wide base is 2 dp above it.
    path.moveTo(cx, cy - r - 20 * density)
    path.lineTo(cx - 10 * density, cy - r - 2 * density)
    path.lineTo(cx + 10 * density, cy - r - 2 * density)
    path.close()
    canvas.drawPath(path, pointerPaint)
  }
}
