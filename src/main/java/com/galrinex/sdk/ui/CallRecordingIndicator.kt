/*
 * Draws a recording indicator: a fixed inner circle over a background circle whose radius pulses
 * between the inner and outer sizes. onDraw derives the radius from the time elapsed since
 * resetPulses and invalidates itself each frame. After MAX_PULSES direction changes the radius
 * stays where it stopped.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.galrinex.sdk.R

class CallRecordingIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {

    val MAX_RADIUS_VALUE =
        context.resources.getDimension(R.dimen.grv_recording_indicator_size) / 2
    val MIN_RADIUS_VALUE =
        context.resources.getDimension(R.dimen.grv_recording_indicator_inner_circle) / 2
    val DIFFERENCE = MAX_RADIUS_VALUE - MIN_RADIUS_VALUE
    var largeRadius = MIN_RADIUS_VALUE
    val MAX_PULSES = 5
    val ANIMATION_DURATION = 1000;

    var center = 0f
    var circlePaint: Paint
    var backgroundPaint: Paint
    var startTime: Long = 0
    var isGrowing = true
    var pulseCnt = 0

    init {
        circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        circlePaint.color = context.resources.getColor(R.color.grv_primary)
        backgroundPaint.color = context.resources.getColor(R.color.grv_recording_indicator_bg)
    }

    override fun onDraw(canvas: Canvas) {
        if (pulseCnt < MAX_PULSES) {
            // Both coordinates use half the first measured width.
            if (center == 0f) center = (measuredWidth / 2).toFloat()

            val curTime = System.currentTimeMillis() - startTime

            // Flips direction once per elapsed period, e.g. at 1500 ms, 1500 / 1000 = 1 > 0, so it
            // starts shrinking and pulseCnt becomes 1.
            if (curTime / ANIMATION_DURATION > pulseCnt) {
                isGrowing = !isGrowing
                pulseCnt++
            }

            // 250 ms into a period gives a quarter of DIFFERENCE.
            val diff: Float = (curTime % ANIMATION_DURATION).toFloat() / ANIMATION_DURATION * DIFFERENCE
            largeRadius = if (isGrowing) MIN_RADIUS_VALUE + diff else MAX_RADIUS_VALUE - diff
        }

        canvas.drawCircle(center, center, largeRadius, backgroundPaint)
        canvas.drawCircle(center, center, MIN_RADIUS_VALUE, circlePaint)

        // Requests another frame even after pulsing ends.
        invalidate()

        return super.onDraw(canvas)
    }

    /**
     * Until this runs startTime is 0, so each frame flips direction until MAX_PULSES is reached.
     */
    fun resetPulses() {
        pulseCnt = 0
        startTime = System.currentTimeMillis()
        isGrowing = true
        largeRadius = MIN_RADIUS_VALUE
    }
}
