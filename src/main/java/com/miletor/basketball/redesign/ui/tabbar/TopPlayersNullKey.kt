/*
 * Returns null for any argument it is given.
 */
package com.miletor.basketball.redesign.ui.tabbar

internal object TopPlayersNullKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
