package com.miletor.basketball.jobs

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.miletor.basketball.Screen
import com.miletor.stubs.servers.HostServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The session log of a module the player's config names is uploaded to Storage when the session ends. */
@RunWith(RobolectricTestRunner::class)
class SessionLogJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun start() = Balls.start()

    @After
    fun disconnectBall() = Balls.disconnectBall()

    @Test
    fun aFreeShootingSessionLogIsUploadedForAPlayerWhoseConfigNamesFR() {
        val uid = Balls.player("logs@example.com", paid = true)
        db.collection("equipments").document("FC:FF:AA:E9:9E:1A").set(mapOf("name" to "Simulation Ball"))
        // FR is not among the app's own modules (ATW, PDM): its logs go up only because the player's config names it.
        db.collection("players").document(uid).set(mapOf("config" to mapOf("sessionLogTransporter.modules" to listOf("FR"))), SetOptions.merge())
        FirebaseAuth.getInstance().signOut(); Screen.idle()
        Screen.signIn("logs@example.com") // the start reads the player's config at sign-in
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("simulationBall", true).commit()

        val home = Balls.openSession()
        HostServers.simulator.spin()
        Thread.sleep(500); Screen.idle(2)
        HostServers.simulator.connectBall()
        Thread.sleep(500); Screen.idle(2)
        HostServers.simulator.shoot(1f, 50.0, 2f, 44f, 0.6f, true, false, 3f, 0f) // a session without shots is dropped
        Thread.sleep(1200); Screen.idle()
        // The button's text carries the session clock: "0:05 | END SESSION".
        val end = (1..12).firstNotNullOfOrNull { Screen.layout(home); Screen.texts(home).firstOrNull { "END SESSION" in it }.also { if (it == null) Screen.settle(1) } }
        Screen.click(home, end!!)
        Screen.clickInDialog("End session")
        Screen.settle(3)

        val sessionId = shadowOf(app).nextStartedActivity.getBundleExtra("bundle")!!.getString("sessionId")!!
        val folder = File(app.filesDir, "firebase-storage/app-storage.example/calibration/fr/$sessionId")
        val logs = folder.listFiles().orEmpty()
        assertEquals(1, logs.size)
        assertTrue(logs[0].name, logs[0].name.endsWith("-FCFFAAE99E1A.txt"))
        // The logger's line for the ball's connection: id, time, 1, the ball's session value (0 for the simulation ball).
        assertTrue(logs[0].readText(), Regex("Connected: FC:FF:AA:E9:9E:1A,\\d+,1,0").matches(logs[0].readLines().first()))
    }
}
