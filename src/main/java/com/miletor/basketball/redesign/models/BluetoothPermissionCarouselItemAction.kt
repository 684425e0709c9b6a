/*
 * Bluetooth carousel action whose requiresPermissionToProceed flag is fixed to true.
 */
package com.miletor.basketball.redesign.models

class BluetoothPermissionCarouselItemAction: AbstractBluetoothCarouselItemAction() {
    override val requiresPermissionToProceed: Boolean = true
}
