/*
 * A carousel item that asks for the event service's permission; because the permission is never
 * required to proceed, the item hides after the first request even when it was denied.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidPermittedService

class NotificationCarouselItemAction : PermissionRequesterCarouselItemAction() {

    override val permittedService: AndroidPermittedService = AndroidEventService_.getInstance_(Application.getInstance()
        .applicationContext)

    override val requiresPermissionToProceed: Boolean
        get() = false
}
