package com.miletor.basketball

/**
 * Default lambda for an item inside the friends list; returns null for any item.
 */
object FriendsItemsDefaultKey : (Any?) -> Any? {

    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
