/*
 * Content-type function that reports null for every item.
 */
package com.miletor.basketball

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
