/*
 * Wraps a per-item key lambda as an index lookup into items.
 */
package com.miletor.basketball.redesign.ui.leaderboard

internal fun <T> itemKey(
    items: List<T>,
    key: (item: T) -> Any
): (index: Int) -> Any = { index -> key(items[index]) }
