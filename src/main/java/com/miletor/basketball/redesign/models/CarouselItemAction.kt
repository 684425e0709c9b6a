/*
 * Defines the contract for carousel actions: a visibility flag, a proceed flag and an action that
 * reports a Boolean through a callback. A reflective factory builds implementations by name, so
 * adding an action means adding a matching class in this package.
 */
package com.miletor.basketball.redesign.models

interface CarouselItemAction {
    val isVisible: Boolean

    fun performAction(callback: (Boolean) -> Unit)
    val canProceed: Boolean

    companion object {
        // Looks up "<name>CarouselItemAction" in this package; falls back to the default action.
        fun fromName(name: String): CarouselItemAction {
            if (name.isEmpty()) return DefaultCarouselItemAction()
            try {
                val className = "com.miletor.basketball.redesign.models.${name}CarouselItemAction"
                val forName = Class.forName(className)
                // Needs an accessible no-argument constructor; a missing class, constructor or
                // interface mismatch lands in the catch and gives the default action.
                return forName.getDeclaredConstructor().newInstance() as CarouselItemAction
            } catch (e: Exception) {
                return DefaultCarouselItemAction()
            }
        }
    }
}
