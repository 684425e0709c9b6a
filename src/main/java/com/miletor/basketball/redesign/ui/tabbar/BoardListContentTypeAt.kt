/*
 * Resolves a position to a content type by fetching the board at that index and passing it to
 * contentType; an index outside items throws.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.miletor.basketball.redesign.models.BoardItem

internal class BoardListContentTypeAt(
    private val contentType: (BoardItem) -> Any?,
    private val items: List<BoardItem>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
