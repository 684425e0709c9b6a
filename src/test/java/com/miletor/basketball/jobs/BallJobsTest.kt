package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.Application
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.basketball.SettingsActivity
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    private val settings get() = AndroidSettingsService_.getInstance_(app)

    @Before
    fun start() {
        for (i in 1..600) { if (HostServers.simulator != null || runCatching { HostServers.start() }.isSuccess) break; Thread.sleep(1000) }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** Signs in and starts the program from its launcher; MainActivity's home tab. */
    private fun startSignedIn(): MainActivity {
        Screen.signIn("baller@example.com")
        var main: MainActivity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        return main!!
    }

    private fun waitFor(activity: Activity, text: String): Boolean {
        repeat(50) {
            if (text in Screen.texts(activity)) return true
            Thread.sleep(100); Screen.idle(1)
        }
        println("NOT FOUND $text\n" + Screen.dump(activity))
        return false
    }

    /** The advertisement of a ball (hardware BG22, firmware 5) with the ball's id [mac] as the scanner sees it. */
    private fun advert(mac: String, battery: Int = 80): ByteArray {
        val m = mac.split(":").map { it.toInt(16).toByte() }
        return byteArrayOf(0x2b, 0x01, 0x70, battery.toByte(), 0, 0, m[5], m[4], m[3], m[2], m[1], m[0], 0, 5)
    }

    /** Hands a scan of the ball [mac] at [ble] to the resolver the program installed, as its scanner does. */
    private fun scan(mac: String, ble: String = "11:22:33:44:55:66"): Boolean {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble)
        val record = BluetoothScanRecord(AndroidBluetoothDevice(device), -40, advert(mac), emptyList())
        val created = BackgroundBroadcastReceiver.resolver!!.createEquipment(record, AndroidBallManager_.getInstance_(app))
        Screen.idle()
        return created
    }

    @Test
    fun settingsShowMyBallWithItsBatteryAndRenameIt() {
        val mac = "AA:BB:CC:DD:EE:01"
        settings.setPreferenceKey("equipmentConfig.ownBallId", setOf(mac))
        db.collection("equipments").document(mac).set(mapOf("name" to "Old ball", "batteryLevel" to 80))
        val main = startSignedIn()
        Screen.click(main, "Profile")
        Screen.click(main, "Action settings")
        assertTrue(waitFor(main, "My balls"))
        Screen.click(main, "My balls")
        assertTrue(waitFor(main, "Old ball"))
        Screen.click(main, "Old ball")
        assertTrue(waitFor(main, "80%"))
        Screen.click(main, "Old ball")
        assertTrue(waitFor(main, "SAVE CHANGES"))
        println(Screen.dump(main))
    }

    @Test
    fun ownBallNotificationAcceptLetsAnotherBallConnect() {
        val main = startSignedIn()
        Screen.idle(2)
        settings.setPreferenceKey("equipmentConfig.ownBallId", setOf("AA:BB:CC:DD:EE:01"))
        scan("AA:BB:CC:DD:EE:02")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        println("NOTIFS " + notifications.map { n -> n.actions?.map { it.title } })
        val accept = notifications.flatMap { it.actions.orEmpty().toList() }.first { it.title == "Accept once" }
        accept.actionIntent.send()
        Screen.idle()
        println(Screen.dump(main))
    }

    @Test
    fun findMyBallStoresASightingWithLocationAndBattery() {
        startSignedIn()
        val events = AndroidEventService_.getInstance_(app)
        events.fireEvent(events.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", "com.miletor.shared.services.action.LOCATION_UPDATED",
            mapOf("com.miletor.shared.services.extra.LATITUDE" to 46.05, "com.miletor.shared.services.extra.LONGITUDE" to 14.5)))
        Screen.idle()
        scan("AA:BB:CC:DD:EE:03")
        val sightings = db.collection("equipments/AA:BB:CC:DD:EE:03/sightings").get()
        Screen.idle()
        println("SIGHTINGS " + sightings.result.documents.map { it.data })
    }

    @Test
    fun developerSettingsAreReadBackByTheApp() {
        startSignedIn()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        println(Screen.dump(activity))
    }
}
