/*
 * Draws a protractor scale and two arms, and lets a touch drag either arm. The arms array holds
 * both directions. On ACTION_DOWN, onTouchEvent picks the arm nearer the finger and stores its
 * index in moving, and each later ACTION_MOVE updates only that arm and invalidates. onDraw reads
 * arms and the derived angle on each draw, so the picture follows the latest touch.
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
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A round protractor drawn over the camera picture: a degree scale around a circle and two arms
 * from its centre. Dragging moves the arm nearer the finger; the angle between the arms is drawn in
 * the middle.
 */
class ProtractorView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  private val density = resources.displayMetrics.density
  private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    strokeWidth = density
    style = Paint.Style.STROKE
  }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 11 * density
    textAlign = Paint.Align.CENTER
  }
  private val armPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.YELLOW
    strokeWidth = 3 * density
  }
  private val anglePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.YELLOW
    textSize = 28 * density
    textAlign = Paint.Align.CENTER
  }

  /** Arm directions in degrees, counter-clockwise from the right. */
  private val arms = floatArrayOf(0f, 60f)
  /**
   * Index in arms of the arm being dragged. It is set only on ACTION_DOWN, so a drag keeps its arm
   * even when it passes the other one.
   */
  private var moving = 0

  /** The angle between the two arms, 0 to 180. */
  val angle: Float
    get() {
      // Folds the raw difference into 0..180. For example, arms at 350 and 20 give 330, which
      // becomes 30.
      val d = abs(arms[0] - arms[1]) % 360
      return if (d > 180) 360 - d else d
    }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val cx = width / 2f
    val cy = height / 2f
    val r = min(width, height) / 2f - 16 * density
    if (r <= 0) return
    canvas.drawCircle(cx, cy, r, scalePaint)
    for (deg in 0 until 360) {
      // Ticks are 16 dp long every 10°, 11 dp every 5° and 6 dp otherwise.
      val length = when {
        deg % 10 == 0 -> 16 * density
        deg % 5 == 0 -> 11 * density
        else -> 6 * density
      }
      val rad = Math.toRadians(deg.toDouble())
      val c = cos(rad).toFloat()
      val s = sin(rad).toFloat()
      // Screen y grows downwards, so y subtracts the sine. This makes degrees run anticlockwise
      // from the right, matching the arms.
      canvas.drawLine(cx + r * c, cy - r * s, cx + (r - length) * c, cy - (r - length) * s, scalePaint)
      if (deg % 30 == 0) {
        val tr = r - 28 * density
        // Numbers appear every 30°, 28 dp inside the rim.
        canvas.drawText(deg.toString(), cx + tr * c, cy - tr * s + textPaint.textSize / 3, textPaint)
      }
    }
    for (a in arms) {
      val rad = Math.toRadians(a.toDouble())
      canvas.drawLine(cx, cy, cx + r * cos(rad).toFloat(), cy - r * sin(rad).toFloat(), armPaint)
    }
    canvas.drawText(String.format("%.1f°", angle), cx, cy - 24 * density, anglePaint)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Gives the finger's direction in the arms' convention, with the y difference flipped for the
    // downward screen axis. atan2 returns -180..180, and adding 360 before the remainder maps that
    // to 0..360. For example, straight below the centre gives -90, which becomes 270.
    val deg = (Math.toDegrees(atan2((height / 2f - event.y).toDouble(), (event.x - width / 2f).toDouble())).toFloat() + 360) % 360
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // On a tie, arm 0 is taken.
        moving = if (distance(deg, arms[0]) <= distance(deg, arms[1])) 0 else 1
        arms[moving] = deg
        invalidate()
      }
      MotionEvent.ACTION_MOVE -> {
        arms[moving] = deg
        invalidate()
      }
    }
    // Returning true for every action keeps the rest of the gesture coming to this view. Other
    // actions, such as ACTION_UP, change nothing.
    return true
  }

  /**
   * Shortest way round the circle between two directions, 0..180. For example, 10 and 350 give 20.
   */
  private fun distance(a: Float, b: Float): Float {
    val d = abs(a - b) % 360
    return if (d > 180) 360 - d else d
  }
}
