/*
 * Backs the permitted service of permission-requesting carousel actions with the ball manager
 * obtained from the application context.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.services.AndroidPermittedService

abstract class AbstractBluetoothCarouselItemAction : PermissionRequesterCarouselItemAction() {
    /**
     * Resolved at construction, so Application.instance must already be set when a subclass is
     * created.
     */
    private val ballManager: AndroidPermittedService = Application.instance.applicationContext.let { AndroidBallManager_.getInstance_(it) }

    override val permittedService: AndroidPermittedService
        get() = ballManager
}
