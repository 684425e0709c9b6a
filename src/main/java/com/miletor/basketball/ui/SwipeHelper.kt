/*
 * Turns a left swipe into an open row of drawn buttons rather than a dismissal. onChildDraw builds
 * and caches each row's buttons, scales the swipe so the row stops at their total width, and
 * paints them into the uncovered gap, each button keeping the rectangle it was drawn in. A touch
 * listener on the recycler then passes taps inside the open row through a gesture detector to
 * those rectangles, and a touch outside the row closes it. swipedPosition and buttonsBuffer are
 * shared by all these paths, and recoverSwipedItem resets both.
 */
package com.miletor.basketball.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row to the left uncovers the buttons [instantiateUnderlayButton] adds for it; a tap
 * on a button runs its action, a tap anywhere else closes the row again. One row at a time stays
 * open. The caller attaches it with an ItemTouchHelper.
 */
abstract class SwipeHelper(
    private val context: Context,
    private val recyclerView: RecyclerView
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Each button is 80 dp wide in pixels; at density 2.75 that is 220 px.
     */
    private val buttonWidth = (80 * context.resources.displayMetrics.density).toInt()
    /**
     * -1 means no row is open; onChildDraw also stores a negative adapter position here.
     */
    private var swipedPosition = -1
    /**
     * onSwiped replaces this with half the buttons' total width in pixels, e.g. 0.5 * 2 * 220 =
     * 220 for two buttons.
     */
    private var swipeThreshold = 0.5f
    /**
     * The buttons of each row, built once when the row is first swiped.
     */
    private val buttonsBuffer = mutableMapOf<Int, MutableList<UnderlayButton>>()

    /**
     * Only confirmed single taps reach the buttons, so a scroll or double tap runs no action.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // firstOrNull stops at the first button whose last drawn rectangle holds the point, so
            // at most one action runs per tap; with no open row there is no entry under -1 and
            // nothing runs.
            buttonsBuffer[swipedPosition]?.firstOrNull { it.onClick(e.x, e.y, swipedPosition) }
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener = View.OnTouchListener { _, event ->
        if (swipedPosition < 0) return@OnTouchListener false
        // If the open row has no view holder, e.g. it has scrolled away, the touch passes through
        // unchanged.
        val swipedView = recyclerView.findViewHolderForAdapterPosition(swipedPosition)?.itemView
            ?: return@OnTouchListener false
        val rect = Rect()
        swipedView.getGlobalVisibleRect(rect)
        val point = IntArray(2).also { recyclerView.getLocationOnScreen(it) }
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        // Down, move and up all count, so even starting a scroll outside the open row closes it.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
            // Only the vertical band is tested: raw screen y against the row's global visible
            // rectangle.
            if (rect.top < y && rect.bottom > y) {
                // The buttons were drawn in the recycler's coordinates.
                val copy = MotionEvent.obtain(event).apply {
                    // For example, raw (900, 1500) with the recycler at (0, 300) on screen becomes
                    // (900, 1200).
                    setLocation((x - point[0]).toFloat(), (y - point[1]).toFloat())
                }
                gestureDetector.onTouchEvent(copy)
                // The copy from obtain is recycled here; the original event stays with the
                // framework.
                copy.recycle()
            } else {
                recoverSwipedItem()
            }
        }
        // Returning false lets the recycler and the ItemTouchHelper still handle every event.
        false
    }

    init {
        // This replaces any touch listener set on the recycler earlier.
        recyclerView.setOnTouchListener(onTouchListener)
    }

    /**
     * Adds the buttons for the row of [viewHolder], right to left as they are added.
     */
    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>)

    /**
     * Drag flags are 0, so rows are never moved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        val buttons = buttonsBuffer[position]
        // Swiping a different row closes the open one first; recoverSwipedItem clears the whole
        // buffer, so the buttons read above are put back for this row.
        if (swipedPosition != position) recoverSwipedItem()
        swipedPosition = position
        if (buttons != null) buttonsBuffer[position] = buttons
        swipeThreshold = 0.5f * (buttons?.size ?: 0) * buttonWidth
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return swipeThreshold
    }

    /**
     * A tenth of the default escape velocity lets a slower fling count as a swipe.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return 0.1f * defaultValue
    }

    /**
     * Five times the default raises the cap on the fling velocity the helper uses.
     */
    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        return 5.0f * defaultValue
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val position = viewHolder.adapterPosition
        var translationX = dX
        val itemView = viewHolder.itemView
        // A row with no adapter position, e.g. one being removed, gets -1 and is drawn without
        // buttons.
        if (position < 0) {
            swipedPosition = position
            return
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            // The buttons are built only on the row's first draw since the last recoverSwipedItem.
            val buttons = buttonsBuffer.getOrPut(position) {
                mutableListOf<UnderlayButton>().also { instantiateUnderlayButton(viewHolder, it) }
            }
            // The row moves no further than the width of its buttons.
            translationX = dX * buttons.size * buttonWidth / itemView.width
            drawButtons(c, itemView, buttons, position, translationX)
        }
        // The scaled offset is passed on, so the row moves exactly as far as the buttons drawn.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Buttons are laid from the row's right edge leftwards and share the uncovered width equally:
     * with dX = -440 and two buttons each gets 220 px, and the first one added is the rightmost.
     */
    private fun drawButtons(c: Canvas, itemView: View, buttons: List<UnderlayButton>, position: Int, dX: Float) {
        var right = itemView.right.toFloat()
        val width = -1 * dX / buttons.size
        for (button in buttons) {
            val left = right - width
            button.onDraw(context, c, RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat()), position)
            right = left
        }
    }

    /**
     * Redraws the open row in place, which closes it.
     */
    private fun recoverSwipedItem() {
        val position = swipedPosition
        swipedPosition = -1
        // Clearing every row means instantiateUnderlayButton runs again on the next swipe.
        buttonsBuffer.clear()
        if (position >= 0) recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * One button under a row: a coloured area with its text (or, when imageResId is not 0, its
     * icon). clickListener gets the row's position.
     */
    class UnderlayButton(
        private val text: String,
        private val imageResId: Int,
        private val color: Int,
        private val clickListener: (Int) -> Unit
    ) {
        /**
         * Null until the first draw, so a button never drawn can't be clicked.
         */
        private var clickRegion: RectF? = null
        private var position = -1

        fun onClick(x: Float, y: Float, position: Int): Boolean {
            if (clickRegion?.contains(x, y) == true) {
                clickListener(position)
                return true
            }
            return false
        }

        fun onDraw(context: Context, c: Canvas, rect: RectF, position: Int) {
            val paint = Paint()
            paint.color = color
            c.drawRect(rect, paint)
            val icon = if (imageResId != 0) ContextCompat.getDrawable(context, imageResId) else null
            if (icon != null) {
                // The icon is a square a third of the rectangle's shorter side, centred in it.
                val size = minOf(rect.width(), rect.height()).toInt() / 3
                val left = (rect.centerX() - size / 2).toInt()
                val top = (rect.centerY() - size / 2).toInt()
                icon.setBounds(left, top, left + size, top + size)
                icon.draw(c)
            } else {
                paint.color = Color.WHITE
                // 14 sp, converted to pixels with the font scale.
                paint.textSize = 14 * context.resources.displayMetrics.scaledDensity
                paint.textAlign = Paint.Align.CENTER
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
                // Adding half the text height to the centre y places the baseline so the text sits
                // about centred vertically.
                c.drawText(text, rect.centerX(), rect.centerY() + bounds.height() / 2f, paint)
            }
            // The click region follows the latest draw, so it grows and shrinks with the swipe.
            clickRegion = rect
            this.position = position
        }
    }
}
