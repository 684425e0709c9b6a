/*
 * Models one carousel entry, decoded by kotlinx.serialization or built from an untyped map, and
 * derives its action and visibility from the optional action class name.
 */
package com.miletor.basketball.redesign.models

import kotlinx.serialization.Serializable

@Serializable
data class CarouselItem(
    val id: String,
    val title: String,
    val description: String,
    val image: String? = null,
    val vimeo: String? = null,
    val label: String,
    val actionClass: String? = null
) {
    /**
     * Computed on every access, so each read of action or isVisible repeats the reflective lookup;
     * a null actionClass becomes an empty name and yields the default action.
     */
    val action: CarouselItemAction
        get() = CarouselItemAction.fromName(actionClass ?: "")

    val isVisible: Boolean
        get() = action.isVisible

    companion object {
        /**
         * Throws if id, title, description or label is missing or not a String, while image, vimeo
         * and action become null when absent or of another type.
         */
        fun from(map: Map<String, Any>): CarouselItem {
            return CarouselItem(
                id = map["id"]!! as String,
                title = map["title"]!! as String,
                description = map["description"]!! as String,
                image = map["image"] as? String,
                vimeo = map["vimeo"] as? String,
                label = map["label"] as String,
                actionClass = map["action"] as? String
            )
        }
    }
}
