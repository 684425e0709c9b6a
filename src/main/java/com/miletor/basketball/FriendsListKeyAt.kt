package com.miletor.basketball

/**
 * Generate a key for an item in the friend list.
 *
 * @param key Generate a unique key for the item at an index.
 * @param items A list of all items in the block.
 */
class FriendsListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException for an index outside items; the key function gets the
        // raw item.
        return key(items[index])
    }
}
