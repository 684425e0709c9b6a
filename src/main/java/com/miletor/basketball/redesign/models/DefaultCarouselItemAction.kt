/*
 * Carousel action that always shows, always lets the user proceed, and reports success at once.
 */
package com.miletor.basketball.redesign.models

open class DefaultCarouselItemAction : CarouselItemAction {

    override fun performAction(completion: (Boolean) -> Unit) {
        // Invokes the callback synchronously, during this call.
        completion.invoke(true)
    }

    override val isVisible: Boolean
        get() = true

    override val canProceed: Boolean
        get() = true
}
