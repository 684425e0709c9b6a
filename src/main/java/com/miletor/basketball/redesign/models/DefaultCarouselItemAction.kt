package com.miletor.basketball.redesign.models

import eh.l_2

open class DefaultCarouselItemAction : CarouselItemAction {

    /**
     * Completes at once with true; subclasses override for real work.
     */
    override fun performAction(completion: l_2) {
        completion.invoke(true)
    }

    override val isVisible: Boolean
        get() = true

    override val canProceed: Boolean
        get() = true
}
