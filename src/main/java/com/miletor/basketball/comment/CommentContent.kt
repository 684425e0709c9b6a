/*
 * Keeps one in-memory list of comment items that addItem appends to; an item's toString yields
 * only its content.
 */
package com.miletor.basketball.comment

import java.util.Date

object CommentContent {
    /**
     * Insertion order is kept and duplicates are allowed.
     */
    val ITEMS: MutableList<CommentItem> = ArrayList<CommentItem>()


    fun addItem(item: CommentItem) {
        ITEMS.add(item)
    }

    data class CommentItem(val id: String, val type: Int, val author: String, val date: Date, val content: String) {


        override fun toString(): String {
            return content
        }
        companion object {
            const val COMMENT_TYPE = 0
            const val NEW_COMMENT_TYPE = 1
        }
    }
}
