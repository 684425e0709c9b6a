package com.miletor.basketball.jobs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** A friend seen nearby over Bluetooth LE is told so through the function sendNotification. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the grants below come before the Application starts
class NearbyFriendJobsTest {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Test
    fun aFriendSeenNearbyGetsAPeerNotification() {
        // Bluetooth allowed on an earlier run: FriendsModule reads the grants once, when the app starts.
        val automation = InstrumentationRegistry.getInstrumentation().uiAutomation
        for (p in listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)) {
            automation.grantRuntimePermission("com.miletor.basketball", p)
        }
        val app = RuntimeEnvironment.getApplication() // before the adapter: asking for it would start the app midway
        shadowOf(adapter).setEnabled(true)
        val db = FirebaseFirestore.getInstance()
        Screen.signIn("nearby@example.com")
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        val now = System.currentTimeMillis()
        db.document("players/$me").set(mapOf("name" to "Ann", "friends" to mapOf("bob" to now)))
        db.document("players/bob").set(mapOf("name" to "Bob", "friends" to mapOf(me to now), "shortIdentifier" to "b0b5e1"))
        FirebaseAuth.getInstance().signOut() // the documents exist before the start signs Ann in
        Screen.idle()
        Screen.signIn("nearby@example.com")
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        // Bob's phone advertises the players' service with his short id as its name; the system hands it to the scan.
        val ad = byteArrayOf(3, 0x03, 0x18, 0xda.toByte(), 7, 0x09) + "b0b5e1".toByteArray()
        val bob = ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), ScanRecord.parseFromBytes(ad), -50, System.nanoTime())
        val scan = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).activeScans.last { it.scanCallback() != null }
        assertTrue(scan.scanFilters().single().matches(bob))
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bob)
        Screen.settle(2)
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bob) // seen again within 30 s: no second push
        Screen.settle(1)

        val push = FirebaseFunctions.getInstance().backend.sent.single { it["kind"] == "notification" }
        assertEquals(me, push["from"])
        assertEquals("bob", push["token"])
        assertEquals("com.miletor.basketball.action.FRIEND_FOUND", push["category"])
        assertEquals("Your friend Ann saw you.", push["body"].toString())
        // Ann's own short id, which her phone advertises and stored for Bob's phone to look her up.
        val task = db.document("players/$me").get()
        Screen.idle()
        val mine = task.result.getString("shortIdentifier")
        assertEquals(mapOf("com.miletor.basketball.extra.PLAYER_SHORT_ID" to mine), push["data"])
        assertEquals(mine, adapter.name)
    }
}
