/*
 * Drives the ball features that run beside the screens: the support card on Home, the
 * firmware-update notification and the background scan that starts ShootService. Each test signs
 * in a player who owns given balls, launches the app, then feeds the program ball scans. A scan is
 * handed either straight to the resolver BackgroundBroadcastReceiver installed, or through the
 * scan PendingIntent via Balls.advertise. Outcomes are read back from Robolectric's queues of
 * started activities and services and from posted notifications.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.basketball.dfu.DfuService
import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The support card, firmware updates, the background scan (the connect screen: see BallPickJobsTest). */
@RunWith(RobolectricTestRunner::class)
class BallConnectionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Before each test: simulator server up, Bluetooth on and permitted, no one signed in, so
     * every test signs in its own player.
     */
    @Before
    fun start() = Balls.start()

    /**
     * Drains Robolectric's queue of started services: each call returns what was started since the
     * last call and empties the queue. A bare call therefore discards the services that earlier
     * steps started.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun supportCardShowsForAnOwnBallWhoseSelfTestFailed() {
        // The player owns two balls whose Firestore documents differ only in name and selfTest;
        // the card is expected because of the second.
        Balls.player("support@example.com", false, "AA:BB:CC:DD:EE:21", "AA:BB:CC:DD:EE:22")
        db.collection("equipments").document("AA:BB:CC:DD:EE:21").set(mapOf("name" to "Good", "selfTest" to 0))
        db.collection("equipments").document("AA:BB:CC:DD:EE:22").set(mapOf("name" to "Broken", "selfTest" to 898))
        var main: Activity? = null
        // The launch may pass through several activities; the callback keeps the MainActivity
        // reached, and main!! fails if none was.
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        assertTrue(Balls.waitFor(main!!, "Contact customer support"))
        Screen.click(main!!, "Contact customer support")
        // The card's link opens as a started activity, so its URL is read from the application's
        // queue rather than from a screen.
        assertEquals("https://support.example/pages/contact", shadowOf(app).nextStartedActivity?.dataString)
    }

    @Test
    fun firmwareUpdateButtonOfTheNotificationStartsTheDfuService() {
        Balls.player("firmware@example.com", false, "AA:BB:CC:DD:EE:31")
        Screen.launch(launcher)
        // Drops the services the launch started, so the single check below sees only what the
        // notification button starts.
        startedServices()
        val ble = "11:22:33:44:55:31"
        // The record's bytes are the two bytes 0x2b, 0x01 followed by the manufacturer-specific
        // data of a scan result built with fw = 0.
        val record = BluetoothScanRecord(AndroidBluetoothDevice(adapter.getRemoteDevice(ble)), -40,
            byteArrayOf(0x2b, 0x01) + Balls.scanResult("AA:BB:CC:DD:EE:31", ble, fw = 0).scanRecord!!.getManufacturerSpecificData(0x012b)!!, emptyList())
        BackgroundBroadcastReceiver.resolver!!.createEquipment(record, AndroidBallManager_.getInstance_(app))
        Screen.settle(1)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Finds the first notification that has an action titled with the firmware-update string
        // and sends that action's PendingIntent, as a tap on the button would.
        notification.first { it.actions?.any { a -> a.title == app.getString(R.string.ballmanager_firmware_update) } == true }
            .actions.first { it.title == app.getString(R.string.ballmanager_firmware_update) }.actionIntent.send()
        Screen.settle(1)
        // single fails unless DfuService was started exactly once; its extras carry the BLE
        // address and the bundled raw firmware file.
        val dfu = startedServices().single { it.component?.className == DfuService::class.java.name }
        assertEquals(ble, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals("android.resource://com.miletor.basketball/raw/fw", dfu.getParcelableExtra<android.net.Uri>(DfuBaseService.EXTRA_FILE_URI).toString())
    }

    @Test
    fun backgroundScanStartsTheShootServiceOnlyWhileASessionHasItsModule() {
        Balls.player("background@example.com", true, "AA:BB:CC:DD:EE:41")
        Screen.launch(launcher)
        val ble = "11:22:33:44:55:41"
        fun found() = Balls.advertise(Balls.scanResult("AA:BB:CC:DD:EE:41", ble))
        startedServices()
        found()
        // No session is open yet, so the same advertisement must not start ShootService.
        assertTrue("no session, no start", startedServices().none { it.component?.className == ShootService::class.java.name })
        Balls.openSession()
        Screen.settle(2)
        // Clears what opening the session started, so the check below counts only the service
        // started by the second advertisement.
        startedServices()
        found()
        val started = startedServices().single { it.component?.className == ShootService::class.java.name }
        // The service gets both the ball's own id from the advertisement and the BLE address the
        // ball was seen at.
        assertEquals("AA:BB:CC:DD:EE:41", started.getStringExtra("com.miletor.shared.equipment.extra.EQUIPMENT"))
        assertEquals(ble, started.getStringExtra("com.miletor.shared.equipment.extra.BLE"))
    }
}
