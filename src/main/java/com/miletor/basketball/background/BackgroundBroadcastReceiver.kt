/*
 * Watches for BLE advertisements that carry manufacturer data under MANUFACTURER_ID and starts
 * ShootService for the device that sent them. register starts the scan in one of two ways. Below
 * Android O it uses an in-process ScanCallback. From O on it gives the system a PendingIntent,
 * which delivers batches of results to onReceive. unregister stops only that PendingIntent scan.
 * Both paths build a device id by putting two zero bytes in front of the payload and calling
 * SportIQTagResolver.getAddress, and both let the shared resolver decide whether equipment is
 * created; btStatusListener stops scanning when Bluetooth turns off and restarts it when Bluetooth
 * turns on.
 */
package com.miletor.basketball.background

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.services.AndroidSettingsService

@Suppress("MissingPermission")
class BackgroundBroadcastReceiver : BroadcastReceiver() {
    companion object {
        val TAG: String = BackgroundBroadcastReceiver::class.java.simpleName

        /**
         * Used in the scan filter and when reading data from every record, so changing it changes
         * which advertisements reach either path.
         */
        const val MANUFACTURER_ID = 299

        private const val INTENT_ACTION = "com.miletor.basketball.ACTION_FOUND"
        /**
         * Request code, action and component together identify the PendingIntent. register and
         * unregister build it the same way, so stopScan cancels the scan that startScan began.
         */
        private const val INTENT_REQUEST_CODE = 24

        /**
         * Starts as true, so until something sets it to false, register picks low-power mode and
         * onReceive only logs what it finds.
         */
        var isInBackground = true
        /**
         * While this is null, createEquipment is never called, so neither onScanResult nor the
         * foreground branch of onReceive starts ShootService.
         */
        var resolver: SportIQTagResolver? = null

        /**
         * On O and later, each call first stops the previous PendingIntent scan, so repeated calls
         * replace that scan. Below O, each call starts another callback scan.
         */
        fun register(ctx: Context) {
            val scanFilters = listOf(
                ScanFilter.Builder()
                    .setManufacturerData(
                        MANUFACTURER_ID,
                        byteArrayOf(
                            0, 0
                        ),
                        byteArrayOf(
                            0, 0
                        )
                    )
                    .build()
            )

            // The application context is also used to register the Bluetooth state receiver in
            // onScanFailed, so that registration is not tied to the caller's context.
            val appContext = ctx.applicationContext
            val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            val intent = Intent(ctx, BackgroundBroadcastReceiver::class.java).apply {
                action = INTENT_ACTION
            }
            // FLAG_MUTABLE lets the system add the scan-result extras that onReceive reads to the
            // delivered intent.
            val pendingIntent = PendingIntent.getBroadcast(ctx, INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_MUTABLE)

            Log.e(TAG, "register")
            // If there is no adapter or no scanner, nothing starts here and the check further down
            // logs it.
            bluetoothAdapter?.bluetoothLeScanner?.let {
                Log.e(TAG, "Start scanning")

                // The PendingIntent overload of startScan needs API 26, so older devices fall back
                // to a callback scan.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    val scanSettings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setReportDelay(0)
                        .build()
                    it.startScan(scanFilters, scanSettings, object : ScanCallback() {
                        // Counts every delivered result, matching or not, and is only used to
                        // number log lines.
                        var counter = 0

                        override fun onScanResult(callbackType: Int, result: ScanResult?) {
                            counter++
                            val record = result?.scanRecord
                            if (result != null && record != null) {
                                if (record.getManufacturerSpecificData(MANUFACTURER_ID) != null) {
                                    Log.e(TAG, "[$counter] onScanResult: $result")
                                    // With data [a, b, c, d], getAddress receives [0, 0, a, b, c,
                                    // d]. The same prefixed bytes go into the BluetoothScanRecord,
                                    // so the resolver and the id agree on layout.
                                    val data = record.getManufacturerSpecificData(MANUFACTURER_ID)

                                    // Specifier is the first two bytes, device id last bytes
                                    val deviceId = SportIQTagResolver.getAddress(byteArrayOf(0, 0) + data!!)
                                    // The platform address is sent with the id so ShootService
                                    // receives both extras.
                                    val deviceAddress = result.device.address

                                    val bluetoothScanRecord = BluetoothScanRecord(
                                        AndroidBluetoothDevice(result.device),
                                        result.rssi,
                                        byteArrayOf(0, 0) + data,
                                        emptyList()
                                    )

                                    // The service starts only when the resolver returns true; a
                                    // false result or a null resolver drops the advertisement.
                                    if (resolver?.createEquipment(bluetoothScanRecord, AndroidBallManager_.getInstance_(ctx)) == true) {
                                        val intent = Intent(ctx, ShootService::class.java).apply {
                                            putExtra("com.miletor.shared.equipment.extra.EQUIPMENT", deviceId)
                                            putExtra("com.miletor.shared.equipment.extra.BLE", deviceAddress)
                                        }

                                        // This branch runs only below O, where
                                        // ContextCompat.startForegroundService falls back to a
                                        // plain startService.
                                        ContextCompat.startForegroundService(ctx, intent)
                                    }
                                }
                            }
                        }

                        override fun onScanFailed(errorCode: Int) {
                            Log.e(TAG, "Could not start scan due to $errorCode")
                            when (errorCode) {
                                // Only these two codes trigger the Bluetooth off/on recovery; any
                                // other code is only logged, and no scan runs.
                                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                                SCAN_FAILED_INTERNAL_ERROR,
                                -> {
                                    Log.e(TAG, "Bluetooth error: maybe we-re scanning too often")
                                    btStatusListener.let {
                                        // start listening for BT changes
                                        appContext.registerReceiver(it, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

                                        // turns off BT; the listener registers the scan again once BT is back on
                                        bluetoothAdapter.disable()
                                    }
                                }
                            }
                        }

                        // Unlike onScanResult, this starts ShootService for each result that has
                        // manufacturer data, without asking the resolver.
                        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                            Log.e(TAG, "onBatchScanResults")

                            if (results != null) {
                                for (scanResult in results) {
                                    val record = scanResult.scanRecord
                                    if (record != null) {
                                        val data = record.getManufacturerSpecificData(MANUFACTURER_ID)

                                        if (data != null) {
                                            val deviceId = SportIQTagResolver.getAddress(byteArrayOf(0, 0) + data)

                                            val deviceAddress = scanResult.device.address

                                            val intent = Intent(ctx, ShootService::class.java).apply {
                                                putExtra("com.miletor.shared.equipment.extra.EQUIPMENT", deviceId)
                                                putExtra("com.miletor.shared.equipment.extra.BLE", deviceAddress)
                                            }

                                            ContextCompat.startForegroundService(ctx, intent)
                                        }
                                    }
                                }
                            }
                        }
                    })
                } else {
                    // Foreground scans use low latency for quicker detection at a higher power
                    // cost; background scans use low power.
                    val mode = if (isInBackground) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_LOW_LATENCY
                    Log.e(TAG, if (isInBackground) "In background" else "In foreground")

                    val scanSettings = ScanSettings.Builder()
                        .setScanMode(mode)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build()

                    try {
                        // Stopping any earlier scan on the same PendingIntent first means a new
                        // scan mode takes effect instead of being added beside the old scan.
                        unregister(ctx)
                        // The returned status is only logged, so a non-zero code does not change
                        // what happens next.
                        val result = it.startScan(scanFilters, scanSettings, pendingIntent)
                        Log.e(TAG, "Started scan with result: $result")
                    } catch (e: Exception) {
                        // The exception is swallowed, so register still logs completion even
                        // though no scan is running.
                        Log.e(TAG, "Caught exception starting scan")
                    }
                }
            }

            // This is separate from the let above and only reports that no scanner was available.
            if (bluetoothAdapter?.bluetoothLeScanner == null) {
                Log.e(TAG, "Do not have scanner")
            }

            Log.e(TAG, "Register complete")
        }

        fun unregister(ctx: Context) {
            val appContext = ctx.applicationContext
            val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            val intent = Intent(ctx, BackgroundBroadcastReceiver::class.java).apply {
                action = INTENT_ACTION
            }

            // The intent and request code equal those in register, so this PendingIntent matches
            // the one the scan was started with.
            val pendingIntent = PendingIntent.getBroadcast(ctx, INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_MUTABLE)

            bluetoothAdapter?.bluetoothLeScanner?.let {
                Log.e(TAG, "Stop scanning")

                // The pre-O scan used an anonymous callback that nothing keeps, so there is
                // nothing to stop. This return exits unregister from inside the inline let.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    return
                }

                try {
                    it.stopScan(pendingIntent)
                } catch (e: Exception) {
                    Log.e(TAG, "Caught exception stopping scan")
                }
            }
        }

        /**
         * onScanFailed registers this receiver after disabling Bluetooth. Its STATE_ON branch
         * calls register, which completes the off/on cycle that restarts scanning.
         */
        protected var btStatusListener: BroadcastReceiver = object : BroadcastReceiver() {
            @SuppressWarnings("MissingPermission")
            override fun onReceive(context: Context, intent: Intent) {
                // The ERROR default means an intent without the state extra falls through to the
                // logging branch.
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        unregister(context)
                    }

                    BluetoothAdapter.STATE_ON -> {
                        Log.e(TAG, "Bluetooth adapter is ON")
                        register(context)
                    }

                    else -> Log.e(TAG, "Bluetooth adapter state is $state")
                }
            }
        }
    }

    /**
     * Handles the PendingIntent deliveries that register sets up on O and later.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        // This feature is only on Android, it's safe to cast to native scan record here
        val type = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
        // An intent without a callback type is ignored entirely.
        if (type != -1) {
            Log.e(TAG, "type: $type ")
            val rawBtScanRecords =
                intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)

            var lastScanRecord: ScanRecord? = null

            var found = false
            var deviceAddress = ""
            var device: BluetoothDevice? = null
            var rssi = -128

            // Each result with a record overwrites the previous one. In a batch from two devices,
            // only the later device is handled.
            rawBtScanRecords?.let {
                val iter = it.iterator()
                while (iter.hasNext()) {
                    val scanRes = iter.next()
                    val scanRecord = scanRes.scanRecord
                    if (scanRecord != null) {
                        lastScanRecord = scanRecord
                        Log.e(TAG, "device: ${scanRecord.deviceName}")
                        device = scanRes.device
                        deviceAddress = scanRes.device.address
                        rssi = scanRes.rssi
                        found = true
                    }
                }
            }

            if (found) {
                // found is set only together with lastScanRecord, so the !! cannot throw here.
                val bytes = lastScanRecord!!.getManufacturerSpecificData(MANUFACTURER_ID)

                // If the last record has no data under MANUFACTURER_ID, handling ends here, even
                // if an earlier result in the batch had some.
                if (bytes == null) {
                    return
                }

                val androidBallManager = AndroidBallManager_.getInstance_(ctx)

                val deviceId = SportIQTagResolver.getAddress(byteArrayOf(0, 0) + bytes)

                val preferences = ctx.getSharedPreferences(AndroidSettingsService.SHARED_PREF_KEY, Context.MODE_PRIVATE)
                // If the key holds a single string instead of a set, getStringSet throws
                // ClassCastException, a RuntimeException, and the string is wrapped in a set. A
                // missing key gives "no-ball". The value only appears in the mismatch log.
                val configuredBall = try { preferences.getStringSet("equipmentConfig.ownBallId", setOf("no-ball")) } catch (e: RuntimeException) { setOf(preferences.getString("equipmentConfig.ownBallId", "no-ball")) }

                // In the background nothing starts; the id and address are only logged.
                if (isInBackground) {
                    Log.e(TAG, "App is in background, device id: $deviceId, $deviceAddress")
                } else {
                    val bluetoothScanRecord = BluetoothScanRecord(
                        AndroidBluetoothDevice(device),
                        rssi,
                        byteArrayOf(0, 0) + bytes,
                        emptyList()
                    )

                    // A null resolver counts as not created.
                    val created = resolver?.createEquipment(bluetoothScanRecord, androidBallManager) == true

                    if (!created) {
                        Log.e(TAG, "$configuredBall does not match $deviceId")
                        return
                    }

                    Log.e(TAG, "App is in foreground, device id: $deviceId, addr: $deviceAddress")
                    if (isInBackground) {
                        return
                    }
                    val intent = Intent(ctx, ShootService::class.java).apply {
                        putExtra("com.miletor.shared.equipment.extra.EQUIPMENT", deviceId)
                        putExtra("com.miletor.shared.equipment.extra.BLE", deviceAddress)
                    }
                    // A plain startService is used here because this branch runs only while the
                    // app is not in the background.
                    ctx.startService(intent)
                }
            }
        }
    }
}
