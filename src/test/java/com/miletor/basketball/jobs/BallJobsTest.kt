/*
 * Exercises what a signed-in player does with balls: My balls and ball info in settings, including
 * renaming, the notification asking about a ball that is not one's own, the sighting stored for
 * find-my-ball, and the simulation-ball preference. Scans are built by hand and handed straight to
 * the resolver the program installed. Results are checked in Firestore, in the settings service,
 * in OwnBallFilter's approvals and in SharedPreferences. Screen.idle after each async step lets
 * Firestore tasks and posted work finish before they are read.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.preference.CheckBoxPreference
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.firestore.GeoPoint
import com.miletor.basketball.notification.NotificationBroadcastReceiver
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import org.robolectric.shadows.ShadowToast
import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.basketball.SettingsActivity
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidSettingsService_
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

    /**
     * Only Bluetooth and the simulator server are set up; no sign-out happens here, so
     * startSignedIn signs its player in over whoever is signed in.
     */
    @Before
    fun start() = Balls.bluetoothOn()

    /** Signs in and starts the program from its launcher; MainActivity's home tab. */
    private fun startSignedIn(): MainActivity {
        Screen.signIn("baller@example.com")
        var main: MainActivity? = null
        // main!! fails the test if the launch never reaches MainActivity.
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        return main!!
    }

    /**
     * Polls up to 50 times, sleeping 100 ms and idling once per round, so it waits about five
     * seconds. On failure it prints the screen dump and returns false for the caller's assert.
     */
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
        // Each hex pair becomes a byte: "AA:BB:CC:DD:EE:01" gives m[0] = 0xAA … m[5] = 0x01. These
        // are written into the advertisement last byte first, after the battery byte.
        val m = mac.split(":").map { it.toInt(16).toByte() }
        return byteArrayOf(0x2b, 0x01, 0x70, battery.toByte(), 0, 0, m[5], m[4], m[3], m[2], m[1], m[0], 0, 5)
    }

    /** Hands a scan of the ball [mac] at [ble] to the resolver the program installed, as its scanner does. */
    private fun scan(mac: String, ble: String = "11:22:33:44:55:66") {
        // ble is the address the scanner sees the ball at, separate from the ball's id carried in
        // the advertisement.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble)
        val record = BluetoothScanRecord(AndroidBluetoothDevice(device), -40, advert(mac), emptyList())
        // resolver!! fails if no launch has installed the resolver yet, so every caller starts the
        // program first.
        BackgroundBroadcastReceiver.resolver!!.createEquipment(record, AndroidBallManager_.getInstance_(app))
        Screen.idle()
    }

    /** The button [title] of the notification the program posted about the ball [mac]. */
    private fun notificationButton(mac: String, title: String): PendingIntent =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .first { it.extras.getString("com.miletor.shared.equipment.extra.EQUIPMENT") == mac }
            .actions.first { it.title == title }.actionIntent

    private fun nameOf(mac: String): String? {
        // The Firestore get is asynchronous, so the task is idled to completion before its result
        // is read.
        val task = db.collection("equipments").document(mac).get()
        Screen.idle()
        return task.result.getString("name")
    }

    private fun editText(activity: Activity, text: String) {
        // The first node with EditableText is taken as the name field; SetText replaces its whole
        // text.
        val field = Screen.semantics(activity).first { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Screen.idle()
    }

    @Test
    fun settingsShowMyBallThenBallInfoAndRenameRefusingAnEmptyName() {
        val mac = "AA:BB:CC:DD:EE:01"
        // Set before the launch so My balls lists the ball, and stored with battery 80 so ball
        // info shows "80%".
        settings.setPreferenceKey("equipmentConfig.ownBallId", setOf(mac))
        db.collection("equipments").document(mac).set(mapOf("name" to "Old ball", "batteryLevel" to 80))
        val main = startSignedIn()
        // Navigates by route instead of tapping through the Profile tab.
        main.navController.navigate("SETTINGS") // the Profile tab's Settings entry
        assertTrue(waitFor(main, "My balls"))
        main.navController.navigate("BALL_INFO/$mac") // a ball of My balls
        assertTrue(waitFor(main, "80%"))
        assertTrue(waitFor(main, "Old ball"))
        Screen.click(main, "Old ball")
        assertTrue(waitFor(main, "SAVE CHANGES"))
        // An empty name submitted through the keyboard action must only raise the toast; Firestore
        // keeps "Old ball".
        editText(main, "")
        val field = Screen.semantics(main).first { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        Screen.idle()
        assertEquals("Please type a ball name!", ShadowToast.getTextOfLatestToast())
        assertEquals("Old ball", nameOf(mac))
        editText(main, "Gym ball")
        Screen.click(main, "SAVE CHANGES")
        Screen.idle(2)
        assertEquals("Gym ball", nameOf(mac))
    }

    @Test
    fun ownBallNotificationAcceptsOnceOrMakesTheBallPrimary() {
        startSignedIn()
        settings.setPreferenceKey("equipmentConfig.ownBallId", setOf("AA:BB:CC:DD:EE:01"))
        // The OwnBallFilter that the program registered, read after the button to see the ball's
        // approval.
        val own = NotificationBroadcastReceiver.filter!!.getFilter(SportIQTagResolver.OwnBallFilter::class.java)
        // Only EE:01 is in the own set, so both EE:02 and EE:04 are strangers and get a
        // notification.
        scan("AA:BB:CC:DD:EE:02") // someone else's ball: the program asks
        notificationButton("AA:BB:CC:DD:EE:02", "Accept once").send()
        Screen.idle()
        assertTrue(own.approvedBalls["AA:BB:CC:DD:EE:02"]!!.isAuthorized)
        scan("AA:BB:CC:DD:EE:04")
        notificationButton("AA:BB:CC:DD:EE:04", "Set as primary").send()
        Screen.idle()
        // "Set as primary" adds EE:04 to the stored own set next to EE:01 rather than replacing
        // it.
        assertEquals(setOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:04"), settings.settingForPreferenceKey("equipmentConfig.ownBallId"))
    }

    @Test
    fun findMyBallStoresASightingWithLocationAndBattery() {
        startSignedIn()
        val events = AndroidEventService_.getInstance_(app)
        // A location update fired before the scan, so the sighting can carry 46.05, 14.5; the
        // scan's default battery byte of 80 is read back as batteryLevel.
        events.fireEvent(events.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", "com.miletor.shared.services.action.LOCATION_UPDATED",
            mapOf("com.miletor.shared.services.extra.LATITUDE" to 46.05, "com.miletor.shared.services.extra.LONGITUDE" to 14.5)))
        Screen.idle()
        scan("AA:BB:CC:DD:EE:03")
        val sightings = db.collection("equipments/AA:BB:CC:DD:EE:03/sightings").get()
        Screen.idle()
        // single fails unless exactly one sighting was stored for the ball.
        val sighting = sightings.result.documents.single()
        assertEquals(GeoPoint(46.05, 14.5), sighting.getGeoPoint("location"))
        assertEquals(80L, sighting.getLong("batteryLevel"))
    }

    @Test
    fun simulationBallPreferenceIsStoredWhereTheSettingsServiceReadsIt() {
        startSignedIn()
        // SettingsActivity is built directly; setup runs its lifecycle up to resumed.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        (activity.findPreference("simulationBall") as CheckBoxPreference).isChecked = true // the box ticked
        Screen.idle()
        // The settings service reads this file; its singleton may hold an earlier test's context.
        assertEquals(true, app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).all["simulationBall"])
    }
}
