package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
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
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BB as BG22
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID

/** What the ball job tests share: a player, the session screen, a ball's scan result and a stand-in GATT peer. */
object Balls {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /** The simulator server up; its port may be held for a while by another test JVM on a shared machine. */
    fun simulatorServer() {
        for (i in 1..600) { if (HostServers.simulator != null || runCatching { HostServers.start() }.isSuccess) break; Thread.sleep(1000) }
    }

    /** The simulation ball is one per process: a session left running keeps it connected. */
    fun disconnectBall() {
        HostServers.simulator?.disconnectBall()
        Thread.sleep(500); Screen.idle()
    }

    /** The simulator server up, Bluetooth on and permitted. */
    fun bluetoothOn() {
        simulatorServer()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(adapter).setEnabled(true)
    }

    /** The simulator server up, Bluetooth on and permitted, no one signed in. */
    fun start() {
        bluetoothOn()
        FirebaseAuth.getInstance().signOut() // the app's logout clears the modules an earlier test's start loaded
        Screen.idle()
    }

    /** A signed-in player, paid for a day when [paid] (set by the test alone), owning the balls [own]. */
    fun player(email: String, paid: Boolean = false, vararg own: String): String {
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

    /** Waits up to twelve seconds for [text], in whatever case the screen writes it. */
    fun waitFor(activity: Activity, text: String): Boolean {
        repeat(12) { Screen.layout(activity); if (Screen.texts(activity).any { text.equals(it, ignoreCase = true) }) return true; Screen.settle(1) }
        println("NOT FOUND $text\n" + Screen.dump(activity))
        return false
    }

    /** Clicks [text] as shown, in whatever case the screen writes it. */
    fun click(activity: Activity, text: String) = Screen.click(activity, Screen.texts(activity).first { text.equals(it, ignoreCase = true) })

    /** The scan result of a ball (hardware [hw], firmware [fw]) with the ball's id [mac], seen at [ble]. */
    fun scanResult(mac: String, ble: String, hw: Int = 0x70, fw: Int = 5): ScanResult {
        val m = mac.split(":").map { it.toInt(16).toByte() }
        val payload = byteArrayOf(hw.toByte(), 80, 0, 0, m[5], m[4], m[3], m[2], m[1], m[0], 0, fw.toByte())
        val ad = byteArrayOf((payload.size + 3).toByte(), 0xff.toByte(), 0x2b, 0x01) + payload
        return ScanResult(adapter.getRemoteDevice(ble), ScanRecord.parseFromBytes(ad), -40, System.nanoTime())
    }

    /** The ball advertises: the system hands the result to the scan the program registered (a PendingIntent). */
    fun advertise(result: ScanResult) {
        val scan = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).activeScans.last { it.pendingIntent() != null }.pendingIntent()!!
        scan.send(app, 0, Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        Screen.settle(1)
    }

    /** From the start to the Home tab's SOLO card, through the module's intro pages: the session screen. */
    fun openSession(): Activity {
        // Apps of earlier tests in this JVM still listen to the Auth stand-in and add their own copies of the modules.
        GameModules2.clearModules { (it as GameModule2).assetManager !== app.assets }
        var main: Activity? = null
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) { if (it is MainActivity) main = it }
        Screen.click(main!!, "SOLO")
        val home = Screen.launch(shadowOf(app).nextStartedActivity)
        for (text in listOf("START", "NEXT", "NEXT")) { assertTrue(waitFor(home, text)); Screen.click(home, text) }
        Screen.settle(1)
        return home
    }

    /** A plain stand-in GATT peer: the services and characteristics the BG22 mode delegate reads, answered by Robolectric's GATT shadow. */
    fun answer(gatt: BluetoothGatt) {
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
        Screen.settle(2)
    }
}
