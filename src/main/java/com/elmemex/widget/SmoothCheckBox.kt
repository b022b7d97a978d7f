/*
 * Draws a custom round checkable control and keeps its own checked flag. A click listener set in
 * init calls toggle, which goes through setChecked. setChecked invalidates only when the value
 * changes, and onDraw paints from that flag with one Paint and one Path reused on every draw.
 * onMeasure asks for 20 dp square unless the parent's spec decides otherwise.
 */
package com.elmemex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

/**
 * A round check box: a blue disc with a white tick when checked, a grey ring when not.
 * Tapping it toggles it.
 */
class SmoothCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    private var checked = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = Path()

    init {
        isClickable = true
        // A View holds only one click listener, so calling setOnClickListener from outside
        // replaces this toggle.
        setOnClickListener { toggle() }
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the same value again does not redraw.
        if (this.checked != checked) {
            this.checked = checked
            invalidate()
        }
    }

    override fun toggle() {
        setChecked(!checked)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize gives 20 dp for an unspecified size, at most the limit under AT_MOST, and
        // the parent's size under EXACTLY.
        val size = (20 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // The stroke is a tenth of the smaller side, and the ring radius subtracts half the stroke
        // so the ring's outer edge meets the bounds. For example, 60 px gives a stroke of 6 and a
        // radius of 27.
        val stroke = size / 10f
        val radius = size / 2f - stroke / 2f
        paint.strokeWidth = stroke
        if (checked) {
            paint.style = Paint.Style.FILL
            paint.color = Color.parseColor("#1EB5FF")
            // Adding half the stroke back makes the filled disc cover the same outline as the
            // unchecked ring.
            canvas.drawCircle(cx, cy, radius + stroke / 2f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.WHITE
            // reset clears the previous draw's points before the tick is rebuilt from the current
            // size.
            tick.reset()
            tick.moveTo(cx - size * 0.25f, cy)
            tick.lineTo(cx - size * 0.05f, cy + size * 0.2f)
            tick.lineTo(cx + size * 0.27f, cy - size * 0.17f)
            canvas.drawPath(tick, paint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.color = Color.parseColor("#BBBBBB")
            canvas.drawCircle(cx, cy, radius, paint)
        }
    }
}
