/*
 * Draws a red strip in the space a left-swiping row uncovers, from the row's right edge to its
 * current offset, with the delete icon at the right end. The row itself is moved by
 * ItemTouchHelper's default drawing in super.onChildDraw, which runs last on every path. Rows
 * can't be dragged, and removing the swiped item is left to a subclass's onSwiped.
 */
package com.miletor.basketball.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.miletor.basketball.R

/**
 * Swiping a row to the left deletes it; the subclass does the deleting in onSwiped. While the row
 * moves, a red area with a delete icon shows behind it.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Null if the drawable can't be loaded; then only the red strip is drawn.
     */
    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp)
    private val background = ColorDrawable()
    private val backgroundColor = Color.RED
    /**
     * The CLEAR mode paints transparent pixels over what is already drawn.
     */
    private val clearPaint = Paint().apply { xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR) }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // A cancelled swipe (back at 0) leaves nothing behind the row.
        if (dX == 0f && !isCurrentlyActive) {
            c.drawRect(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat(), clearPaint)
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }
        background.color = backgroundColor
        // dX is negative here, so with the row's right edge at 1080 and dX = -300 the strip spans
        // 780 to 1080.
        background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        background.draw(c)

        deleteIcon?.let { icon ->
            val iconMargin = (itemHeight - icon.intrinsicHeight) / 2
            val iconTop = itemView.top + iconMargin
            val iconLeft = itemView.right - iconMargin - icon.intrinsicWidth
            // The icon's position doesn't depend on dX; it stays fixed at the row's right end
            // throughout the swipe.
            icon.setBounds(iconLeft, iconTop, itemView.right - iconMargin, iconTop + icon.intrinsicHeight)
            icon.draw(c)
        }
        // Applies dX as the row's translation after the background is painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
