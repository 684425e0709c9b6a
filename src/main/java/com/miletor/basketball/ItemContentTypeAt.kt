/*
 * Turns a per-player content-type function into an index lookup over a fixed player list.
 */
package com.miletor.basketball

import com.miletor.shared.model.firebase.Player

class ItemContentTypeAt(
    private val contentType: (Player?) -> Any?,
    private val items: List<Player?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
