package com.miletor.basketball

/**
 * Used to generate a content type for an item in the friends list so subcomposition can be reused.
 * This will return null.
 */
object FriendsItemsDefaultContentType : (Any?) -> Any? {

    /**
     * Null gives every item the same content type, so any slot can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
