package com.miletor.basketball.redesign.models

import android.content.Intent
import android.provider.Settings
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class BluetoothOnCarouselItemAction: CarouselItemAction {
    private val model = BluetoothViewModel()

    override fun performAction(completion: (Boolean) -> Unit) {
        // With no current activity the settings screen is skipped, but the connection state is
        // still collected below.
        Application.getInstance().activity?.let {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            it.startActivity(intent)
        }

        // Completion runs on the main thread for every emitted connection state, so it may be
        // called more than once.
        CoroutineScope(Dispatchers.Main).launch {
            model.bluetoothConnectionState.collectLatest {
                completion(it)
            }
        }
    }

    /**
     * Proceeding is allowed exactly when this step is hidden, that is, when Bluetooth is
     * connected.
     */
    override val canProceed: Boolean
        get() = !isVisible

    override val isVisible: Boolean
        get() = !model.bluetoothConnectionState.value
}
