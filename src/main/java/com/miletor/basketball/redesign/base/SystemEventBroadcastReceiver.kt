/*
 * Forwards each received intent to the callback currently held in the State, so a newer callback
 * takes effect without registering the receiver again.
 */
package com.miletor.basketball.redesign.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State

internal class SystemEventBroadcastReceiver(
    private val currentOnSystemEventDelegate: State<(Intent?) -> Unit>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        currentOnSystemEventDelegate.value.invoke(intent)
    }
}
