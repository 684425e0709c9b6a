/*
 * Configures the permission-requester carousel action for location, using the app-wide location
 * service instance and not marking the permission as required to proceed.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.shared.services.AndroidLocationService_
import com.miletor.shared.services.AndroidPermittedService

class LocationCarouselItemAction : PermissionRequesterCarouselItemAction() {

    override val requiresPermissionToProceed = false
    override val permittedService: AndroidPermittedService =
        AndroidLocationService_.getInstance_(Application.instance.applicationContext)
}
