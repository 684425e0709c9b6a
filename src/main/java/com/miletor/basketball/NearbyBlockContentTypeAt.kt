package com.miletor.basketball

/**
 * Generate a content type for an item in the nearby players list so subcomposition can be reused.
 *
 * @param contentType Generate a unique content type for the item at an index.
 * @param items A list of all items in the block.
 */
class NearbyBlockContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Equal content types allow composition reuse between rows; an index outside items throws
        // IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
