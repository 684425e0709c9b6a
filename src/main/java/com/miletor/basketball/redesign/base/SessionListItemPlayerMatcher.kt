/*
 * A predicate that is true only when the id equals playerId. Null never matches.
 */
package com.miletor.basketball.redesign.base

internal class SessionListItemPlayerMatcher(private val playerId: String) : (String?) -> Boolean {
    override fun invoke(it: String?): Boolean = it == playerId
}
