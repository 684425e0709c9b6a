package com.miletor.basketball

/**
 * Generate a content type for an item in the friends list so subcomposition can be reused.
 *
 * @param contentType Generate a unique content type for the item at an index.
 * @param items A list of all items in the block.
 */
class FriendsBlockContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Items with equal content types may reuse each other's composition; index must lie within
        // items.
        return contentType(items[index])
    }
}
