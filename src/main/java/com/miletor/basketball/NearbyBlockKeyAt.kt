package com.miletor.basketball

/**
 * Generate a key for an item in the nearby players list.
 *
 * @param key Generate a unique key for the item at an index.
 * @param items A list of all items in the block.
 */
class NearbyBlockKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must be within items, otherwise the lookup throws before the key function
        // runs.
        return key(items[index])
    }
}
