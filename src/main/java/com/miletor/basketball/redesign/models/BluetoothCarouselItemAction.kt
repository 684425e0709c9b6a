/*
 * Bluetooth carousel action whose requiresPermissionToProceed flag is fixed to false.
 */
package com.miletor.basketball.redesign.models

class BluetoothCarouselItemAction: AbstractBluetoothCarouselItemAction() {
    override val requiresPermissionToProceed: Boolean = false
}
