/*
 * Resolves a position to a key by applying key to the board at that index; out-of-range indexes
 * throw.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.miletor.basketball.redesign.models.BoardItem

internal class BoardListKeyAt(private val key: (BoardItem) -> Any, private val items: List<BoardItem>) :
    (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
