/*
 * Turns a per-player key function into an index lookup over a fixed player list.
 */
package com.miletor.basketball

import com.miletor.shared.model.firebase.Player

class ItemKeyAt(
    private val key: (Player?) -> Any,
    private val items: List<Player?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
