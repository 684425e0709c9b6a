/*
 * Maps a board item to its identifier, which may be null.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.miletor.basketball.redesign.models.BoardItem

internal object BoardItemKey : (BoardItem) -> Any? {
    override fun invoke(item: BoardItem): Any? = item.identifier
}
