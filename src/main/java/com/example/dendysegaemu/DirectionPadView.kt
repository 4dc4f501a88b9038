/*
 * Turns touches into a bitmask of held directions and reports it through onDirectionChanged, where
 * 0 means nothing is held. In the default mode the offset is measured from the view's center. In
 * dotMode it is measured from where the finger landed, and a dot follows the finger, clamped to a
 * ring. Only the first finger down is tracked, and lifting it, a cancel, detaching or a mode
 * switch all report 0.
 */
package com.example.dendysegaemu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

class DirectionPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var onDirectionChanged: ((Int) -> Unit)? = null
    /**
     * Changing the mode first releases any held direction, so no stale mask survives the switch.
     */
    var dotMode: Boolean = false
        set(value) {
            release()
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(195, 235, 240, 250)
    }
    private var activePointer = MotionEvent.INVALID_POINTER_ID
    private var originX = 0f
    private var originY = 0f
    private var dotX = 0f
    private var dotY = 0f

    fun release() {
        activePointer = MotionEvent.INVALID_POINTER_ID
        onDirectionChanged?.invoke(0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dotMode) {
            val x = if (activePointer == MotionEvent.INVALID_POINTER_ID) width / 2f else dotX
            val y = if (activePointer == MotionEvent.INVALID_POINTER_ID) height / 2f else dotY
            val radius = resources.displayMetrics.density * 14f
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The first pointer becomes the tracked one. In dotMode the touch point becomes
                // the origin, so the first update has distance 0 and reports 0.
                activePointer = event.getPointerId(0)
                originX = if (dotMode) event.x else width / 2f
                originY = if (dotMode) event.y else height / 2f
                // Stops a scrolling parent from taking over the gesture while the pad is held.
                parent.requestDisallowInterceptTouchEvent(true)
                updateDirection(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointer)
                if (pointerIndex >= 0) {
                    updateDirection(event.getX(pointerIndex), event.getY(pointerIndex))
                } else {
                    release()
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == activePointer) release()
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> release()
        }
        // Consumes every event so the MOVE and UP events keep arriving.
        return true
    }

    // Direction bits: 1 = up, 2 = down, 4 = left, 8 = right
    private fun updateDirection(x: Float, y: Float) {
        val dx = x - originX
        val dy = y - originY
        // The dot is pulled back onto a circle whose radius is 34% of the smaller side, which is
        // 68 pixels for a 200-pixel view.
        val maxDistance = min(width, height) * 0.34f
        val distance = hypot(dx, dy)
        val scale = if (distance > maxDistance && distance > 0) maxDistance / distance else 1f
        dotX = originX + dx * scale
        dotY = originY + dy * scale
        val directions = when {
            dotMode -> {
                if (distance <= min(width, height) * 0.09f) {
                    0
                } else {
                    var mask = 0
                    // An axis counts when its offset is at least 0.41421357 times the other
                    // offset. In a 200-pixel view the dead radius is 18. With dx = 30 and dy = 20,
                    // right counts (30 ≥ 12.4) and down counts (20 ≥ 8.3), so the mask is 8 or 2 =
                    // 10.
                    if (abs(dx) >= abs(dy) * 0.41421357f) {
                        mask = mask or if (dx > 0) LibretroBridge.BUTTON_RIGHT else LibretroBridge.BUTTON_LEFT
                    }
                    if (abs(dy) >= abs(dx) * 0.41421357f) {
                        mask = mask or if (dy > 0) LibretroBridge.BUTTON_DOWN else LibretroBridge.BUTTON_UP
                    }
                    mask
                }
            }

            else -> {
                // Each axis is checked on its own against a dead zone of 18% of the width, and the
                // same zone is used for the vertical axis. For width 200, dx = 50 and dy = -20
                // give right only, mask 8.
                val dead = width * 0.18f
                var mask = 0
                if (abs(dx) > dead) mask = mask or if (dx > 0) LibretroBridge.BUTTON_RIGHT else LibretroBridge.BUTTON_LEFT
                if (abs(dy) > dead) mask = mask or if (dy > 0) LibretroBridge.BUTTON_DOWN else LibretroBridge.BUTTON_UP
                mask
            }
        }
        onDirectionChanged?.invoke(directions)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
