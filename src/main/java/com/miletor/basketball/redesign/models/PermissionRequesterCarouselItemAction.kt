/*
 * Base carousel action that shows itself while a service's permission is missing, requests that
 * permission when performed and passes the negated grant result to the completion callback.
 */
package com.miletor.basketball.redesign.models

import com.miletor.shared.services.AndroidPermittedService

abstract class PermissionRequesterCarouselItemAction : CarouselItemAction {

    protected abstract val permittedService: AndroidPermittedService
    protected abstract val requiresPermissionToProceed: Boolean

    override fun performAction(completion: (Boolean) -> Unit) {
        val granted = permittedService.requestPermission()
        completion(!granted)
    }

    /**
     * Hidden once granted; when the permission is not required, it is also hidden after one
     * request, e.g. denied but already asked gives false.
     */
    override val isVisible: Boolean
        get() = !permittedService.checkPermission() &&
                (requiresPermissionToProceed || !permittedService.hasRequestedPermission())

    override val canProceed: Boolean
        get() = !isVisible
}
