/*
 * Exposes whether Bluetooth is usable by combining a permission flag with an adapter-enabled flag.
 * The adapter flag is seeded from the system BluetoothManager in init and then updated by
 * EQUIPMENT_BLUETOOTH_STATUS events from the event service. The permission flag is read at
 * construction and again only through checkBluetoothPermission. The listener is registered in init
 * and unregistered in onCleared.
 */
package com.miletor.basketball.redesign.viewmodels

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miletor.basketball.Application
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class BluetoothViewModel : ViewModel() {
    val context by lazy {
            Application.getInstance().applicationContext
    }

    private val ballManager by lazy {
        AndroidBallManager_.getInstance_(Application.getInstance())
    }

    /**
     * Starts true, and init leaves it true on a device with no adapter, so isBluetoothOK then
     * depends on permission alone.
     */
    val bluetoothConnectionState = MutableStateFlow(true)

    val bluetoothPermission = MutableStateFlow(
        ballManager.checkBluetoothPermission()
    )

    /**
     * True only when both inputs are true; it reads the initial true until first collected, and
     * upstream stops 5000 ms after the last collector leaves.
     */
    val isBluetoothOK: StateFlow<Boolean> = bluetoothPermission.combine(bluetoothConnectionState) { hasPermission, isEnabled ->
        hasPermission && isEnabled
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    private var eventListener = object : EventListener {
        // Only DISCOVERY names an action; FRIEND_EVENT, though listed in getEventTypes, gets an
        // empty list.
        override fun getActions(eventType: String): List<String> {
            return when (eventType) {
                "com.miletor.shared.equipment.category.DISCOVERY" -> listOf(
                    "com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS"
                )
                else -> emptyList<String>().toMutableList()
            }
        }

        override fun getEventTypes(): List<String> {
            return listOf(
                "com.miletor.basketball.category.FRIEND_EVENT",
                "com.miletor.shared.equipment.category.DISCOVERY"
            )
        }

        override fun onEvent(event: Event) {
            when (event.action) {
                "com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS" -> {
                    // The VALUE extra is cast to Boolean, so a missing or non-Boolean extra throws
                    // inside the listener.
                    bluetoothConnectionState.value =
                        event.getValue("com.miletor.shared.equipment.extra.VALUE") as Boolean
                }
            }
        }

        override fun getPriority(): EventListener.Priority {
            return EventListener.Priority.UI
        }
    }

    init {
        val bluetoothManager = context
            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter?.let { adapter -> bluetoothConnectionState.value = adapter.isEnabled }
        AndroidEventService_.getInstance_(context).registerEventListener(eventListener)
    }

    fun checkBluetoothPermission() {
        bluetoothPermission.value = ballManager.checkBluetoothPermission()
    }

    override fun onCleared() {
        // Stops events from reaching this cleared view model; finalize repeats the same call.
        AndroidEventService_.getInstance_(context).unregisterEventListener(eventListener)
        super.onCleared()
    }

    protected fun finalize() {
        AndroidEventService_.getInstance_(context).unregisterEventListener(eventListener)
    }
}
