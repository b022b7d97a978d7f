/*
 * Draws a progress ring: the full background circle, then an arc whose sweep is progress times 360
 * degrees. Both are stroked 8dp wide, and the arc has rounded ends. setProgress clamps its value
 * and setProgressColor recolours both paints; each triggers a redraw.
 */
package com.elmemex.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring showing a fraction (0..1): the background ring with the progress arc on top, starting at
 * twelve o'clock and running clockwise.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    /**
     * 8dp in pixels; at a density of 2 this is 16px.
     */
    private val strokeWidth = 8 * resources.displayMetrics.density
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressView.strokeWidth
        color = Color.parseColor("#33FFFFFF")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val oval = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun setProgressColor(progressColor: Int, backgroundColor: Int) {
        progressPaint.color = progressColor
        bgPaint.color = backgroundColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The oval is the largest centred square, inset by half the stroke so the stroke stays
        // inside the view. For a 200x100 view with a 16px stroke, size is 100 and the oval runs
        // from (58,8) to (142,92).
        val half = strokeWidth / 2
        val size = minOf(width, height).toFloat()
        val left = (width - size) / 2 + half
        val top = (height - size) / 2 + half
        oval.set(left, top, left + size - strokeWidth, top + size - strokeWidth)
        canvas.drawArc(oval, 0f, 360f, false, bgPaint)
        canvas.drawArc(oval, -90f, 360f * progress, false, progressPaint)
    }
}
