package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Three "connecting" dots, lit one after another from startProgress until stopProgress.
 */
class ProgressDots(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var running = false
    private var step = 0

    fun startProgress() {
        running = true
        invalidate()
    }

    fun stopProgress() {
        running = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        for (i in 0 until 3) {
            // The lit dot is opaque; the others, and all three once stopped, stay dim.
            paint.alpha = if (running && i == step % 3) 255 else 90
            canvas.drawCircle(radius + i * radius * 3, radius, radius, paint)
        }
        if (running) {
            step++
            postInvalidateDelayed(400)
        }
    }
}
