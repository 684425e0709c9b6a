package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.node.RootForTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.basketball.dfu.DfuService
import com.miletor.basketball.service.ShootService
import com.miletor.basketball.notification.NotificationBroadcastReceiver
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.stubs.servers.HostServers
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.time.Duration

/** Jobs 25, 26, 32: the support card, firmware updates, the background scan (job 8, the connect screen: BallPickJobsTest). */
@RunWith(RobolectricTestRunner::class)
class BallConnectionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun start() {
        for (i in 1..600) { if (HostServers.simulator != null || runCatching { HostServers.start() }.isSuccess) break; Thread.sleep(1000) }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(adapter).setEnabled(true)
        FirebaseAuth.getInstance().signOut() // the app's logout clears the modules an earlier test's start loaded
        Screen.idle()
    }

    /** A signed-in player, paid for a day when [paid] (set by the test alone), owning the balls [own]. */
    private fun player(email: String, paid: Boolean = false, vararg own: String): String {
        Screen.signIn(email)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.collection("players").document(uid).set(
            if (paid) mapOf("name" to "Sam", "subscription" to System.currentTimeMillis() + 86_400_000L) else mapOf("name" to "Sam"))
        Screen.idle()
        FirebaseAuth.getInstance().signOut() // the player's document exists before the start signs them in
        Screen.idle()
        Screen.signIn(email)
        if (own.isNotEmpty()) AndroidSettingsService_.getInstance_(app).setPreferenceKey("equipmentConfig.ownBallId", own.toSet())
        return uid
    }

    private fun settle(steps: Int = 10) = repeat(steps) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun layout(activity: Activity) {
        fun walk(v: android.view.View) { if (v is RootForTest) v.measureAndLayoutForTest(); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
    }

    private fun waitFor(activity: Activity, text: String): Boolean {
        repeat(60) { layout(activity); if (Screen.texts(activity).any { text.equals(it, ignoreCase = true) }) return true; settle(2) }
        println("NOT FOUND $text\n" + Screen.dump(activity))
        return false
    }

    /** Clicks [text] as shown, in whatever case the screen writes it. */
    private fun click(activity: Activity, text: String) = Screen.click(activity, Screen.texts(activity).first { text.equals(it, ignoreCase = true) })

    /** The scan result of a ball (hardware [hw], firmware [fw]) with the ball's id [mac], seen at [ble]. */
    private fun scanResult(mac: String, ble: String, hw: Int = 0x70, fw: Int = 5): ScanResult {
        val m = mac.split(":").map { it.toInt(16).toByte() }
        val payload = byteArrayOf(hw.toByte(), 80, 0, 0, m[5], m[4], m[3], m[2], m[1], m[0], 0, fw.toByte())
        val ad = byteArrayOf((payload.size + 3).toByte(), 0xff.toByte(), 0x2b, 0x01) + payload
        return ScanResult(adapter.getRemoteDevice(ble), ScanRecord.parseFromBytes(ad), -40, System.nanoTime())
    }

    /** The ball advertises: the system hands the result to the scan the program registered (a PendingIntent). */
    private fun advertise(result: ScanResult) {
        val scan = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).activeScans.last { it.pendingIntent() != null }.pendingIntent()!!
        scan.send(app, 0, Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        settle(10)
    }

    /** From the start to the Home tab's SOLO card, through the module's intro pages: the session screen. */
    private fun openSession(): Activity {
        // Apps of earlier tests in this JVM still listen to the Auth stand-in and add their own copies of the modules.
        GameModules2.clearModules { (it as GameModule2).assetManager !== app.assets }
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Screen.click(main!!, "SOLO")
        val home = Screen.launch(shadowOf(app).nextStartedActivity)
        for (text in listOf("START", "NEXT", "NEXT")) { assertTrue(waitFor(home, text)); Screen.click(home, text) }
        settle(10)
        return home
    }

    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun supportCardShowsForAnOwnBallWhoseSelfTestFailed() {
        player("support@example.com", false, "AA:BB:CC:DD:EE:21", "AA:BB:CC:DD:EE:22")
        db.collection("equipments").document("AA:BB:CC:DD:EE:21").set(mapOf("name" to "Good", "selfTest" to 0))
        db.collection("equipments").document("AA:BB:CC:DD:EE:22").set(mapOf("name" to "Broken", "selfTest" to 898))
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        assertTrue(waitFor(main!!, "Contact customer support"))
        Screen.click(main!!, "Contact customer support")
        assertEquals("https://support.example/pages/contact", shadowOf(app).nextStartedActivity?.dataString)
    }

    @Test
    fun firmwareUpdateButtonOfTheNotificationStartsTheDfuService() {
        player("firmware@example.com", false, "AA:BB:CC:DD:EE:31")
        Screen.launch(launcher)
        startedServices()
        val ble = "11:22:33:44:55:31"
        val record = BluetoothScanRecord(AndroidBluetoothDevice(adapter.getRemoteDevice(ble)), -40,
            byteArrayOf(0x2b, 0x01) + scanResult("AA:BB:CC:DD:EE:31", ble, fw = 0).scanRecord!!.getManufacturerSpecificData(0x012b)!!, emptyList())
        BackgroundBroadcastReceiver.resolver!!.createEquipment(record, AndroidBallManager_.getInstance_(app))
        settle()
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        notification.first { it.actions?.any { a -> a.title == app.getString(R.string.ballmanager_firmware_update) } == true }
            .actions.first { it.title == app.getString(R.string.ballmanager_firmware_update) }.actionIntent.send()
        settle()
        val dfu = startedServices().single { it.component?.className == DfuService::class.java.name }
        assertEquals(ble, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals("android.resource://com.miletor.basketball/raw/fw", dfu.getParcelableExtra<android.net.Uri>(DfuBaseService.EXTRA_FILE_URI).toString())
    }

    @Test
    fun backgroundScanStartsTheShootServiceOnlyWhileASessionHasItsModule() {
        player("background@example.com", true, "AA:BB:CC:DD:EE:41")
        Screen.launch(launcher)
        val ble = "11:22:33:44:55:41"
        fun found() = advertise(scanResult("AA:BB:CC:DD:EE:41", ble))
        startedServices()
        found()
        assertTrue("no session, no start", startedServices().none { it.component?.className == ShootService::class.java.name })
        openSession()
        settle(20)
        startedServices()
        found()
        val started = startedServices().single { it.component?.className == ShootService::class.java.name }
        assertEquals("AA:BB:CC:DD:EE:41", started.getStringExtra("com.miletor.shared.equipment.extra.EQUIPMENT"))
        assertEquals(ble, started.getStringExtra("com.miletor.shared.equipment.extra.BLE"))
    }
}
