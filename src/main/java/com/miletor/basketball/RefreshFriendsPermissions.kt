/*
 * Stops scanning and advertising, then starts advertising and scanning again, in that order.
 */
package com.miletor.basketball

import com.miletor.shared.modules.FriendsModule

internal fun refreshFriendsPermissions(friendsModule: FriendsModule) {
    friendsModule.stopScanning()
    friendsModule.stopAdvertising()
    friendsModule.startAdvertising()
    friendsModule.startScanning()
}
