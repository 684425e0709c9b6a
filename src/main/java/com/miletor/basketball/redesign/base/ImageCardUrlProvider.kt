/*
 * Returns the fixed image URL given at construction every time it is called.
 */
package com.miletor.basketball.redesign.base

internal class ImageCardUrlProvider(private val imageUrl: String) : () -> String {
    override fun invoke(): String {
        return imageUrl
    }
}
