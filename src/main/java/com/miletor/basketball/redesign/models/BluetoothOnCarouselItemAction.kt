package com.miletor.basketball.redesign.models

import android.content.Intent
import android.provider.Settings
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.viewmodels.BluetoothViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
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

        // CarouselItem.action builds a new instance on every read, so the wait lives in the
        // companion: a new tap replaces the earlier wait, which ends once Bluetooth is on.
        collectJob?.cancel()
        collectJob = CoroutineScope(Dispatchers.Main).launch {
            completion(model.bluetoothConnectionState.first { it })
        }
    }

    companion object {
        private var collectJob: Job? = null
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
