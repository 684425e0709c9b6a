package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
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
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BB as BG22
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
import java.util.UUID

/**
 * Job 8: a ball picked on the session's connect screen connects (troubleshoot links on the way). In a class of its own:
 * the session module is a process singleton, and a session left waiting by another test in the same JVM keeps its ball.
 */
@RunWith(RobolectricTestRunner::class)
class BallPickJobsTest {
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

    @Test
    fun connectingABallFromTheSessionAndTroubleshootLinks() {
        player("connect@example.com", paid = true)
        val session = openSession()
        assertTrue(waitFor(session, app.getString(R.string.connect_ball_title)))

        click(session, app.getString(R.string.troubleshoot_my_connection))
        settle()
        assertTrue(waitFor(session, app.getString(R.string.troubleshoot_faq_question)))
        click(session, app.getString(R.string.troubleshoot_faq_question))
        assertEquals("https://support.example/pages/faq", shadowOf(app).nextStartedActivity?.dataString)
        click(session, app.getString(R.string.troubleshoot_contact_support_by_email))
        assertEquals("https://support.example/pages/contact", shadowOf(app).nextStartedActivity?.dataString)
        (session as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        settle()

        val ble = "11:22:33:44:55:01"
        db.collection("equipments").document("AA:BB:CC:DD:EE:11").set(mapOf("name" to "Gym ball"))
        val found = scanResult("AA:BB:CC:DD:EE:11", ble)
        advertise(found) // not the player's ball yet: listed as nearby
        assertTrue(waitFor(session, "Gym ball"))
        click(session, "Gym ball") // accepted for this session: the service connects it
        advertise(found)
        answer(shadowOf(found.device).bluetoothGatts.last())
        var state = -1
        AndroidBallManager_.getInstance_(app).findEquipment("AA:BB:CC:DD:EE:11", ble) { state = it.state }
        settle()
        assertEquals(BluetoothProfile.STATE_CONNECTED, state)
        layout(session)
        assertTrue("the connect screen closes", Screen.texts(session).none { app.getString(R.string.connect_ball_title).equals(it, ignoreCase = true) })
    }

    /** A plain stand-in GATT peer: the services and characteristics the BG22 mode delegate reads, answered by Robolectric's GATT shadow. */
    private fun answer(gatt: BluetoothGatt) {
        fun ch(uuid: UUID, props: Int, value: ByteArray? = null) = BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply { value?.let { setValue(it) } }
        fun service(uuid: UUID, vararg chars: BluetoothGattCharacteristic) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach { addCharacteristic(it) } }
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val fingerprint = ch(BG22.SPORTIQ_FINGERPRINT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        fingerprint.addDescriptor(BluetoothGattDescriptor(AbstractBallModeDelegate.NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val peer = shadowOf(gatt)
        peer.addDiscoverableService(service(BG22.BLUETOOTH_SIG_BATTERY_STATUS_SERVICE, ch(BG22.BLUETOOTH_SIG_BATTERY_LEVEL_CHARACTERISTICS, read, byteArrayOf(80))))
        peer.addDiscoverableService(service(BG22.SPORTIQ_PARAMETER_SERVICE, ch(BG22.SPORTIQ_PRMS, write),
            ch(BG22.SPORTIQ_PRMS_VER, read, byteArrayOf(4, 0, 0, 0) + "99.0".toByteArray()), ch(BG22.SPORTIQ_PRMS_CTRL, write)))
        peer.addDiscoverableService(service(BG22.SPORTIQ_NOTIFICATION_SERVICE, fingerprint))
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.device)
        peer.notifyConnection(gatt.device.address)
        settle(20)
    }

}
