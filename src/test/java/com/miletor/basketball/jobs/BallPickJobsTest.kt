package com.miletor.basketball.jobs

import android.bluetooth.BluetoothProfile
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A ball picked on the session's connect screen connects (troubleshoot links on the way). In a class of its own:
 * the session module is a process singleton, and a session left waiting by another test in the same JVM keeps its ball.
 */
@RunWith(RobolectricTestRunner::class)
class BallPickJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun start() = Balls.start()

    @Test
    fun connectingABallFromTheSessionAndTroubleshootLinks() {
        Balls.player("connect@example.com", paid = true)
        val session = Balls.openSession()
        assertTrue(Balls.waitFor(session, app.getString(R.string.connect_ball_title)))

        Balls.click(session, app.getString(R.string.troubleshoot_my_connection))
        Screen.settle(1)
        assertTrue(Balls.waitFor(session, app.getString(R.string.troubleshoot_faq_question)))
        Balls.click(session, app.getString(R.string.troubleshoot_faq_question))
        assertEquals("https://support.example/pages/faq", shadowOf(app).nextStartedActivity?.dataString)
        Balls.click(session, app.getString(R.string.troubleshoot_contact_support_by_email))
        assertEquals("https://support.example/pages/contact", shadowOf(app).nextStartedActivity?.dataString)
        (session as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        Screen.settle(1)

        val ble = "11:22:33:44:55:01"
        db.collection("equipments").document("AA:BB:CC:DD:EE:11").set(mapOf("name" to "Gym ball"))
        val found = Balls.scanResult("AA:BB:CC:DD:EE:11", ble)
        Balls.advertise(found) // not the player's ball yet: listed as nearby
        assertTrue(Balls.waitFor(session, "Gym ball"))
        Balls.click(session, "Gym ball") // accepted for this session: the service connects it
        Balls.advertise(found)
        Balls.answer(shadowOf(found.device).bluetoothGatts.last())
        var state = -1
        AndroidBallManager_.getInstance_(app).findEquipment("AA:BB:CC:DD:EE:11", ble) { state = it.state }
        Screen.settle(1)
        assertEquals(BluetoothProfile.STATE_CONNECTED, state)
        Screen.layout(session)
        assertTrue("the connect screen closes", Screen.texts(session).none { app.getString(R.string.connect_ball_title).equals(it, ignoreCase = true) })
    }


}
