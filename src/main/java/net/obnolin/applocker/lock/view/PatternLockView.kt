/*
 * Lays out a 3×3 dot grid in a square the size of the view's shorter side, centred in the view,
 * and tracks one finger across it. Touch events append, in order and without repeats, each dot the
 * finger comes close to. Lifting the finger passes the list to the listener, whose answer sets the
 * drawing colour. clearPattern resets between attempts, and release also drops the listener.
 */
package net.obnolin.applocker.lock.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * The 3×3 pattern of the lock screens. Cells are numbered 0–8 row by row; lifting the finger hands
 * the touched cells to the draw listener, which answers 1 (right) or 2 (wrong) and the line takes
 * that state's colour until the next touch.
 */
class PatternLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Holds a copy of the touched cells, so later clears of the view do not change a result
     * already handed out.
     */
    class PatternResult(val cells: List<Int>)

    private val cells = ArrayList<Int>()
    /**
     * 0 draws white, 1 green and 2 red. Any other listener answer also draws white.
     */
    private var state = 0
    private var touchX = 0f
    private var touchY = 0f
    /**
     * True only between down and up. Only then is the trailing line to the finger drawn.
     */
    private var drawing = false
    private var drawListener: ((PatternResult?) -> Int)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    fun setDrawListener(listener: (PatternResult?) -> Int) {
        drawListener = listener
    }

    fun clearPattern() {
        cells.clear()
        state = 0
        drawing = false
        invalidate()
    }

    fun release() {
        clearPattern()
        drawListener = null
    }

    /**
     * Example: a 900×1200 view gives cells of 300 px.
     */
    private fun cellSize() = min(width, height) / 3f

    /**
     * For the 900×1200 example, cell 4 is at x = 0 + 1.5·300 = 450. centerY adds the (1200−900)/2
     * = 150 offset, giving y = 150 + 450 = 600.
     */
    private fun centerX(cell: Int) = (width - cellSize() * 3) / 2 + (cell % 3 + 0.5f) * cellSize()

    private fun centerY(cell: Int) = (height - cellSize() * 3) / 2 + (cell / 3 + 0.5f) * cellSize()

    private fun addCellAt(x: Float, y: Float) {
        for (cell in 0..8) {
            // The hit radius is 0.3 of a cell (90 px at 300), which is less than half a cell, so
            // one point can add at most one dot. A fast stroke that skips past a dot's radius does
            // not add that dot.
            if (cell !in cells && hypot(x - centerX(cell), y - centerY(cell)) < cellSize() * 0.3f) {
                cells.add(cell)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchX = event.x
        touchY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every new touch clears the previous dots and the right/wrong colour.
                clearPattern()
                drawing = true
                addCellAt(touchX, touchY)
            }
            MotionEvent.ACTION_MOVE -> addCellAt(touchX, touchY)
            MotionEvent.ACTION_UP -> {
                drawing = false
                // A touch that hit no dot never calls the listener, so state stays 0.
                if (cells.isNotEmpty()) {
                    // With no listener set, the result is 0 (white).
                    state = drawListener?.invoke(PatternResult(cells.toList())) ?: 0
                }
            }
        }
        // Redraws on every event so the trailing line follows the finger.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val color = when (state) {
            1 -> Color.GREEN
            2 -> Color.RED
            else -> Color.WHITE
        }
        // Line width is 5% of a cell, 15 px in the 300 px example.
        paint.strokeWidth = cellSize() * 0.05f
        for (cell in 0..8) {
            paint.color = if (cell in cells) color else Color.LTGRAY
            canvas.drawCircle(centerX(cell), centerY(cell), cellSize() * 0.1f, paint)
        }
        paint.color = color
        // Connects consecutive dots in the order they were touched.
        for (i in 1 until cells.size) {
            canvas.drawLine(centerX(cells[i - 1]), centerY(cells[i - 1]), centerX(cells[i]), centerY(cells[i]), paint)
        }
        if (drawing && cells.isNotEmpty()) {
            canvas.drawLine(centerX(cells.last()), centerY(cells.last()), touchX, touchY, paint)
        }
    }
}
