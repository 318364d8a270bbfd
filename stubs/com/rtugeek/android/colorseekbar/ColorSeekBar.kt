/*
 * Replaces ColorSeekBar of com.rtugeek.android.colorseekbar, which no registry reached here serves:
 * a horizontal bar of colours that the view paints itself; a touch or a drag picks the colour under
 * the finger and hands it to the listener. Only the members that the app calls are here.
 */
package com.rtugeek.android.colorseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface OnColorChangeListener {
        fun onColorChange(color: Int)
    }

    private val colors = intArrayOf(Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE)
    private val paint = Paint()
    private var listener: OnColorChangeListener? = null

    fun setOnColorChangeListener(listener: OnColorChangeListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The same colour that the gradient paints at x: a blend of the two stops around it.
        val position = (event.x / width).coerceIn(0f, 1f) * (colors.size - 1)
        val index = position.toInt().coerceAtMost(colors.size - 2)
        listener?.onColorChange(ColorUtils.blendARGB(colors[index], colors[index + 1], position - index))
        return true
    }
}
