/*
 * Wraps a per-item content type lambda as an index lookup into items.
 */
package com.miletor.basketball.redesign.ui.leaderboard

internal fun <T> itemContentType(
    items: List<T>,
    contentType: (item: T) -> Any? = NoContentType
): (index: Int) -> Any? = { index -> contentType(items[index]) }
