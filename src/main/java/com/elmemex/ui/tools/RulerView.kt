/*
 * Draws millimetre ticks from the top edge down to the view's height. After a touch it also draws
 * a red line with that line's distance from the top in centimetres. onTouchEvent only stores the
 * clamped touch y in markY and invalidates. onDraw converts markY with the same pxPerMm as the
 * ticks, so the reading matches the scale.
 */
package com.elmemex.ui.tools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A ruler along the view's left edge: a tick every millimetre, longer ones every 5 mm and at each
 * centimetre (numbered), spaced from the screen's real density (DisplayMetrics.ydpi). Touching the
 * view draws a line there and the length from the top edge.
 */
class RulerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  private val density = resources.displayMetrics.density
  /**
   * ydpi divided by 25.4 mm per inch gives physical pixels per millimetre. For example, 406 dpi
   * gives about 16 px per mm.
   */
  private val pxPerMm = resources.displayMetrics.ydpi / 25.4f
  private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    strokeWidth = density
  }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    textSize = 14 * density
  }
  private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.RED
    strokeWidth = 2 * density
    textSize = 20 * density
  }
  /**
   * A value of -1 means no touch yet, and onDraw skips the mark while markY is negative.
   */
  private var markY = -1f

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    var mm = 0
    // Tick 0 is on the top edge. The loop runs while a tick still fits, so the last tick may lie
    // exactly on the bottom edge.
    while (mm * pxPerMm <= height) {
      val y = mm * pxPerMm
      val length = when {
        mm % 10 == 0 -> 36 * density
        mm % 5 == 0 -> 26 * density
        else -> 16 * density
      }
      canvas.drawLine(0f, y, length, y, tickPaint)
      if (mm % 10 == 0) {
        // The centimetre number is mm/10, placed 42 dp from the left, past the longest 36 dp tick.
        canvas.drawText((mm / 10).toString(), 42 * density, y + textPaint.textSize / 3, textPaint)
      }
      mm++
    }
    if (markY >= 0) {
      canvas.drawLine(0f, markY, width.toFloat(), markY, markPaint)
      // For example, markY of 800 px at 16 px per mm is 50 mm, shown as 5.0 cm.
      val text = String.format("%.1f cm", markY / pxPerMm / 10)
      // Close to the top the label goes below the line, otherwise above it, so it stays inside the
      // view.
      val textY = if (markY > markPaint.textSize * 2) markY - 8 * density else markY + markPaint.textSize + 8 * density
      canvas.drawText(text, width / 2f, textY, markPaint)
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
        // Clamping keeps a drag past either edge within the view's length.
        markY = event.y.coerceIn(0f, height.toFloat())
        invalidate()
      }
    }
    return true
  }
}
