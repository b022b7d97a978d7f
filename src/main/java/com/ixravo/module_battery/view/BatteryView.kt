package com.ixravo.module_battery.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.ixravo.module_battery.R

/**
 * An upright battery: an outline with a cap on top, filled from the bottom to the charge level.
 * The fill is red at 20% or less, orange at 50% or less, green above.
 */
open class BatteryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /** Charge level, 0..1. */
    protected var quantity = 0f

    private val density = resources.displayMetrics.density
    private val strokeWidth = 3 * density
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@BatteryView.strokeWidth
        color = ContextCompat.getColor(context, R.color.bat_outline)
    }
    private val capPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.bat_outline)
    }
    protected val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()

    /** Sets the level (clamped to 0..1) and redraws. */
    fun setBatterQuantity(quantity: Float) {
        this.quantity = quantity.coerceIn(0f, 1f)
        invalidate()
    }

    /** The inner area the fill can take, below the cap and inside the outline. */
    protected fun innerRect(out: RectF) {
        val capHeight = height / 12f
        val inset = strokeWidth * 2
        out.set(inset, capHeight + inset, width - inset, height - inset)
    }

    protected fun levelColor(level: Float): Int = ContextCompat.getColor(
        context, when {
            level <= 0.2f -> R.color.bat_level_low
            level <= 0.5f -> R.color.bat_level_middle
            else -> R.color.bat_level_high
        }
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val capHeight = height / 12f
        val radius = 4 * density
        // Cap: a third of the width, centred on top.
        rect.set(width / 3f, 0f, width * 2 / 3f, capHeight)
        canvas.drawRoundRect(rect, radius / 2, radius / 2, capPaint)
        // Body outline.
        val half = strokeWidth / 2
        rect.set(half, capHeight + half, width - half, height - half)
        canvas.drawRoundRect(rect, radius, radius, outlinePaint)
        // Fill from the bottom to the level.
        innerRect(rect)
        rect.top = rect.bottom - rect.height() * quantity
        fillPaint.color = levelColor(quantity)
        canvas.drawRect(rect, fillPaint)
    }
}
