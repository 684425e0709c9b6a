/*
 * As a DisposableEffect result, it unregisters the receiver from the LocalBroadcastManager when
 * the effect leaves composition or its keys change.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.runtime.DisposableEffectResult
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class LocalBroadcastUnregister(
    private val localBroadcastManager: LocalBroadcastManager,
    private val broadcast: SystemEventBroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        localBroadcastManager.unregisterReceiver(broadcast)
    }
}
