/*
 * Wraps a URL string as a callable that returns it unchanged.
 */
package com.miletor.basketball.redesign.ui.components

internal class AnnouncementsActionViewUrl(private val url : String) : () -> String {
    override fun invoke() : String {
        return url
    }
}
